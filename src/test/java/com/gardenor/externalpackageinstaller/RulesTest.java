/*
 * Tests the single rules under the jobs in isolation: PackageUtils' path checks, InstallItem's
 * parcel round trip, how the scan service sets its flags and lists for each pair of storage
 * states, and how the installing dialog's progress and handler react to lost storage or a result.
 * Storage states are set straight on ShadowEnvironment before the broadcast goes out, as on the
 * device, and the main looper is idled after each broadcast so the receivers run before the
 * assertions. App fields are written directly to set up each case.
 */
package com.gardenor.externalpackageinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import device.Environment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    String nand;
    String sd;

    @Before
    public void setUp() throws ReflectiveOperationException {
        DeviceStart.prepare(folder.getRoot());
        nand = Environment.getNandStorageDirectory().getPath();
        sd = Environment.getSdcardStorageDirectory().getPath();
    }

    @Test
    public void packageUtilsTellsApksStoragesAndFileNames() {
        // The extension check ignores case and must match the very end of the path.
        assertTrue(PackageUtils.isApk("/x/A.Apk"));
        assertFalse(PackageUtils.isApk("/x/a.apk.txt"));
        assertFalse(PackageUtils.isApk(null));

        // The SD prefix match ignores case: the upper-cased root still counts as SD.
        assertTrue(PackageUtils.isOnSdcard(sd.toUpperCase() + "/APK/a.apk"));
        assertFalse(PackageUtils.isOnSdcard(nand + "/APK/a.apk"));
        assertFalse(PackageUtils.isOnSdcard(null));

        assertEquals("a.apk", PackageUtils.getFileName(sd + "/APK/a.apk"));
        assertEquals("a.apk", PackageUtils.getFileName("a.apk"));
        // A path ending in a slash gives an empty name, not null.
        assertEquals("", PackageUtils.getFileName(sd + "/"));
        assertNull(PackageUtils.getFileName(null));
    }

    @Test
    public void installItemReadsBackFromAParcelInTheOrderItWrote() {
        Parcel parcel = Parcel.obtain();
        new InstallItem(sd + "/APK/a.apk", -2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InstallItem item = (InstallItem) InstallItem.CREATOR.createFromParcel(parcel);

        assertEquals(sd + "/APK/a.apk", item.getPath());
        assertEquals(-2, item.getStatus());
    }

    static void state(String nandState, String sdState) {
        ShadowEnvironment.setExternalStorageState(Environment.getNandStorageDirectory(), nandState);
        ShadowEnvironment.setExternalStorageState(Environment.getSdcardStorageDirectory(), sdState);
    }

    /**
     * Every broadcast carries the SD path whatever changed, so in these tests the states set
     * beforehand decide the outcome.
     */
    static void broadcast(String action) {
        DeviceStart.app().sendBroadcast(new Intent(action, Uri.fromFile(Environment.getSdcardStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A mount with these states must leave the two flags as given, and schedule a scan or not. */
    static void assertMount(CWScanService service, String nandState, String sdState, boolean nandMounted, boolean sdMounted, boolean scans) {
        state(nandState, sdState);
        // Each flag starts opposite to the expected value, so a receiver that leaves it untouched
        // fails.
        service.nandMounted = !nandMounted;
        service.sdMounted = !sdMounted;
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        // One string compare shows all three results at once, with the state pair as message;
        // scans means a task is scheduled.
        assertEquals(nandState + "/" + sdState, nandMounted + "/" + sdMounted + "/" + scans,
                service.nandMounted + "/" + service.sdMounted + "/" + !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // Runs any scheduled scan so the next case starts with an empty queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void storageMountReceiverFollowsTheStatesOfBothStorages() {
        CWScanService service = Robolectric.buildService(CWScanService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // mounted_ro counts as mounted for both storages and schedules a scan.
        assertMount(service, "mounted_ro", "mounted_ro", true, true, true);
        // One storage shared or checking leaves both flags false and schedules nothing, even when
        // the other is mounted.
        assertMount(service, "shared", "mounted", false, false, false);
        assertMount(service, "mounted", "checking", false, false, false);
        // Both absent still schedules a scan, with both flags false.
        assertMount(service, "unmounted", "removed", false, false, true);

        // A null SD state keeps NAND's flag false although NAND is mounted.
        state("mounted", null);
        service.nandMounted = false;
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        assertFalse(service.nandMounted);

        service.nandPackages.add(new InstallItem(nand + "/APK/a.apk", 1234));
        service.sdPackages.add(new InstallItem(sd + "/APK/b.apk", 1234));
        service.nandMounted = true;
        service.sdMounted = true;
        state("mounted", "bad_removal");
        // An eject with SD in bad_removal clears only SD's list and flag.
        broadcast(Intent.ACTION_MEDIA_EJECT);
        assertEquals(1, service.nandPackages.size());
        assertTrue(service.sdPackages.isEmpty() && service.nandMounted && !service.sdMounted);

        service.sdPackages.add(new InstallItem(sd + "/APK/b.apk", 1234));
        state("shared", "mounted");
        // An unmount with NAND shared clears NAND's list and flag and keeps SD's.
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED);
        assertTrue(service.nandPackages.isEmpty() && !service.nandMounted);
        assertEquals(1, service.sdPackages.size());
    }

    /** The dialog installing a.apk and b.apk of NAND and c.apk of SD, with both storages usable. */
    ActivityController<CWInstallDialog> installing() {
        ArrayList<InstallItem> nandList = new ArrayList<>();
        nandList.add(new InstallItem(nand + "/APK/a.apk", 1234));
        nandList.add(new InstallItem(nand + "/APK/b.apk", 1234));
        ArrayList<InstallItem> sdList = new ArrayList<>();
        sdList.add(new InstallItem(sd + "/APK/c.apk", 1234));
        Intent intent = new Intent().putParcelableArrayListExtra("nand_package_list", nandList)
                .putParcelableArrayListExtra("sd_package_list", sdList);
        // The flags are set by hand and the installing dialog shown directly, skipping the Install
        // press.
        ActivityController<CWInstallDialog> controller = Robolectric.buildActivity(CWInstallDialog.class, intent).setup();
        controller.get().hasNandPackages = true;
        controller.get().hasSdPackages = true;
        controller.get().showInstallingDialog();
        return controller;
    }

    static void unmount(String word) {
        DeviceStart.storage(word);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageUnmountReceiverCountsTheLostFilesOnTheBar() {
        // Below the maximum, the first pending file of the other storage shows.
        ActivityController<CWInstallDialog> first = installing();
        unmount("unmount-nand");
        // NAND's two lost files take progress from 0 to 2, below the maximum of 3.
        assertEquals(2, first.get().progress);
        assertEquals("c.apk", first.get().filenameView.getText().toString());
        assertTrue(CWInstallDialog.isInstalling() && !first.get().hasNandPackages);
        first.pause().stop();

        // States put back, since the unmount changed NAND's.
        state("mounted", "mounted");
        ActivityController<CWInstallDialog> second = installing();
        // SD's one file: progress 1, and NAND's first pending file shows.
        unmount("unmount-sd");
        assertEquals("a.apk", second.get().filenameView.getText().toString());
        // At the maximum, the results show.
        unmount("unmount-nand");
        // NAND's two files follow: 1 + 2 = 3, the maximum.
        assertEquals(3, second.get().progress);
        assertFalse(CWInstallDialog.isInstalling() || second.get().installingDialog.isShowing());
        second.pause().stop();

        // Above it, neither.
        state("mounted", "mounted");
        CWInstallDialog dialog = installing().get();
        // 2 + 2 = 4, past the maximum of 3.
        dialog.progress = 2;
        unmount("unmount-nand");
        assertEquals(4, dialog.progress);
        assertTrue(CWInstallDialog.isInstalling() && dialog.installingDialog.isShowing());
    }

    @Test
    public void installHandlerCapsTheBarAndGoesOnWithTheNextUsableFile() {
        CWInstallDialog dialog = installing().get();
        dialog.hasNandPackages = false;
        dialog.currentFile = new File(nand + "/APK/a.apk");
        // what 1 selects is the result message; arg1 -2 is the result for currentFile, and with
        // NAND marked unusable the next file comes from SD.
        dialog.mHandler.obtainMessage(1, -2, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // The result is stored on a.apk's item even with NAND marked unusable.
        assertEquals(-2, ((InstallItem) dialog.nandPackages.get(0)).getStatus());
        assertEquals(sd + "/APK/c.apk", dialog.currentFile.getPath());
        // One result moves the bar to 1.
        assertEquals(1, dialog.mProgressBar.getProgress());

        dialog.progress = 3;
        // Progress already at the maximum of 3 stays 3 and the results show, with b.apk never
        // tried.
        dialog.mHandler.obtainMessage(1, 1, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, dialog.progress);
        assertFalse(CWInstallDialog.isInstalling() || dialog.installingDialog.isShowing());
        assertEquals(List.of(" - b.apk"), JobsTest.lines(R.id.not_installed_list));
    }
}
