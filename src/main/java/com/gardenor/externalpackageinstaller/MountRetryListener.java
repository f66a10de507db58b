package com.gardenor.externalpackageinstaller;

import android.content.DialogInterface;
import device.Environment;

class MountRetryListener implements DialogInterface.OnClickListener {
	final CWInstallDialog dialog;
	final int delayIndex;
	
	MountRetryListener(CWInstallDialog dialog, int delayIndex) {
		this.dialog = dialog;
		this.delayIndex = delayIndex;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog.showInstallingDialog();
        
        String sdState = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());
        String nandState = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());
        
        // Only "mounted" re-enables a list. Read-only media stays disabled.
        if (nandState.equals("mounted")) {
            this.dialog.hasNandPackages = true;
        }
        
        if (sdState.equals("mounted")) {
        	this.dialog.hasSdPackages = true;
        }
        
        // A positive delayIndex passes 1000, otherwise 2000. The second argument is always 0.
        this.dialog.installPackageAt((delayIndex > 0 ? 1000 : 2000), 0);
	}
}
