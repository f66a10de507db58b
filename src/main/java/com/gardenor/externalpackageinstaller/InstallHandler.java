/*
 * Handles install results posted as message 1, with a return code in arg1. Under the dialog's
 * mLock it stores the code on the entry whose path matches currentFile, picking the sd or nand
 * list by path prefix, and deletes any temporary APK. While a run is active it then advances the
 * progress bar and either starts the next pending package or closes the installing dialog and
 * shows results.
 */
package com.gardenor.externalpackageinstaller;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class InstallHandler extends Handler {
	final CWInstallDialog dialog;

	InstallHandler(CWInstallDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
    public void handleMessage(Message msg) {
        // Only message 1 is handled; any other what value is ignored.
        switch (msg.what) {
            case 1:
                String path = null;
                synchronized(dialog.mLock) {
                	if (dialog.currentFile != null) {
                		path = dialog.currentFile.getPath();
                	}
                	
                    // With no current file nothing is updated and the temporary APK stays, but the
                    // progress step below still runs.
                    if (path != null) {
                        int count;
                        
                        if (!PackageUtils.isOnSdcard(path)) {
                        	ArrayList<InstallItem> nandPackages = dialog.nandPackages;
                            // A null list counts as empty, so the loop is skipped.
                            count = (nandPackages == null ? 0 : nandPackages.size());
                        	for (int i = 0; i < count; i++) {
                                InstallItem item = nandPackages.get(i);
                            	// Only the first entry with a matching path gets the status; a
                            	// later duplicate keeps its old value.
                            	if (path.equals(item.getPath())) {
                            		item.setStatus(msg.arg1);
                            		break;
                            	}
                            }
                        } else {
                        	ArrayList<InstallItem> sdPackages = dialog.sdPackages;
                        	count = (sdPackages == null ? 0 : sdPackages.size());
                        	for (int i = 0; i < count; i++) {
                                InstallItem item = sdPackages.get(i);
                            	if (path.equals(item.getPath())) {
                            		item.setStatus(msg.arg1);
                            		break;
                            	}
                            }
                        }
                        
                        if (dialog.tempApkFile != null && dialog.tempApkFile.exists()) {
                        	dialog.tempApkFile.delete();
                        	dialog.tempApkFile = null;
                        }
                    }
                }

                if (CWInstallDialog.installing) {
                	dialog.progress++;
                    // The progress stops at the bar's maximum: with max 3 and progress already 3,
                    // the increment gives 4, which is set back to 3.
                    if (dialog.progress >= dialog.mProgressBar.getMax()) {
                    	dialog.progress = dialog.mProgressBar.getMax();
                    }
                    
                    dialog.mProgressBar.setProgress(dialog.progress);
                    
                    // findNextPending fills these one-element arrays as out-parameters, and
                    // installPackageAt then receives the two values.
                    int[] nands = new int[1];
                    int[] sds = new int[1];
                    if (dialog.findNextPending(nands, sds)) {
                        dialog.installPackageAt(nands[0], sds[0]);
                    } else {
                    	if (dialog.installingDialog.isShowing()) {
                    		dialog.installingDialog.dismiss();
                        }
                    	
                    	CWInstallDialog.installing = false;
                    	dialog.showResultDialog();
                    }
                }
                break;
            default:
        }
	}
}
