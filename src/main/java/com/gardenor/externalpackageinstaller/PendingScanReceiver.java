/*
 * Runs a scan that was put off because an install was in progress: if scanScheduled is set, any
 * broadcast this receiver gets calls scheduleScan once.
 */
package com.gardenor.externalpackageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PendingScanReceiver extends BroadcastReceiver {
	final CWScanService service;
	
	PendingScanReceiver(CWScanService service) {
		this.service = service;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        Log.i("ExternalPackageInstaller", "CWScanService::onReceive(2): action = " + action);
        
        if (service.scanScheduled) {
            // The flag is cleared before rescheduling, so the new scan can set it again if an
            // install is still running.
            service.scanScheduled = false;
            Log.i("ExternalPackageInstaller", "CWScanService::onReceive(2): scan external app dir...");
            service.scheduleScan();
        }
    }
}
