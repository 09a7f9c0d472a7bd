/*
 * Stand-in for the game SDK's plug-in base class (com.netease.ntunisdk.base.SdkBase), which is
 * not part of this project. It holds only what the plug-ins call: the context, the feature
 * flags, the methods that a plug-in overrides, and extendFuncCall, which hands the plug-in's
 * JSON answer to the listener that the game sets.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class SdkBase {

    /** The game's listener for the answers of extendFunc. */
    public interface ExtendFuncListener {
        void onExtendFuncCall(String json);
    }

    protected Context myCtx;
    private final Map<String, Boolean> features = new HashMap<>();
    private ExtendFuncListener extendFuncListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public void setFeature(String name, boolean value) {
        features.put(name, value);
    }

    public void setExtendFuncListener(ExtendFuncListener listener) {
        extendFuncListener = listener;
    }

    /** Hands a plug-in's answer to the game. */
    public void extendFuncCall(String json) {
        UniSdkUtils.i("SdkBase", "extendFuncCall: " + json);
        if (extendFuncListener != null) extendFuncListener.onExtendFuncCall(json);
    }

    public abstract void init(OnFinishInitListener listener);
    public abstract void login();
    public abstract String getLoginSession();
    public abstract String getLoginUid();
    public abstract void checkOrder(OrderInfo info);
    public abstract void logout();
    public abstract void openManager();
    public abstract String getChannel();
    public abstract void upLoadUserInfo();
    public abstract void setFloatBtnVisible(boolean isVisible);
    public abstract String getSDKVersion();
    protected abstract String getUniSDKVersion();
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void extendFunc(String params) {}
}
