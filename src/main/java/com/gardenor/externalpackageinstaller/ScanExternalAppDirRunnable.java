/*
 * Scans the APK directory of each storage marked as mounted, creating the directory first. Under
 * the service's mLock it then checks the collected nand and sd package lists. If either list has
 * an entry, it launches CWInstallDialog with both lists as parcelable extras; while an install is
 * running, it only sets scanScheduled so the scan is repeated later.
 */
package com.gardenor.externalpackageinstaller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

class ScanExternalAppDirRunnable implements Runnable {
	final CWScanService service;
    
    private Context mContext;

    public ScanExternalAppDirRunnable(CWScanService service, Context context) {
    	this.service = service;
        mContext = context;
    }

    @Override
    public void run() {
        if (service.nandMounted) {
            service.nandApkDir.mkdirs();
            service.scanExternalAppDir(service.nandApkDir);
        }

        if (service.sdMounted) {
            service.sdApkDir.mkdirs();
            service.scanExternalAppDir(service.sdApkDir);
        }

        synchronized (service.mLock) {
        	ArrayList<InstallItem> nandPackages = service.nandPackages;
        	ArrayList<InstallItem> sdPackages = service.sdPackages;
            // Both lists must be non-null; if both are empty, no dialog opens and nothing is
            // deferred.
            int nandSize = nandPackages.size();
            int sdSize = sdPackages.size();

            Log.i("ExternalPackageInstaller", "CWScanService::CWScanExternalAppDirRunnable::run(): nandSize(" + nandSize + "), sdSize(" + sdSize + ")");
            if (nandSize + sdSize > 0) {
                if (CWInstallDialog.isInstalling()) {
                    Log.i("ExternalPackageInstaller", "CWScanService::CWScanExternalAppDirRunnable::run(): startActivity(CWInstallDialog) later...");
                    service.scanScheduled = true;
                } else {
                    Intent intent = new Intent(mContext, CWInstallDialog.class);
                    intent.putParcelableArrayListExtra("nand_package_list", nandPackages);
                    intent.putParcelableArrayListExtra("sd_package_list", sdPackages);
                    // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
                    // closes any activities above an existing dialog in that task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.i("ExternalPackageInstaller", "CWScanService::CWScanExternalAppDirRunnable::run(): startActivity(CWInstallDialog)");
                    service.startActivity(intent);
                }
            }
        }

    }
}
