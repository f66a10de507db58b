/*
 * Tracks which storages are mounted from media broadcasts. On a mount broadcast it sets
 * nandMounted and sdMounted from both storage states and schedules a scan. On an unmount or eject
 * it clears the mounted flag and package list of each storage that is gone. Other actions, and a
 * null action or state, are ignored.
 */
package com.gardenor.externalpackageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import device.Environment;
import android.util.Log;

class StorageMountReceiver extends BroadcastReceiver {
	final CWScanService service;
	
	StorageMountReceiver(CWScanService service) {
		this.service = service;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String sdState = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath());
        String nandState = Environment.getStorageState(Environment.getNandStorageDirectory().getPath());
        String action = intent.getAction();
        
        Log.i("ExternalPackageInstaller", "CWScanService::onReceive(1): sdState: " + sdState + ", nandState: " + nandState);
        Log.i("ExternalPackageInstaller", "CWScanService::onReceive(1): action = " + action);

        if (action == null || sdState == null || nandState == null) {
            return;
        } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            // Read-only mounts count as mounted.
            if (nandState.equals("mounted") || nandState.equals("mounted_ro")) {
                service.nandMounted = true;
            } else if (nandState.equals("shared") || nandState.equals("checking")) {
                service.nandMounted = false;
                service.sdMounted = false;

                return;
            } else {
                service.nandMounted = false;
            }

            if (sdState.equals("mounted") || sdState.equals("mounted_ro")) {
                service.sdMounted = true;
            } else if (sdState.equals("shared") || sdState.equals("checking")) {
                service.nandMounted = false;
                service.sdMounted = false;

                return;
            } else {
                service.sdMounted = false;
            }

            service.scheduleScan();
        } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED") || action.equals("android.intent.action.MEDIA_EJECT")) {
            // Each storage is checked on its own, so one broadcast can clear both lists.
            if (nandState.equals("unmounted") || nandState.equals("shared") || nandState.equals("bad_removal") || nandState.equals("removed")) {
                service.nandMounted = false;
                service.nandPackages.clear();
            }

            if (sdState.equals("unmounted") || sdState.equals("shared") || sdState.equals("bad_removal") || sdState.equals("removed")) {
                service.sdMounted = false;
                service.sdPackages.clear();
            }
        }
    }
}
