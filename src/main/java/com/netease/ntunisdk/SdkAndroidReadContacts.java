/*
 * Reads the device's phone contacts on request and reports them back to the game as JSON through
 * extendFuncCall. A call to extendFunc with methodId "readContacts" first checks the READ_CONTACTS
 * permission and asks for it when needed. It then posts a message to a worker-thread handler,
 * which queries the phone table, groups numbers by contact and hands the JSON to
 * readContactsResult. A denied permission still produces a reply, only without contacts, and shows
 * a hint. init must run first, since it creates both handlers the rest of the flow uses.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAndroidReadContacts extends SdkBase {


    private static final String CHANNEL = "read_contacts";
    private static final String SDK_VER = "1.0";
    private static final String TAG = "SdkAndroidReadContacts";

    private static final String[] needPermissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Message code that starts a contacts read; WorkerHandler acts only on this value.
     */
    private static final int CODE_EXTEND_FUNC = 0;

    /**
     * Request code derived from the tag's hash, so it is the same on every run;
     * sdkOnRequestPermissionsResult ignores results that carry any other code.
     */
    private static final int CODE_REQ_PERMISSION_AT_EXTEND = Math.abs(TAG.hashCode()) % 65535;

    /**
     * Main-thread handler, passed to the permission helper; created in init.
     */
    private Handler mMainHandler;
    /**
     * Handler on the shared worker thread, so the content provider query does not run on the UI
     * thread.
     */
    private Handler mWorkerHandler;
    private static final String METHOD_READ = "readContacts";

    public SdkAndroidReadContacts(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        // extendFunc and the permission callback rely on these handlers, so init has to run before
        // any read request.
        mWorkerHandler = new WorkerHandler(HandlerThreadUtil.getWorkerThread().getLooper(), this);
        mMainHandler = new Handler(Looper.getMainLooper());
        if (null != listener) {
            listener.finishInit(0);
        }
    }

    @Override
    public void login() {
        return;
    }

    @Override
    public String getLoginSession() {
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public void checkOrder(OrderInfo info) {
        //not used
    }

    @Override
    public void logout() {
        //not used
    }

    @Override
    public void openManager() {
        return;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo() {
        return;
    }

    @Override
    public void setFloatBtnVisible(boolean isVisible) {
        return;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion() + "(4)";
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UniSdkUtils.i(TAG, "sdkOnRequestPermissionsResult");
        // The permissions are checked again instead of reading grantResults, so the read starts
        // only if every entry in needPermissions is now granted.
        if (CODE_REQ_PERMISSION_AT_EXTEND == requestCode) {
            boolean isPermissionGranted = verifyPermissions(needPermissions);
            if (isPermissionGranted) {
                readContactsAsync();
            } else {
                doWhenPermissionDenied(permissions);
            }
            return;
        }
    }

    /**
     * Sends a reply without a contacts key so the caller always hears back, then shows a failure
     * hint through the main handler.
     */
    private void doWhenPermissionDenied(String[] permissions) {
        readContactsResult(null);
        RcPermissionUtil.showFailureHint((Activity) myCtx, mMainHandler, getChannel(), permissions);
    }

    @Override
    public void extendFunc(String params) {
        UniSdkUtils.i(TAG, "extendFunc: " + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String methodId = jsonObject.optString("methodId");
            // The comparison ignores case, so {"methodId":"ReadContacts"} is accepted; a missing
            // or different methodId returns without any reply.
            if (TextUtils.isEmpty(methodId) || !METHOD_READ.equalsIgnoreCase(methodId)) {
                UniSdkUtils.i(TAG, "invalid methodId");
                return;
            }
            // Below API 23 permissions are granted at install time, so the read starts directly.
            if (Build.VERSION.SDK_INT >= 23) {
                boolean isPermissionGranted = verifyPermissions(needPermissions);
                if (!isPermissionGranted) {
                    // The read then resumes in sdkOnRequestPermissionsResult or ends in
                    // doWhenPermissionDenied.
                    checkPermission(CODE_REQ_PERMISSION_AT_EXTEND);
                    return;
                }
            }
            readContactsAsync();
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
    }

    /**
     * Returns false at the first permission that is not granted or for which the system suggests
     * showing a rationale; an empty array gives true.
     */
    private boolean verifyPermissions(String[] permissions) {
        UniSdkUtils.i(TAG, "verifyPermissions: " + Arrays.toString(permissions));
        for (String permission : permissions) {
            int ret = ContextCompat.checkSelfPermission(myCtx, permission);
            if (ret != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, permission)
                    ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Acts only on API 23 and above; the deny callback makes a refusal reported by the helper also
     * end in a reply without contacts.
     */
    private void checkPermission(int code) {
        UniSdkUtils.i(TAG, "checkPermissions");
        if (Build.VERSION.SDK_INT >= 23) {
            RcPermissionUtil.toReqPermission((Activity) myCtx, mMainHandler, code
                    , needPermissions, new RcPermissionUtil.OnDenyCallback() {
                        @Override
                        public void onDeny() {
                            doWhenPermissionDenied(needPermissions);
                        }
                    });
        }
    }

    /**
     * Only queues the work; readContacts runs later on the worker thread through WorkerHandler.
     */
    private void readContactsAsync() {
        mWorkerHandler.sendEmptyMessage(CODE_EXTEND_FUNC);
    }

    /**
     * Runs on the worker thread. The phone table has one row per number, so a contact with two
     * numbers yields two rows, and each row with a name becomes a ContactsInfo. On any exception
     * json stays empty and the reply carries no contacts.
     */
    private void readContacts() {
        String json = "";
        Cursor cursor = null;
        try {
            final String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    "sort_key",
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE};
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            ContentResolver resolver = myCtx.getContentResolver();
            cursor = resolver.query(uri, projection, null, null, "sort_key");
            List<ContactsInfo> infoList = new LinkedList<>();
            // get all contacts
            while (cursor != null && cursor.moveToNext()) {
                //get user name
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                //get user phone
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                //get user id
                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                //get sort key
                String sortKeyStr = cursor.getString(1);
                // The sort_key value comes from cursor.getString(1), because sort_key is second in
                // the projection.
                String sortKey = getSortKey(sortKeyStr);
                //add to contacts list
                ContactsInfo contactsInfo = new ContactsInfo(name, number, sortKey, id);
                if (name != null) {
                    infoList.add(contactsInfo);
                }
            }
            json = getConvertedJson(infoList);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, e.getMessage());
        } finally {
            // Closed on every path, also when a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Called after the finally block so a reply is sent on success and on failure alike.
        readContactsResult(json);
    }

    /**
     * Builds {"contacts":{...},"methodId":"readContacts"}. A null or empty json, from a denied
     * permission or a failed query, leaves out the contacts key, while an empty phone table gives
     * "contacts":{}. Any exception is printed and nothing is sent.
     */
    private void readContactsResult(String json) {
        try {
            JSONObject result = new JSONObject();
            boolean hasValue = !TextUtils.isEmpty(json);
            if (hasValue) {
                JSONObject contact = new JSONObject(json);
                result.put("contacts", contact);
            }
            result.put("methodId", METHOD_READ);
            extendFuncCall(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first character in upper case and keeps it only if it is A–Z. For example "zhang"
     * gives "Z", and "123", an empty or a missing key give "#".
     */
    private static String getSortKey(String sortKeyString) {
        if (TextUtils.isEmpty(sortKeyString))
            return "#";
        String key = sortKeyString.substring(0, 1).toUpperCase();
        if (key.matches("[A-Z]")) {
            return key;
        } else {
            return "#";
        }
    }

    /**
     * Groups numbers by contact id and keys the result by display name, with the last name seen
     * for an id winning. Names shared by several ids get a suffix counting earlier uses. For
     * example, id 5 ("Ann", numbers "12" and "34") and id 9 ("Ann", number "56") give
     * {"Ann":["12","34"],"Ann[1]":["56"]}. A null list gives "{}".
     */
    private static String getConvertedJson(List<ContactsInfo> contactsInfoList) throws JSONException {
        JSONObject contactsJson = new JSONObject();
        SparseArray<JSONArray> arrayMap = new SparseArray<>();
        SparseArray<String> nameMap = new SparseArray<>();
        HashMap<String, Integer> countMap = new HashMap<>();

        if (contactsInfoList == null)
            return contactsJson.toString();

        Iterator<ContactsInfo> iterator = contactsInfoList.iterator();
        //group numbers by contact id
        while (iterator.hasNext()) {
            ContactsInfo info = iterator.next();
            nameMap.put(info.id, info.name);
            JSONArray arr = arrayMap.get(info.id);
            if (arr != null)
                arr.put(info.number);
            else {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(info.number);
                arrayMap.put(info.id, jsonArray);
            }
        }

        // SparseArray iterates keys in ascending order, which decides which of the duplicate names
        // keeps the bare key.
        for (int i = 0; i < arrayMap.size(); i++) {
            int key = arrayMap.keyAt(i);
            JSONArray arr = arrayMap.valueAt(i);
            String nameKey = nameMap.get(key);
            //add count
            String contactName = nameKey;
            Integer count = countMap.get(contactName);
            if (count == null) {
                count = 0;
            }
            if (count != 0) {
                contactName = nameKey + "[" + count + "]";
            }
            count++;
            contactsJson.put(contactName, arr);
            // The count is stored under the unsuffixed name so the next duplicate gets the next
            // index.
            countMap.put(nameKey, count);
        }
        return contactsJson.toString();
    }

    /**
     * One phone-table row: contact id, display name, one number and its sort letter.
     */
    final private static class ContactsInfo {
        private String name;
        private String number;
        private String sortKey;
        private int id;

        ContactsInfo(String name, String number, String sortKey, int id) {
            setName(name);
            setNumber(number);
            setSortKey(sortKey);
            setId(id);
        }

        void setName(String name) {
            this.name = name;
        }

        void setNumber(String number) {
            // Strips spaces, so "138 0013 8000" is stored as "13800138000".
            this.number = number.replace(" ", "");
        }

        void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        void setId(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "ContactsInfo{" +
                    "name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    ", sortKey='" + sortKey + '\'' +
                    ", id=" + id +
                    '}';
        }
    }

    /**
     * Static, and holding only a weak reference, so queued messages do not keep the SDK instance
     * alive; if the instance has been collected, the message is logged and dropped.
     */
    static class WorkerHandler extends Handler {
        private WeakReference<SdkAndroidReadContacts> mRef;

        WorkerHandler(Looper looper, SdkAndroidReadContacts inst) {
            super(looper);
            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkAndroidReadContacts inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }
            switch (msg.what) {
                case CODE_EXTEND_FUNC: {
                    inst.readContacts();
                    break;
                }
            }
        }
    }
}
