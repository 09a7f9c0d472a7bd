/*
 * Asks for runtime permissions, either straight through ActivityCompat or after an explanatory
 * UniAlertDialog when Android reports that a rationale should be shown. Dialogs are posted to the
 * caller's handler, not shown on the calling thread. The system's answer arrives through the
 * activity's permission-result callback with the same request code. Nothing here receives that
 * answer, so callers match the code themselves and call showFailureHint on a denial.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

/**
 * Runtime permission requests of the plug-ins, with the explanation and the failure hint shown
 * through UniAlertDialog.
 */
public class RcPermissionUtil {

    /**
     * Called only when the player cancels the explanatory dialog. A denial on the system screen
     * never reaches this callback.
     */
    public interface OnDenyCallback {
        void onDeny();
    }

    /**
     * Asks for the permissions with the given request code. Where Android wants a rationale
     * shown, the player is told why first: OK asks, cancel calls onDeny.
     */
    public static void toReqPermission(final Activity activity, Handler handler, final int code,
                                       final String[] permissions, final OnDenyCallback callback) {
        // The rationale flag is OR-ed over all the permissions. If one of two permissions wants a
        // rationale, the whole batch goes through the dialog first.
        boolean rationale = false;
        for (String permission : permissions) {
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (!rationale) {
            // With no rationale wanted (a first request, or a permission the user blocked from
            // further prompts), the system request goes out at once on the calling thread.
            ActivityCompat.requestPermissions(activity, permissions, code);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                new UniAlertDialog(activity).alert(
                        "The game needs this permission to go on. Allow it on the next screen.",
                        "OK", "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request reuses the same code and array, so the result looks
                                // the same as a direct request.
                                ActivityCompat.requestPermissions(activity, permissions, code);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback is optional; with null, cancelling only closes the
                                // dialog.
                                if (callback != null) callback.onDeny();
                            }
                        },
                        false);
            }
        });
    }

    /** Tells the player, on the main handler, that the permissions were refused. */
    public static void showFailureHint(final Activity activity, Handler handler, final String channel,
                                       final String[] permissions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The message shows the channel label and Arrays.toString of the permissions, for
                // example "[android.permission.READ_CONTACTS]". The negative text and both
                // listeners are null, so only the OK button shows.
                new UniAlertDialog(activity).alert(
                        "Permission refused (" + channel + "): " + Arrays.toString(permissions)
                                + ". You can allow it in the system settings.",
                        "OK", null, null, null, true);
            }
        });
    }
}
