/*
 * Handles the retry button: closes the prompt, shows the installing dialog, marks each storage
 * whose state is exactly mounted as having packages, then starts installing.
 */
package com.gardenor.externalpackageinstaller;

import android.content.DialogInterface;
import device.Environment;

class MountRetryListener implements DialogInterface.OnClickListener {
	final CWInstallDialog dialog;
	final int nandCount;
	
	MountRetryListener(CWInstallDialog dialog, int nandCount) {
		this.dialog = dialog;
		this.nandCount = nandCount;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog.showInstallingDialog();
        
        String sdState = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());
        String nandState = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());
        
        // Only a plain mounted state sets a flag, and this listener never clears one, so a storage
        // that is already marked stays marked.
        if (nandState.equals("mounted")) {
            this.dialog.hasNandPackages = true;
        }
        
        if (sdState.equals("mounted")) {
        	this.dialog.hasSdPackages = true;
        }
        
        // A positive nandCount passes 1000, otherwise 2000. The second argument is always 0.
        this.dialog.installPackageAt((nandCount > 0 ? 1000 : 2000), 0);
	}
}
