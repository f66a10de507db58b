/*
 * A fixed answer, so every certification check here fails.
 */
package com.gardenor.cwappcert;

/**
 * Stand-in for the maker's device-certification library, which is not available off the device.
 * The check stays in force: no device here is certified, so it always answers false.
 */
public class CWAppCert {
    public static boolean isCertifiedDevice() {
        return false;
    }
}
