/*
 * Builds both storage folders from the host's storage root, read again on each call.
 */
package device;

import java.io.File;

/**
 * Stand-in for the device's storage additions to android.os.Environment. NAND and SD card are
 * two folders under the host's storage root; a path's state is the host's state for that folder.
 * Every other member comes from the host's android.os.Environment.
 */
public class Environment extends android.os.Environment {
    public static File getNandStorageDirectory() {
        return new File(getStorageDirectory(), "nand");
    }

    public static File getSdcardStorageDirectory() {
        return new File(getStorageDirectory(), "sdcard");
    }

    public static String getStorageState(String path) {
        return getStorageState(new File(path));
    }
}
