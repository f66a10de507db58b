/*
 * When the handler runs it, calls finish on the activity it reaches through its
 * DismissClickListener owner's dialog field.
 */
package com.gardenor.externalpackageinstaller;

// finishes the install dialog activity
class FinishRunnable implements Runnable {
	final DismissClickListener owner;
	
	FinishRunnable(DismissClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.dialog.finish();
	}
}
