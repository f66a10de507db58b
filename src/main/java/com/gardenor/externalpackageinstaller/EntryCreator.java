/*
 * Rebuilds an InstallItem from a parcel by reading the path string first and then the int status,
 * in that order.
 */
package com.gardenor.externalpackageinstaller;

import android.os.Parcel;
import android.os.Parcelable;

final class EntryCreator implements Parcelable.Creator<InstallItem> {
    @Override
    public InstallItem  createFromParcel(Parcel p) {
        return new InstallItem(p.readString(), p.readInt());
    }
    @Override
    public InstallItem[] newArray(int size) {
        return new InstallItem[size];
    }
}
