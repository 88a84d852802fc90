/*
 * Stand-in for the licence library's error code type, passed to LicenseCheckerCallback.b.
 */
package com.android.vending.licensing;

public enum j {
}
