/*
 * Static path helpers: an APK suffix check and an sd-card prefix check, both case-insensitive,
 * plus file-name extraction.
 */
package com.gardenor.externalpackageinstaller;

import device.Environment;

public class PackageUtils {
	public static final boolean isApk(String path) {
		return path != null && path.toLowerCase().endsWith(".apk".toLowerCase());
	}
	
	public static boolean isOnSdcard(String path) {
    	String sdPath = Environment.getSdcardStorageDirectory().getPath();
        return (path != null && path.toLowerCase().startsWith(sdPath.toLowerCase()));
    }
	
	public static String getFileName(String path) {
    	if (path == null) {
            return null;
        } else {
            // With no slash, lastIndexOf gives -1 and the whole path is returned; "/a/b.apk"
            // yields "b.apk".
            int index = path.lastIndexOf('/');
            return path.substring(index + 1, path.length());
        }
    }
}
