/*
 * Receives install results through the package installer's binder callback and passes each return
 * code to the dialog's handler as message 1 in arg1, so the work leaves the binder thread.
 */
package com.gardenor.externalpackageinstaller;

import android.content.pm.IPackageInstallObserver;
import android.os.Message;

class InstallObserver extends IPackageInstallObserver.Stub {
	final CWInstallDialog dialog;
	
	InstallObserver(CWInstallDialog dialog) {
		this.dialog = dialog;
	}
	
	public void packageInstalled(String packageName, int returnCode) {
        Message msg = dialog.mHandler.obtainMessage(1);
        msg.arg1 = returnCode;
        dialog.mHandler.sendMessage(msg);
    }
}
