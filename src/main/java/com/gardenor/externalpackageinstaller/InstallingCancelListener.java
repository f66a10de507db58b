/*
 * Cancel button of the installing dialog. It dismisses the dialog, clears the static installing
 * flag, and opens the result dialog, which shows any still-pending items as not installed.
 */
package com.gardenor.externalpackageinstaller;

import android.content.DialogInterface;

class InstallingCancelListener implements DialogInterface.OnClickListener {
    
    final CWInstallDialog dialog;
    InstallingCancelListener(CWInstallDialog dialog) {
        this.dialog = dialog;
    }
  
    @Override
    public void onClick(DialogInterface dialog, int which) {
       
        dialog.dismiss();
        CWInstallDialog.installing = false;
        this.dialog.showResultDialog();
    }

}
