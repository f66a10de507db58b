/*
 * Tests each whole job of the app end to end. setUp resets everything through DeviceStart.prepare
 * on a fresh temporary folder, put fills the two APK folders, and each test then either starts the
 * scan service directly or launches the app through a mount broadcast and presses buttons.
 * Assertions read the started intents, the dialog's views, the toasts and the status bar shadow.
 * Valid APKs are copies of target/resources.ap_, so that build output must exist before these
 * tests run.
 */
package com.gardenor.externalpackageinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import device.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, through its classes as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * APK folders of each storage; they exist only after put writes into them.
     */
    File nandApk;
    File sdApk;

    @Before
    public void setUp() throws ReflectiveOperationException {
        DeviceStart.prepare(folder.getRoot());
        nandApk = new File(Environment.getNandStorageDirectory(), "APK");
        sdApk = new File(Environment.getSdcardStorageDirectory(), "APK");
    }

    /** A valid APK (the app's own resource APK, built by aapt) or, with valid false, a broken one. */
    static File put(File dir, String name, boolean valid) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        if (valid) {
            // Files.copy throws FileAlreadyExistsException for an existing name, so each name is
            // put once per test.
            Files.copy(Paths.get("target/resources.ap_"), file.toPath());
        } else {
            // Bytes the host cannot parse, which the installer stub reports as
            // INSTALL_FAILED_INVALID_APK, -2.
            Files.write(file.toPath(), "junk".getBytes());
        }
        return file;
    }

    /** The app started as on the device: storage mounted, service and activity created. */
    static void launch() {
        // Only the SD mount is broadcast; prepare already set NAND's state to mounted without a
        // broadcast.
        DeviceStart.storage("mount-sd");
        // Runs until nothing is scheduled, by which time the service has scanned and the dialog
        // has been created.
        DeviceStart.run(() -> false);
    }

    /** The lines of one list of the dialog that shows last, sorted. */
    static List<String> lines(int listId) {
        // Reads the last AlertDialog created, which must hold a view with this id made of TextView
        // children only.
        ViewGroup list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(listId);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            lines.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // Sorted so the assertions hold whatever order the files were handled in.
        Collections.sort(lines);
        return lines;
    }

    static int statusBarFlags() {
        ShadowStatusBarManager statusBar = Shadow.extract(DeviceStart.app().getSystemService(Context.STATUS_BAR_SERVICE));
        return statusBar.getDisableFlags();
    }

    static List<String> names(Intent intent, String extra) {
        List<String> names = new ArrayList<>();
        // getParcelableArrayListExtra gives null for a missing extra, which this loop would throw
        // on.
        for (InstallItem item : intent.<InstallItem>getParcelableArrayListExtra(extra)) {
            names.add(PackageUtils.getFileName(item.getPath()));
        }
        return names;
    }

    @Test
    public void scanListsApksOfEachStorageAndOpensTheDialog() throws IOException {
        put(nandApk, "a.apk", true);
        put(sdApk, "B.APK", true);
        // notes.txt is dropped by its extension, while B.APK stays because the extension check
        // ignores case.
        put(sdApk, "notes.txt", false);
        Robolectric.buildService(CWScanService.class).create().startCommand(0, 1);
        // A full second of clock lets the service's scheduled scan run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Robolectric only records the start, so its intent can be read here.
        Intent started = shadowOf(DeviceStart.app()).getNextStartedActivity();
        assertEquals(CWInstallDialog.class.getName(), started.getComponent().getClassName());
        assertEquals(List.of("a.apk"), names(started, "nand_package_list"));
        assertEquals(List.of("B.APK"), names(started, "sd_package_list"));
    }

    @Test
    public void bootOnAnUncertifiedDeviceShowsTheToastAndStartsNothing() {
        // The CWAppCert stub answers false, so the boot ends in the toast alone.
        DeviceStart.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        DeviceStart.run(() -> false);

        assertEquals(DeviceStart.app().getString(R.string.toast_msg_cannot_run_app), ShadowToast.getTextOfLatestToast());
        // Null because startStarted never found a start request to build a service from.
        assertNull(DeviceStart.service);
    }

    @Test
    public void mountStartsTheServiceOnceAndTheServiceRestartsWhenDestroyed() {
        DeviceStart.storage("mount-sd");
        DeviceStart.run(() -> DeviceStart.service != null);

        DeviceStart.storage("mount-nand");
        shadowOf(Looper.getMainLooper()).idle();
        // The second mount must not request the service again.
        assertNull(shadowOf(DeviceStart.app()).getNextStartedService());

        // Destroyed before its scan is due: the scan must not run on the destroyed service.
        DeviceStart.service.destroy();
        // The destroy requests a new start at once.
        assertEquals(CWScanService.class.getName(), shadowOf(DeviceStart.app()).getNextStartedService().getComponent().getClassName());
        // No assertion follows: the test fails only if this idle throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void unmountDropsTheGoneStorageListAndMountRescans() throws IOException {
        put(nandApk, "a.apk", true);
        put(sdApk, "b.apk", true);
        // Built directly rather than through startStarted, so the fields read below belong to this
        // instance.
        CWScanService service = Robolectric.buildService(CWScanService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Drops the first dialog's intent so the final poll sees only the one the rescan starts.
        shadowOf(DeviceStart.app()).getNextStartedActivity();

        DeviceStart.storage("eject-sd");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.sdPackages.isEmpty());
        assertEquals(1, service.nandPackages.size());

        DeviceStart.storage("mount-sd");
        // The rescan runs after its delay, so idleFor is needed rather than idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("b.apk"), names(shadowOf(DeviceStart.app()).getNextStartedActivity(), "sd_package_list"));
    }

    @Test
    public void scanDuringAnInstallWaitsForTheDialogToStopThenRunsOnce() throws IOException {
        put(nandApk, "a.apk", true);
        CWScanService service = Robolectric.buildService(CWScanService.class).create().startCommand(0, 1).get();
        // Set after the start but before the delay runs out, so the due scan finds an install in
        // progress.
        CWInstallDialog.installing = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(DeviceStart.app()).getNextStartedActivity());
        assertTrue(service.scanScheduled);

        CWInstallDialog.installing = false;
        // Two stops in turn: the first runs the postponed scan and starts the dialog, the second
        // finds nothing waiting and starts none.
        for (int stop = 0; stop < 2; stop++) {
            Robolectric.buildActivity(CWInstallDialog.class, new Intent()).setup().pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(stop == 0, shadowOf(DeviceStart.app()).getNextStartedActivity() != null);
        }
        assertFalse(service.scanScheduled);
    }

    @Test
    public void packageListShowsBothStoragesAndDisablesTheStatusBar() throws IOException {
        put(nandApk, "a.apk", true);
        put(sdApk, "b.apk", true);
        launch();

        // Each line is the three spaces of describe before the item's own text, such as " -
        // a.apk"; list ids get two spaces and a colon.
        String list = "== Packages to install\n  nand_list:\n    - a.apk\n  sd_list:\n    - b.apk\n [Cancel] [Install]\n";
        assertEquals(list, DeviceStart.screen());
        assertEquals(1, statusBarFlags());

        // Left and come back to before installing: the same lists show again.
        DeviceStart.activity.pause().stop().restart().resume();
        assertEquals(list, DeviceStart.screen());
    }

    @Test
    public void installInstallsEachPendingApkInTurnAndShowsTheResult() throws IOException {
        File a = put(nandApk, "a.apk", true);
        File bad = put(nandApk, "bad.apk", false);
        // Installed yet kept on disk, unlike a.apk and c.apk, as the last assertion checks.
        File kit = put(sdApk, "EXAMPLECO_D3__TESTKIT__.apk", true);
        File c = put(sdApk, "c.apk", true);
        launch();
        DeviceStart.press("install");
        DeviceStart.run(() -> false);

        assertEquals(List.of(" - EXAMPLECO_D3__TESTKIT__.apk", " - a.apk", " - c.apk"), lines(R.id.success_list));
        // -2 is INSTALL_FAILED_INVALID_APK, as the installer stub reports for unparseable bytes.
        assertEquals(List.of(" - bad.apk, (code: -2)"), lines(R.id.fail_list));
        assertEquals(List.of(), lines(R.id.not_installed_list));
        // Four files, four steps: the failed one counts as well.
        assertEquals(4, DeviceStart.activity.get().mProgressBar.getProgress());
        assertFalse(a.exists() || c.exists());
        assertTrue(bad.exists() && kit.exists());
    }

    @Test
    public void cancelOnThePackageListLeavesEveryFileNotInstalled() throws IOException {
        put(nandApk, "a.apk", true);
        put(sdApk, "b.apk", true);
        launch();
        // Cancel on the list itself, so neither file is ever tried.
        DeviceStart.press("cancel");

        assertEquals(List.of(" - a.apk", " - b.apk"), lines(R.id.not_installed_list));
        assertEquals(List.of(), lines(R.id.success_list));
    }

    @Test
    public void cancelDuringAnInstallShowsWhatWasDone() throws IOException {
        put(nandApk, "a.apk", true);
        put(sdApk, "b.apk", true);
        launch();
        DeviceStart.press("install");
        // Pressed while the installing dialog shows; the results then list what finished before
        // it.
        DeviceStart.press("cancel");
        DeviceStart.run(() -> false);

        assertFalse(DeviceStart.activity.get().installingDialog.isShowing());
        assertEquals(List.of(" - a.apk"), lines(R.id.success_list));
        assertEquals(List.of(" - b.apk"), lines(R.id.not_installed_list));
    }

    @Test
    public void storageGoneDuringAnInstallCountsItsFilesAsDone() throws IOException {
        put(nandApk, "a.apk", true);
        put(sdApk, "b.apk", true);
        put(sdApk, "c.apk", true);
        launch();
        DeviceStart.press("install");
        // Losing SD mid-install counts its two files as done, so progress reaches 3 of 3 with only
        // a.apk installed.
        DeviceStart.press("unmount-sd");
        DeviceStart.run(() -> false);

        assertEquals(3, DeviceStart.activity.get().mProgressBar.getProgress());
        assertEquals(List.of(" - a.apk"), lines(R.id.success_list));
        assertEquals(List.of(" - b.apk", " - c.apk"), lines(R.id.not_installed_list));
    }

    @Test
    public void okFinishesHalfASecondLaterAndTheStopEnablesTheStatusBar() throws IOException {
        put(nandApk, "a.apk", true);
        launch();
        DeviceStart.press("install");
        CWInstallDialog dialog = DeviceStart.activity.get();
        DeviceStart.press("ok");

        // 499 ms leaves the delayed finish pending; the next 1 ms reaches the 500 ms mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(dialog.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(dialog.isFinishing());
        // Lets startStarted take down the finishing activity, whose stop restores the status bar.
        DeviceStart.run(() -> false);
        assertEquals(StatusBarManager.DISABLE_NONE, statusBarFlags());
        // The action string is matched exactly as the app spells it.
        assertTrue(shadowOf(DeviceStart.app()).getBroadcastIntents().stream()
                .anyMatch(intent -> "startAcitivityLaterIfNeeded".equals(intent.getAction())));
    }
}
