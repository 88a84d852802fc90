/*
 * Stand-in for the licence library's obfuscator of stored licence data; the refusing checker
 * stores nothing.
 */
package com.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
