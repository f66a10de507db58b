/*
 * Pairs a package file path with an int status, which InstallHandler overwrites with an install
 * return code. It writes the path and then the status to a parcel, so a reader must read them in
 * that order; CREATOR is the Parcelable hook that rebuilds items.
 */
package com.gardenor.externalpackageinstaller;

import android.os.Parcel;
import android.os.Parcelable;

public class InstallItem implements Parcelable {
	private String path;
    private int status;
    
    public InstallItem(String path, int status) {
    	this.path = path;
        this.status = status;
    }
    
    @Override
    public int describeContents() {
		return 0;
	}
    
    public int getStatus() {
        return status;
    }
    
    public String getPath() {
        return path;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(path);
        dest.writeInt(status);
    }
    
    public static final Parcelable.Creator CREATOR = new EntryCreator();
}
