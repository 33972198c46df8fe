// Stand-in for the Umeng common SDK's Flutter plugin: its Dart half is absent, so it only keeps
// the context it is given.
package com.umeng.umeng_common_sdk;

import android.content.Context;

public class UmengCommonSdkPlugin {
    static Context context;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
