package com.gardenor.externalpackageinstaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import device.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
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

/** One test a job of shared/jobs.md, through the app's classes as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File nandApk;
    File sdApk;

    @Before
    public void setUp() {
        DeviceStart.prepare(folder.getRoot());
        nandApk = new File(Environment.getNandStorageDirectory(), "APK");
        sdApk = new File(Environment.getSdcardStorageDirectory(), "APK");
    }

    /** A valid APK (the app's own resource APK, built by aapt) or, with valid false, a broken one. */
    static File put(File dir, String name, boolean valid) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        if (valid) {
            Files.copy(Paths.get("target/resources.ap_"), file.toPath());
        } else {
            Files.write(file.toPath(), "junk".getBytes());
        }
        return file;
    }

    static List<String> names(Intent intent, String extra) {
        List<String> names = new ArrayList<>();
        for (InstallItem item : intent.<InstallItem>getParcelableArrayListExtra(extra)) {
            names.add(PackageUtils.getFileName(item.getPath()));
        }
        return names;
    }

    @Test
    public void j3ScanListsApksOfEachStorageAndOpensTheDialog() throws IOException {
        put(nandApk, "a.apk", true);
        put(sdApk, "B.APK", true);
        put(sdApk, "notes.txt", false);
        Robolectric.buildService(CWScanService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent started = shadowOf(DeviceStart.app()).getNextStartedActivity();
        assertEquals(CWInstallDialog.class.getName(), started.getComponent().getClassName());
        assertEquals(List.of("a.apk"), names(started, "nand_package_list"));
        assertEquals(List.of("B.APK"), names(started, "sd_package_list"));
    }
}
