/*
 * Cancel button of the package-list dialog. It cancels the dialog, clears the installing flag, and
 * opens the result dialog, which lists every pending item as not installed and then empties both
 * lists.
 */
package com.gardenor.externalpackageinstaller;

import android.content.DialogInterface;

class PackageListCancelListener implements DialogInterface.OnClickListener {
    
    final CWInstallDialog dialog;
    PackageListCancelListener(CWInstallDialog dialog) {
        this.dialog = dialog;
    }
  
    @Override
    public void onClick(DialogInterface dialog, int which) {
       
        dialog.cancel();

        CWInstallDialog.installing = false;
        this.dialog.showResultDialog();
    }

}
