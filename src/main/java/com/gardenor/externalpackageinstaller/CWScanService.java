/*
 * Runs in the background, looking for APK files in an "APK" folder on the nand and sd storage
 * roots. Findings are kept in nandPackages and sdPackages as InstallItem entries with status 1234.
 * init resolves the folders, records the mount states, registers StorageMountReceiver for media
 * events and PendingScanReceiver for "startAcitivityLaterIfNeeded", then schedules
 * ScanExternalAppDirRunnable. onDestroy unregisters both receivers, drops queued callbacks, and
 * starts the service again.
 */
package com.gardenor.externalpackageinstaller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import device.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class CWScanService extends Service {
    
    /**
     * Rebuilt by scanExternalAppDir under mLock; onDestroy clears these lists and then nulls them.
     */
    ArrayList nandPackages = new ArrayList();
    ArrayList sdPackages = new ArrayList();
    private Handler mHandler = new Handler();
    boolean scanScheduled = false;
    File nandApkDir, sdApkDir;
    Object mLock = new Object();
    private ScanExternalAppDirRunnable scanRunnable;
    final BroadcastReceiver restartReceiver = new PendingScanReceiver(this);
    final BroadcastReceiver mediaReceiver = new StorageMountReceiver(this);
    /**
     * Checked on every pass of the scan loops, so a flag turning false mid-scan stops that
     * storage's loop early and leaves a partial list.
     */
    boolean sdMounted;
    boolean nandMounted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("ExternalPackageInstaller", "CWScanService::onDestroy(): start");
        
        unregisterReceiver(mediaReceiver);
        unregisterReceiver(restartReceiver);
        mHandler.removeCallbacksAndMessages(null);
        nandPackages.clear();
        nandPackages = null;
        sdPackages.clear();
        sdPackages = null;
        
        Intent intent = new Intent(this, CWScanService.class);
        
        startService(intent);
        
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("ExternalPackageInstaller", "CWScanService::onStart(): start");
        
        init();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        Log.d("ExternalPackageInstaller", "CWScanService::onStartCommand(): start");
        
        init();
        
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    private void init() {
        Log.d("ExternalPackageInstaller", "CWScanService::init(): start");
        
        // Each init makes a new runnable and registers the receivers again; both onStart and
        // onStartCommand call init.
        scanRunnable = new ScanExternalAppDirRunnable(this, this);
        
        nandApkDir = new File(Environment.getNandStorageDirectory(), "APK");
        sdApkDir = new File(Environment.getSdcardStorageDirectory(), "APK");
        // Nand is always treated as mounted, while the sd flag comes from the sd root's storage
        // state at the time init runs.
        nandMounted = true;
        
        sdMounted = Environment.getStorageState(Environment.getSdcardStorageDirectory().getPath()).equals(Environment.MEDIA_MOUNTED);
        
        IntentFilter filter;
        
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        
        filter.addDataScheme("file");
        
        registerReceiver(mediaReceiver, filter);
        
        IntentFilter restartFilter = new IntentFilter();
        restartFilter.addAction("startAcitivityLaterIfNeeded");
        
        registerReceiver(restartReceiver, restartFilter);
        
        scheduleScan();
    }
    
    /**
     * Removes any queued scan before posting, so several calls within a second collapse into one
     * scan, one second after the last call.
     */
    final void scheduleScan() {
        
        if(scanRunnable == null) {
            scanRunnable = new ScanExternalAppDirRunnable(this, this);
        }
        if(scanRunnable != null) {
            mHandler.removeCallbacks(scanRunnable);
            mHandler.postDelayed(scanRunnable, 1000);
        }
    }
    
    /**
     * Picks the list by whether PackageUtils.isOnSdcard accepts the path, then rebuilds it from
     * the entries PackageUtils.isApk accepts. Returns true when the directory has at least one
     * entry, even if none is an APK. A directory that is empty, or whose list() returns null,
     * clears that list and returns false; a null directory returns false and leaves both lists as
     * they are.
     */
    final boolean scanExternalAppDir(File extAppDir) {
        
        int ii;
        boolean isNand;
        
        if(extAppDir == null) {
            return false;
        }
        
        Log.d("ExternalPackageInstaller", "CWScanService::scanExternalAppDir(): Scanning external app dir: " + extAppDir);
        
        isNand = !PackageUtils.isOnSdcard(extAppDir.getPath());
        
        String names[] = extAppDir.list();
        File deviceFile;
        
        if(names != null && names.length > 0) {
            synchronized(mLock) {
                if(isNand) {
                    
                    ArrayList nlist = nandPackages;
                    
                    // Cleared before refilling, so files removed since the last scan disappear and
                    // every found file starts again at status 1234.
                    nlist.clear();
                    for(ii=0; ii < names.length && nandMounted; ii++) {
                        
                        deviceFile = new File(extAppDir, names[ii]);
                        
                        Log.d("ExternalPackageInstaller", "CWScanService::scanExternalAppDir(): nand - " + deviceFile.getPath());
                        
                        if(deviceFile.exists()) {
                            String path = deviceFile.getPath();
                            if(PackageUtils.isApk(path)) {
                                Log.d("ExternalPackageInstaller", "CWScanService::scanExternalAppDir(): add - " + path);
                                nlist.add(new InstallItem(path, 1234));
                            }
                        }
                    }
                } else {
                    
                    ArrayList slist = sdPackages;
                    
                    // Same rebuild for the sd list, stopping as soon as sdMounted is false.
                    slist.clear();
                    for(ii=0; ii < names.length && sdMounted; ii++) {
                        
                        deviceFile = new File(extAppDir, names[ii]);
                        
                        Log.d("ExternalPackageInstaller", "CWScanService::scanExternalAppDir(): sdcard - " + deviceFile.getPath());
                        
                        if(deviceFile.exists()) {
                            String path = deviceFile.getPath();
                            if(PackageUtils.isApk(path)){
                                Log.d("ExternalPackageInstaller", "CWScanService::scanExternalAppDir(): add - " + path);
                                slist.add(new InstallItem(path, 1234));
                            }
                        }
                    }
                }
            }
            Log.d("ExternalPackageInstaller", "CWScanService::scanExternalAppDir(): success");
            
            return true;

        } else {
            Log.d("ExternalPackageInstaller", "CWScanService::scanExternalAppDir(): there is no files");
            
            if(isNand) {
                nandPackages.clear();
            } else {
                sdPackages.clear();
            }
            
            return false;
        }
        
    }    

}
