/*
 * Stand-in for the licence library's callback under its short name, the one LicenseCallback
 * implements: the same type as LicenseCheckerCallback.
 */
package com.android.vending.licensing;

public interface k extends LicenseCheckerCallback {
}
