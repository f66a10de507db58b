/*
 * Keeps a running install consistent when storage disappears. For each storage whose state shows
 * it is gone, it adds the count of pending entries for one code (1000 in the nand branch, 2000 in
 * the sd branch) to progress as if they were done. It then either shows the first pending path
 * under the other code in the filename view or, once progress equals the bar's maximum, closes the
 * installing dialog and shows results. Finally it clears that storage's has-packages flag.
 */
package com.gardenor.externalpackageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import device.Environment;

class StorageUnmountReceiver extends BroadcastReceiver {
	final CWInstallDialog dialog;
	
	StorageUnmountReceiver(CWInstallDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String sdStatus = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());
        String nandStatus = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());
        String action = intent.getAction();
        
        if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
            if (nandStatus.equals("unmounted") || nandStatus.equals("shared") || nandStatus.equals("removed") || nandStatus.equals("bad_removal")) {
                if (CWInstallDialog.installing) {
                    // For example, with max 5, progress 2 and three pending entries, progress
                    // reaches 5 and the result dialog is shown.
                    int count = dialog.countPending(1000);
                    dialog.progress += count;
                    dialog.mProgressBar.setProgress(dialog.progress);
                    
                    if (dialog.progress < dialog.mProgressBar.getMax()) {
                    	// Looks up a pending path under the other code, 2000, for the filename
                    	// view.
                    	String path = dialog.getFirstPendingPath(2000);
                        if (path != null) {
                            dialog.filenameView.setText(path);
                        }
                    } else if (dialog.progress == dialog.mProgressBar.getMax()) {
                    	if (dialog.installingDialog.isShowing()) {
                    		dialog.installingDialog.dismiss();
                        }

                    	CWInstallDialog.installing = false;
                        dialog.showResultDialog();
                    }
                }
                
                // The flag is cleared even when no install is running.
                dialog.hasNandPackages = false;
            }
            
            if (sdStatus.equals("unmounted") || sdStatus.equals("shared") || sdStatus.equals("removed") || sdStatus.equals("bad_removal")) {
                // If both storages go at once and the nand branch already ended the run,
                // installing is false here and the sd count is not added.
                if (CWInstallDialog.installing) {
                    int count = dialog.countPending(2000);
                    dialog.progress += count;
                    dialog.mProgressBar.setProgress(dialog.progress);
                    
                    if (dialog.progress < dialog.mProgressBar.getMax()) {
                    	String path = dialog.getFirstPendingPath(1000);
                        if (path != null) {
                            dialog.filenameView.setText(path);
                        }
                    } else if (dialog.progress == dialog.mProgressBar.getMax()) {
                    	if (dialog.installingDialog.isShowing()) {
                    		dialog.installingDialog.dismiss();
                        }

                    	CWInstallDialog.installing = false;
                        dialog.showResultDialog();
                    }
                }
                
                dialog.hasSdPackages = false;
            }
        }
	}
}
