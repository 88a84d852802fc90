/*
 * Stand-in for the licence library's callback type: a() not allowed, b(j) error, c() allowed.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    void a();

    void b(j errorCode);

    void c();
}
