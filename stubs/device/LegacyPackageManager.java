/*
 * Calls the observer before returning, on the caller's thread, unlike the platform, which reports
 * later; flags and installer name go unused.
 */
package device;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the old platform's hidden PackageManager.installPackage(Uri,
 * IPackageInstallObserver, int, String), which the host lacks. It installs nothing: it reads the
 * APK at the Uri's path through the host's PackageManager and reports to the observer
 * INSTALL_SUCCEEDED with the package name, or INSTALL_FAILED_INVALID_APK.
 */
public class LegacyPackageManager {
    public static void installPackage(PackageManager packageManager, Uri packageUri,
            IPackageInstallObserver observer, int flags, String installerPackageName) {
        PackageInfo info = null;
        try {
            // The host keeps what it read of an archive by its path, and the app copies every APK
            // to the same temp path: each is read under a path of its own.
            File copy = File.createTempFile("install", ".apk");
            Files.copy(Paths.get(packageUri.getPath()), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info = packageManager.getPackageArchiveInfo(copy.getPath(), 0);
            copy.delete();
        } catch (IOException e) {
            // An APK that can't be read is not a valid APK.
        }
        if (info == null) {
            observer.packageInstalled(null, PackageManager.INSTALL_FAILED_INVALID_APK);
        } else {
            observer.packageInstalled(info.packageName, PackageManager.INSTALL_SUCCEEDED);
        }
    }
}
