/*
 * Declares the install callback; this Stub lacks the generated asInterface and onTransact.
 */
package android.content.pm;

import android.os.Binder;

/**
 * Stand-in for the old platform's AIDL interface, which the host lacks: only the callback that
 * the installer calls, and its Stub.
 */
public interface IPackageInstallObserver {
    void packageInstalled(String packageName, int returnCode);

    abstract class Stub extends Binder implements IPackageInstallObserver {
    }
}
