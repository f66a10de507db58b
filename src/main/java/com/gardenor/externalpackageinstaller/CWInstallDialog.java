/*
 * Shows the APK lists passed in its intent under "nand_package_list" and "sd_package_list",
 * installs pending items one at a time through device.LegacyPackageManager, and finally reports
 * which ones succeeded, failed or were never installed. onStart registers the unmount receiver,
 * disables the status bar and opens the package-list dialog; its start button is handled by
 * MountRetryListener. Both lists and their has-flags are shared under mLock: location 1000 selects
 * the nand list, 2000 the sd list, and status 1234 marks an item still waiting. onStop undoes
 * onStart and broadcasts "startAcitivityLaterIfNeeded", the action CWScanService listens for.
 */
package com.gardenor.externalpackageinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

 public class CWInstallDialog extends Activity {
    
    /**
     * Lists of InstallItem read from the launching intent. They are replaced by
     * showPackageListDialog, cleared by showResultDialog and nulled in onStop.
     */
    ArrayList nandPackages = null;
    ArrayList sdPackages = null;
    /**
     * Guards both lists; every method here that reads or writes them holds this lock.
     */
    Object mLock = new Object();
    /**
     * The lookup methods ignore a list whose flag is false, even if that list has items.
     */
    boolean hasNandPackages, hasSdPackages;
    AlertDialog installingDialog = null;
    private AlertDialog packageListDialog = null;
    private InstallObserver obs;
    TextView filenameView;
    /**
     * Count fed to mProgressBar. It is reset to 0 when the installing dialog is built, and the
     * bar's maximum is the size of both lists together.
     */
    int progress = 0;
    ProgressBar mProgressBar = null;
    Handler mHandler = new InstallHandler(this);
    private Context mContext;
    File currentFile, tempApkFile;
    /**
     * Static so isInstalling() can be asked without an instance. It is set true when the
     * installing dialog opens and false by either cancel listener.
     */
    static boolean installing = false;
    /**
     * The same receiver object is registered in onStart and unregistered in onStop, so those two
     * calls must stay paired.
     */
    final BroadcastReceiver unmountReceiver = new StorageUnmountReceiver(this);
    private StatusBarManager statusBarManager;
    
    /* Temporary file name to use for copying */
    private static final String TEMP_FILENAME = "tmppkg";
    
    /**
     * Copies the file into the app's private files directory under TEMP_FILENAME, adding ".apk"
     * only when PackageUtils.isApk accepts the path; "x.apk" becomes "tmppkg.apk" and any other
     * name gives "tmppkg". Any failure along the way returns null.
     */
    private File copyToTempFile(String downloadedFilePath) {
        File tempFile = null; 
        
        /*
         * Only APK files get the .apk extension
         */
        String fileExt = "";
        
        if(PackageUtils.isApk(downloadedFilePath)) {
            fileExt = ".apk";
        } 

        // getFileStreamPath only resolves the path; it names the same file that openFileOutput
        // creates below.
        tempFile = getFileStreamPath(TEMP_FILENAME + fileExt);
        if (tempFile == null) {
            return null;
        }
        
        /*
         * Delete old downloaded temp file if it already exits.
         */
        if(tempFile.exists()) {
            // Every install reuses one name, so a copy left from an earlier install is removed
            // first.
            tempFile.delete();
        }
        
        /*
         * Create an empty, world-readable temp file.
         */
        FileOutputStream fos;
        try {
            // Opened and closed at once only to create an empty file in that mode; copyFile then
            // writes the contents into it.
            fos = openFileOutput(TEMP_FILENAME + fileExt, 
                    Context.MODE_WORLD_READABLE);
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            fos.close();
        } catch (IOException e) {
            return null;
        }
        
        File downloadedFile = new File(downloadedFilePath);
        /*
         * Copy the stream from the local file to the newly created tempFile
         */
        if(!copyFile(downloadedFile, tempFile)) {
            return null;
        }
        return tempFile;
    }
    
    static public boolean isInstalling() {
        return installing;
    }
    
    /**
     * Opens the source and delegates to copyToFile. The finally closes the input even if copying
     * fails, and a missing source or a close error gives false.
     */
    private boolean copyFile(File source, File destFile) {
        boolean copyRes = false;
        try {
            InputStream input;
            input = new FileInputStream(source);
            try {
                copyRes = copyToFile(input, destFile);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            return false;
        }
        return copyRes;
}

    /**
     * Installs the item at index in the list chosen by location, provided that list's flag is set,
     * the index is in range and the item still has status 1234. Returns installFile's result,
     * which only says whether the install was requested, not how it ended. With three nand items,
     * installPackageAt(1000, 3) returns false because 3 > size - 1 = 2.
     */
    boolean installPackageAt(int location, int index) {
        
        synchronized(mLock) {
            if(((location == 1000) && (hasNandPackages)) ) {
                ArrayList list = nandPackages;
                if(list == null || list.size() <= 0 || index < 0 || index > list.size() - 1) {
                    return false;
                } else {
                    InstallItem item = (InstallItem) list.get(index);
                    if(item.getStatus() != 1234) {
                        return false;
                    }
                    currentFile = new File(item.getPath());
                    // filenameView is only assigned in showInstallingDialog, so it is only touched
                    // once that dialog exists.
                    if(installingDialog != null) filenameView.setText(currentFile.getName());
                    if(installFile(currentFile) == true) {
                        return true;
                    } else {
                        return false;
                    }
                }

            } else if( (location == 2000) && (hasSdPackages) ) {
                ArrayList list = sdPackages;
                
                if(list == null || list.size() <= 0 || index < 0 || index > list.size() - 1) {
                    return false;
                } else {
                    InstallItem item = (InstallItem) list.get(index);
                    if(item.getStatus() != 1234) {
                        return false;
                    }
                    currentFile = new File(item.getPath());
                    if(installingDialog != null) filenameView.setText(currentFile.getName());
                    if(installFile(currentFile) == true) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }            
        return false;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The output is closed in finally, and any
     * IOException, including one from the close, yields false. The input stream stays open;
     * copyFile closes it.
     */
    private boolean copyToFile(InputStream inputStream, File destFile) {
        OutputStream out;
        try {
            out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    private boolean installFile(File downloadedFile) {
        
        tempApkFile = copyToTempFile(downloadedFile.getPath());
        
        if(tempApkFile == null) {
            return false;
        }
        
        Uri packageUri = Uri.parse("file://" + tempApkFile.getPath());

        device.LegacyPackageManager.installPackage(getPackageManager(), packageUri, obs, PackageManager.INSTALL_REPLACE_EXISTING, "ExternalAppInstaller");
        
        return true;
    }
    
    /**
     * Fills the one-element arrays with the first pending item, always checking the nand list
     * before the sd list. For nand [succeeded, pending] and sd [pending], it sets location[0] =
     * 1000, index[0] = 1 and returns true. When it returns false, both arrays are left untouched.
     */
    boolean findNextPending(int[] location, int[] index) {
        
        synchronized(mLock) {
            if( (hasNandPackages)) {
                ArrayList list = nandPackages;
                int count = 0;
                
                if(list == null) {
                    count = 0;
                } else {
                    count = list.size();
                }
                for(int ii = 0; ii < count; ii++) {
                    InstallItem item = (InstallItem) list.get(ii);
                    if(item.getStatus() == 1234) {
                        location[0] = 1000;
                        index[0] = ii;
                        return true;
                    }
                }
            }
            if( (hasSdPackages)) {
                ArrayList list = sdPackages;
                int count = 0;
                
                if(list == null) {
                    count = 0;
                } else {
                    count = list.size();
                }
                for(int ii = 0; ii < count; ii++) {
                    InstallItem item = (InstallItem) list.get(ii);
                    if(item.getStatus() == 1234) {
                        location[0] = 2000;
                        index[0] = ii;
                        return true;
                    }
                }
            }                       
        }        
        return false;
    }
    
    /**
     * Returns only the file name (via PackageUtils.getFileName) of the first status-1234 item in
     * the chosen list. Returns null for an unknown location, a list whose flag is false, or a list
     * with nothing pending.
     */
    final String getFirstPendingPath(int location) {
        synchronized(mLock) {
            if( (location == 1000) && (hasNandPackages) ) {
                ArrayList list = nandPackages;
                int count = 0;
                
                if(list == null) {
                    count = 0;
                } else {
                    count = list.size();
                }
                for(int ii = 0; ii < count; ii++) {
                    InstallItem item = (InstallItem) list.get(ii);
                    if(item.getStatus() == 1234) {
                        return PackageUtils.getFileName(item.getPath());
                    }
                }
            } else if( (location == 2000) && (hasSdPackages) ) {
                ArrayList list = sdPackages;
                int count = 0;
                
                if(list == null) {
                    count = 0;
                } else {
                    count = list.size();
                }
                for(int ii = 0; ii < count; ii++) {
                    InstallItem item = (InstallItem) list.get(ii);
                    if(item.getStatus() == 1234) {
                        return  PackageUtils.getFileName(item.getPath());
                    }
                }
            }            
        }
        return null;
    }    
    /**
     * Dismisses any list dialog still showing, then reloads both lists from the intent. It builds
     * a dialog that lists each file name under its storage section; a section whose list is empty
     * keeps the visibility set in its layout.
     */
    private void showPackageListDialog() {
        ArrayList nlist, slist;
        AlertDialog.Builder adb;
        int countNand, countSd;
        
        Intent intent = getIntent();
        
        
        if(packageListDialog != null && packageListDialog.isShowing()) {
            Log.e("ExternalPackageInstaller", "CWInstallDialog::showPackageListDialog(): popup is shown, so dismiss");
            packageListDialog.dismiss();
            packageListDialog = null;           
        }
        
        synchronized(mLock) {
                     
            // The old list objects are emptied before the fields point at lists read fresh from
            // the intent; each of those is null when its extra is absent.
            if(nandPackages != null) {
                nandPackages.clear();
            }
            if(sdPackages != null) {
                sdPackages.clear();
            }
            
            nandPackages = intent.getParcelableArrayListExtra("nand_package_list");
            sdPackages = intent.getParcelableArrayListExtra("sd_package_list");
            
            nlist = nandPackages;
            slist = sdPackages;
            
            if(nlist != null) {
                countNand = nlist.size();
            } else {
                countNand = 0;
            }
            if(slist != null) {
                countSd = slist.size();
            } else  {
                countSd = 0;
            }
            adb = new AlertDialog.Builder(this);
            
            LayoutInflater factory = LayoutInflater.from(this);
            View packageListView = factory.inflate(R.layout.package_list, null);
            LayoutInflater listFactory;
            
            if(countNand > 0) {
                LinearLayout nandLayout = (LinearLayout)packageListView.findViewById(R.id.nand_list);
                nandLayout.setVisibility(View.VISIBLE);
                for(int ii=0; ii<countNand; ii++) {
                    listFactory = LayoutInflater.from(this);
                    TextView item = (TextView)listFactory.inflate(R.layout.list_item, null);
                    
                    item.setText(" - " + PackageUtils.getFileName(((InstallItem)nlist.get(ii)).getPath()));
                    nandLayout.addView(item);
                }
            }
            if(countSd > 0) {
                LinearLayout sdLayout = (LinearLayout)packageListView.findViewById(R.id.sd_list);
                sdLayout.setVisibility(View.VISIBLE);
                for(int ii=0; ii<countSd; ii++) {
                    listFactory = LayoutInflater.from(this);
                    TextView item = (TextView)listFactory.inflate(R.layout.list_item, null);

                    item.setText(" - " + PackageUtils.getFileName(((InstallItem)slist.get(ii)).getPath()));
                    sdLayout.addView(item);
                }

            }
            // Receives the nand count as it was when the dialog was built.
            adb.setNeutralButton(R.string.button_install_start, new MountRetryListener(this, countNand));
    

            adb.setNegativeButton(android.R.string.cancel,
                    new PackageListCancelListener(this));
            // Not cancelable, so the back key cannot close it and the user must pick one of the
            // two buttons.
            adb.setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_package_list)
                    .setView(packageListView);

            packageListDialog = adb.create();
            packageListDialog.show();
        }
    
    }

    /**
     * Counts status-1234 items in the list for location; the result is 0 for an unknown location
     * or a list whose flag is false. Statuses [1234, INSTALL_SUCCEEDED, 1234] give 2.
     */
    final int countPending(int location) {
        int result = 0;
        synchronized(mLock) {
            if( (location == 1000) && (hasNandPackages) ) {
                ArrayList list = nandPackages;
                int count = 0;
                
                if(list == null) {
                    count = 0;
                } else {
                    count = list.size();
                }
                for(int ii = 0; ii < count; ii++) {
                    InstallItem item = (InstallItem) list.get(ii);
                    if(item.getStatus() == 1234) {
                        result++;
                    }
                }
            } else if( (location == 2000) && (hasSdPackages) ) {
                ArrayList list = sdPackages;
                int count = 0;
                
                if(list == null) {
                    count = 0;
                } else {
                    count = list.size();
                }
                for(int ii = 0; ii < count; ii++) {
                    InstallItem item = (InstallItem) list.get(ii);
                    if(item.getStatus() == 1234) {
                        result++;
                    }
                }
            }            
        }
        return result;
    }
    
    /**
     * Builds the non-cancelable progress dialog and keeps filenameView and mProgressBar for later
     * updates. The bar's maximum is both list sizes added together, for example 3 nand + 2 sd
     * gives 5. The installing flag is set before the dialog is shown.
     */
    final void showInstallingDialog() {
        ArrayList nlist, slist;
        AlertDialog.Builder adb;
        int countNand, countSd;
        
        synchronized(mLock) {
            
            nlist = nandPackages;
            slist = sdPackages;
            
            if(nlist != null) {
                countNand = nlist.size();
            } else {
                countNand = 0;
            }
            if(slist != null) {
                countSd = slist.size();
            } else  {
                countSd = 0;
            }
        
            adb = new AlertDialog.Builder(this);
            
            LayoutInflater factory = LayoutInflater.from(this);
            View installingView = factory.inflate(R.layout.installing, null);
            
            filenameView = (TextView) installingView.findViewById(R.id.filename);
            mProgressBar = (ProgressBar) installingView.findViewById(R.id.progressbar);
            mProgressBar.setMax(countNand + countSd);
            progress = 0;
            mProgressBar.setProgress(progress);

            adb.setNegativeButton(android.R.string.cancel,
                    new InstallingCancelListener(this));
            adb.setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.dialog_title_installing)
                    .setView(installingView);

            installingDialog = adb.create();
            installing = true;                    
            installingDialog.show();
            return;
        }
    
    }

    /**
     * Sorts every item of both lists by status. INSTALL_SUCCEEDED goes to the success section and
     * its source file is deleted; 1234 goes to not installed; any other value goes to failed, with
     * the code appended. Sections show only when at least one item lands in them.
     */
    final void showResultDialog() {
        AlertDialog.Builder adb;
        ArrayList nlist, slist;

        synchronized(mLock) {
                        
            nlist = nandPackages;
            slist = sdPackages;
            
            adb = new AlertDialog.Builder(this);
            LayoutInflater factory = LayoutInflater.from(this);
            View resultView = factory.inflate(R.layout.result, null);
            LayoutInflater listFactory;
            
            int countNand = 0;
            int countSd = 0;
            
            if(nlist != null) {
                countNand = nlist.size();
            }
               
            if(slist != null) {
                countSd = slist.size();
            }

            
            for(int ii=0; ii<countNand; ii++) {
                 
                InstallItem item = (InstallItem)nlist.get(ii);
                
                if(item.getStatus() == PackageManager.INSTALL_SUCCEEDED) {
                    LinearLayout successLayout = (LinearLayout)resultView.findViewById(R.id.success_list);
                    successLayout.setVisibility(View.VISIBLE);
                    listFactory = LayoutInflater.from(this);
                    TextView text = (TextView)listFactory.inflate(R.layout.list_item, null);
                    
                    text.setText(" - " + PackageUtils.getFileName(item.getPath()));

                    successLayout.addView(text);

                    /*
                     * Delete the file if it has been successfully installed
                     */
                    File file = new File(item.getPath());
                    // A file with this exact name is kept even after a successful install; every
                    // other installed source file is deleted.
                    if(file.exists() && !file.getName().equals("EXAMPLECO_D3__TESTKIT__.apk")) {
                        file.delete();
                    }                    
                } else if(item.getStatus() == 1234) {
                    LinearLayout notInstalledLayout = (LinearLayout)resultView.findViewById(R.id.not_installed_list);
                    notInstalledLayout.setVisibility(View.VISIBLE);

                    listFactory = LayoutInflater.from(this);
                    TextView text = (TextView)listFactory.inflate(R.layout.list_item, null);
                    
                    text.setText(" - " + PackageUtils.getFileName(item.getPath()));

                    notInstalledLayout.addView(text);
                    
                } else {
                    LinearLayout failLayout = (LinearLayout)resultView.findViewById(R.id.fail_list);
                    failLayout.setVisibility(View.VISIBLE);

                    listFactory = LayoutInflater.from(this);
                    TextView text = (TextView)listFactory.inflate(R.layout.list_item, null);
                    
                    text.setText(" - " + PackageUtils.getFileName(item.getPath())
                            + ", (code: " + item.getStatus() + ")" );

                    failLayout.addView(text);
                }
            }

            for(int ii=0; ii<countSd; ii++) {
                 
                InstallItem item = (InstallItem)slist.get(ii);
                
                if(item.getStatus() == PackageManager.INSTALL_SUCCEEDED) {
                    LinearLayout successLayout = (LinearLayout)resultView.findViewById(R.id.success_list);
                    successLayout.setVisibility(View.VISIBLE);
                    listFactory = LayoutInflater.from(this);
                    TextView text = (TextView)listFactory.inflate(R.layout.list_item, null);
                    
                    text.setText(" - " + PackageUtils.getFileName(item.getPath()));

                    successLayout.addView(text);

                    /*
                     * Delete the file if it has been successfully installed
                     */
                    
                    File file = new File(item.getPath());
                    // Same rule as for the nand list: the file with this fixed name is never
                    // deleted here.
                    if(file.exists() && !file.getName().equals("EXAMPLECO_D3__TESTKIT__.apk")) {
                        file.delete();
                    }                    
                } else if(item.getStatus() == 1234) {
                    LinearLayout notInstalledLayout = (LinearLayout)resultView.findViewById(R.id.not_installed_list);
                    notInstalledLayout.setVisibility(View.VISIBLE);

                    listFactory = LayoutInflater.from(this);
                    TextView text = (TextView)listFactory.inflate(R.layout.list_item, null);
                    
                    text.setText(" - " + PackageUtils.getFileName(item.getPath()));

                    notInstalledLayout.addView(text);
                    
                } else {
                    LinearLayout failLayout = (LinearLayout)resultView.findViewById(R.id.fail_list);
                    failLayout.setVisibility(View.VISIBLE);

                    listFactory = LayoutInflater.from(this);
                    TextView text = (TextView)listFactory.inflate(R.layout.list_item, null);
                    
                    text.setText(" - " + PackageUtils.getFileName(item.getPath())
                            + ", (code: " + item.getStatus() + ")" );

                    failLayout.addView(text);
                }
            }

            // Empties the lists the activity still holds, so a second call shows no items and
            // later lookups find nothing until showPackageListDialog reloads them.
            if(nlist != null) {
                nlist.clear();
            }
            if(slist != null) {
                slist.clear();
            }
            
                         
            adb.setNeutralButton(android.R.string.ok, new DismissClickListener(this));
            adb.setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.dialog_title_result)
                     .setView(resultView);

            adb.show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // Kept for onStart, which fetches the status bar service through it.
        mContext = this;
        
    }
    
    @Override
    protected void onDestroy() {
        // Dismisses any open dialog so none stays attached to the window being destroyed.
        if(packageListDialog != null) packageListDialog.dismiss();
        if(installingDialog != null) installingDialog.dismiss();
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // A new observer is made each time the activity starts, because onStop nulls it.
        obs = new InstallObserver(this);
        IntentFilter filter;
        
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("file");
        registerReceiver(unmountReceiver, filter);
        
        statusBarManager = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        statusBarManager.disable(1);       
        
        // Runs on every start, so returning to the activity rebuilds the list from the same
        // intent.
        showPackageListDialog();  
    }
        
    @Override
    protected void onStop() {
        super.onStop();
        
        // Unregistering here balances the registration in onStart.
        unregisterReceiver(unmountReceiver);
        
        // Until onStart runs again, installFile would pass a null observer.
        obs = null;
                    
        nandPackages = null;
        sdPackages = null;
        
// Restores the status bar that onStart disabled.
statusBarManager.disable(StatusBarManager.DISABLE_NONE);

// CWScanService's PendingScanReceiver is registered for this action.
sendBroadcast(new Intent("startAcitivityLaterIfNeeded"));

    }
}
