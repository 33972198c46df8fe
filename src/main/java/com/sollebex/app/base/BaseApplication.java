package com.sollebex.app.base;

import android.app.Application;
import android.util.Log;

import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.MyObjectBox;
import com.sollebex.app.util.PreferenceUtil;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import io.objectbox.BoxStore;

/**
 * Opens the object store and preferences at start; push starts only after the user agreed to the
 * privacy rules ("ISAGREE").
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    private static BoxStore boxStore;

    public static BoxStore getBoxStore() {
        return boxStore;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boxStore = MyObjectBox.builder().androidContext(this).build();
        DataManager.getInstance().init(this);
        PreferenceUtil.init(this);
        if (PreferenceUtil.getBoolean("ISAGREE", false)) {
            realInitPush();
        }
    }

    /**
     * Registers for push; the device token is saved under "deviceToken" for the upload after
     * login.
     */
    public void realInitPush() {
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.e(TAG, "push register onSuccess: " + deviceToken);
                PreferenceUtil.commitString("deviceToken", deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e(TAG, "push register onFailure: " + s + " " + s1);
            }
        });
    }
}
