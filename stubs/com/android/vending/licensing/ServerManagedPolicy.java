/*
 * Stand-in for the licence library's server-managed policy; the refusing checker needs nothing of it.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
