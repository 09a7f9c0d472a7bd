/*
 * Short examples of the three com.netease parts, run under Robolectric, which stands in for
 * Android. Each does its caller's or host's part and no more:
 *   dialog   - an activity shows UniAlertDialog and the player taps its buttons;
 *   contacts - the game's SDK drives SdkAndroidReadContacts against a stand-in contacts provider;
 *   report   - a download leaves its figures and ReportInfo reports them.
 * Run: java ... com.netease.Examples dialog|contacts|report
 */
package com.netease;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.netease.blqx.Client;
import com.netease.blqx.R;
import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.reporter.ReportInfo;
import com.netease.ntunisdk.SdkAndroidReadContacts;
import com.netease.ntunisdk.UniAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs one of three examples, chosen by name, under Robolectric: main puts the name in a system
 * property, JUnit runs the single test, and run sends control to dialog, contacts or report, which
 * share the activity, idle and tap helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {

    public static void main(String[] args) {
        // JUnitCore.runClasses passes no arguments to the test, so the example name travels in a
        // system property; a missing or unknown name only prints the usage line.
        System.setProperty("example", args.length > 0 ? args[0] : "");
        Result r = JUnitCore.runClasses(Examples.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        switch (System.getProperty("example", "")) {
            case "dialog": dialog(); break;
            case "contacts": contacts(); break;
            case "report": report(); break;
            default: System.out.println("usage: Examples dialog|contacts|report");
        }
    }

    /** The game's activity. */
    public static Activity activity() {
        return Robolectric.buildActivity(Client.class).setup().get();
    }

    /** Runs the main thread until nothing is left, then for ms more milliseconds. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // At least one pass runs even when ms is 0; the 10 ms sleeps give work posted from other
        // threads time to reach the main looper before the next idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The player taps a view of the dialog that shows last. */
    public static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String describe(Dialog d) {
        return "message \"" + ((TextView) d.findViewById(R.id.ntunisdk_scanner_alert_message)).getText() + "\""
            + ", positive " + button(d, R.id.ntunisdk_scanner_alert_btn_positive)
            + ", negative " + button(d, R.id.ntunisdk_scanner_alert_btn_negative)
            + ", separator " + (d.findViewById(R.id.ntunisdk_scanner_alert_sep).getVisibility() == View.VISIBLE ? "shown" : "hidden")
            + ", showing " + d.isShowing();
    }

    static String button(Dialog d, int id) {
        TextView b = d.findViewById(id);
        return b.getVisibility() == View.VISIBLE ? "\"" + b.getText() + "\"" : "hidden";
    }

    static void dialog() throws Exception {
        Activity activity = activity();
        UniAlertDialog alert = new UniAlertDialog(activity);
        alert.alert("An update is ready. Install it now?", "Install", "Later",
            (d, which) -> System.out.println("positive listener, which=" + which),
            (d, which) -> System.out.println("negative listener, which=" + which), true);
        Dialog shown = ShadowDialog.getLatestDialog();
        System.out.println("shown: " + describe(shown));
        tap(R.id.ntunisdk_scanner_alert_btn_positive);
        System.out.println("after tapping Install: showing " + shown.isShowing());

        alert.alert("Download failed.", "Retry", null, null, null, false);
        shown = ShadowDialog.getLatestDialog();
        System.out.println("shown: " + describe(shown));

        alert.alert("", "OK", "Cancel", null, null, true);
        // If the latest dialog is still the one from the previous call, the empty message showed
        // nothing new.
        System.out.println("empty message: " + (ShadowDialog.getLatestDialog() == shown ? "nothing shown" : "a dialog shown"));
    }

    /** The plug-in as the game's SDK sets it up: init, then the listener for extendFuncCall. */
    public static SdkAndroidReadContacts contactsPlugin(Activity game, List<String> replies) {
        Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        SdkAndroidReadContacts plugin = new SdkAndroidReadContacts(game);
        plugin.init(code -> System.out.println("finishInit(" + code + ")"));
        plugin.setExtendFuncListener(json -> {
            System.out.println("extendFuncCall: " + json);
            replies.add(json);
        });
        return plugin;
    }

    static void contacts() throws Exception {
        ContactsProviderStub.fill();
        Activity game = activity();
        List<String> replies = new CopyOnWriteArrayList<>();
        SdkAndroidReadContacts plugin = contactsPlugin(game, replies);

        System.out.println("-- permission granted");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        plugin.extendFunc("{\"methodId\":\"readContacts\"}");
        idle(500);

        System.out.println("-- another methodId");
        plugin.extendFunc("{\"methodId\":\"readSms\"}");
        idle(300);
        System.out.println("replies so far: " + replies.size());

        System.out.println("-- permission not granted");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        plugin.extendFunc("{\"methodId\":\"readContacts\"}");
        idle(100);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        System.out.println("permission requested: " + String.join(",", asked.requestedPermissions) + " (code " + asked.requestCode + ")");
        // The denial is handed back through sdkOnRequestPermissionsResult, using the code and
        // permissions that the plug-in itself requested.
        plugin.sdkOnRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        idle(300);
        System.out.println("hint: " + describe(ShadowDialog.getLatestDialog()));
    }

    /** The figures that a download of 3 files leaves behind. */
    public static void fillReport(boolean mergeMode) throws Exception {
        DownloadInitInfo init = DownloadInitInfo.getInstances();
        init.mTransid = "t-1";
        init.mUdid = "udid-1";
        init.mOsName = "android";
        init.mOsVer = "15";
        init.mMobileType = "robolectric";
        init.mTimeZone = "UTC";
        init.mAreaZone = "Europe/Paris";
        init.mAppChannel = "netease";
        init.mProjectId = "blqx";
        init.mUnisdkVersion = "1.0";
        init.mUnisdkChannelVersion = "1.0(4)";
        // 4 << 20 is 4194304 bytes; mMergeSpace below is 1 << 20, which is 1048576.
        ConfigProxy.getInstances().getmConfigParams().mSplitThreshold = 4 << 20;
        DownloadListenerProxy.mTotalFileCount = 3;

        TaskHandleOp.TaskHandle t = TaskHandleOp.getInstance().getTaskHandle();
        t.mSessionid = "s-1";
        t.mNtesOrbitId = "orbit-1";
        t.mNetworkIsp = "isp";
        t.mThreadnum = 4;
        t.mDownloadId = "d-1";
        t.mType = "patch";
        t.mChannel1 = "gdl";
        t.mStatus = "success";
        t.mMergeMode = mergeMode;
        t.mMergeSpace = 1 << 20;
        t.mMergeMax = 8;
        t.mMergeRate = 0.123456;
        t.mTaskAllSizes = 10485760;
        t.mTaskMergeAllSizes = 10485760;
        t.mTaskCurTimeDownloadSizes = 9437184;
        t.mTaskDownloadFileVerifySizes = 10485760;
        t.mTaskDownloadMergeFileVerifySizes = 8388608;
        t.mTaskFileSuccessCount = 1;
        t.mTaskFileHasSuccessCount = 5;
        t.mTaskFileEnterDownloadProcessCoreCount = 3;
        t.mTaskFileEnterDownloadProcessCoreSuccessCount = 2;
        t.mTaskFileEnterDownloadProcessCoreFailCount = 1;
        t.mTaskFileEnterDownloadProcessCoreVerifySuccessCount = 10;
        t.mTaskFileEnterDownloadProcessCoreVerifyFailCount = 1;
        t.mTaskFileEnterDownloadProcessCoreMergeFileCount = 20;
        t.mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount = 30;
        t.mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount = 2;
        t.mTimeToStartTask = 1000;
        t.mTimeToEndTask = 21000;
        t.mTimeToStartHTTPDNS = 1000;
        t.mTimeToFinishHTTPDNS = 1080;
        t.mTimeToStartParseParams = 900;
        t.mTimeToFinishParseParams = 950;
        // Each map is cleared first because the stubs keep one shared instance, so entries from an
        // earlier fill would otherwise remain.
        t.mChannelDnsIpMap.clear();
        t.mChannelDnsIpMap.put("gph|gph.cdn.example|0", new JSONArray().put("10.0.0.1"));
        t.mChannelDnsIpMap.put("gdl|gdl.cdn.example", new JSONArray().put("10.0.0.2"));
        t.mChannelDnsIpMap.put("update|update.example.org|1", new JSONArray().put("10.0.0.3"));
        t.mChannelDnsIpMap.put("ads|ads.example.org|0", new JSONArray().put("10.0.0.4"));
        t.mChannelDnsCostTimeMap.clear();
        t.mChannelDnsCostTimeMap.put("gph|gph.cdn.example|0", 70L);
        t.mChannelDnsCostTimeMap.put("gdl|gdl.cdn.example", 50L);
        t.mChannelDnsCostTimeMap.put("ads|ads.example.org|0", 999L);
        t.mIsHttpdns = true;
        t.mChannelHttpdnsIpMap.clear();
        t.mChannelHttpdnsIpMap.put("ads|ads.example.org|0", new JSONArray().put("10.0.1.4"));
        t.mChannelDownloadCostTimeMap.clear();
        t.mChannelDownloadCostTimeMap.put("gph|gph.cdn.example|0", 15000L);
        t.mChannelSpeedMap.clear();
        t.mChannelSpeedMap.put("gph|gph.cdn.example|0", new JSONArray().put(400).put(600).put(500));
        t.mRemoveIp = true;
        t.mRemoveIpsMap.clear();
        t.mRemoveIpsMap.put("gdl|gdl.cdn.example", new JSONArray().put("10.0.0.9"));
        t.mTaskFailCodeMap.clear();
        t.mTaskFailCodeMap.put(3, 1L);
        t.mHttpFailMap.clear();
        t.mHttpFailMap.put(404, 2L);
        t.mHttpFailCount = 2;
        t.mTaskFailFileInfoMap.clear();
        t.mTaskFailFileInfoMap.put(3, new JSONArray().put("jeu/a.npk"));
        t.mHttpFailFileNameMap.clear();
        t.mHttpFailFileNameMap.put(404, new JSONArray().put("jeu/b.npk"));
    }

    static void report() throws Exception {
        fillReport(false);
        System.out.println("brief: " + ReportInfo.getInstance().getInfo(true));
        System.out.println("full: " + ReportInfo.getInstance().getInfo(false));
    }
}
