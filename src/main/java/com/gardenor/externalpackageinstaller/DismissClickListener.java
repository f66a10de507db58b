/*
 * Dismisses the clicked dialog, then has the install dialog's handler run a FinishRunnable 500 ms
 * later.
 */
package com.gardenor.externalpackageinstaller;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	/**
	 * FinishRunnable reads this field through its owner to reach the activity.
	 */
	final CWInstallDialog dialog;
	
	DismissClickListener(CWInstallDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        
        // finish the activity after a short delay
        this.dialog.mHandler.postDelayed(new FinishRunnable(this), 500);
	}
}
