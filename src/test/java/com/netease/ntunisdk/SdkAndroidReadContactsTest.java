/*
 * Drives the contacts plugin through extendFunc JSON calls, with rows from ContactsProviderStub
 * and Robolectric permission grants and denials. A granted permission yields a reply with a
 * name-to-numbers map. A denial goes through a permission request whose result the test feeds back
 * by hand; it then gets a reply without contacts and a refusal hint. A rationale shows the
 * explanatory dialog first, and pressing Cancel counts as a denial. An unknown methodId gets no
 * reply at all.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.netease.ContactsProviderStub;
import com.netease.Examples;
import com.netease.blqx.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkAndroidReadContactsTest {

    /**
     * A CopyOnWriteArrayList lets replies be appended from another thread while reply() polls the
     * list.
     */
    final List<String> replies = new CopyOnWriteArrayList<>();
    Activity game;
    SdkAndroidReadContacts plugin;

    @Before
    public void setUp() {
        // Fills the stub rows before the plugin is built for this test.
        ContactsProviderStub.fill();
        game = Examples.activity();
        plugin = Examples.contactsPlugin(game, replies);
    }

    void permission(boolean granted) {
        // Sets the permission on the application's shadow, which the plugin's permission check
        // reads.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
    }

    String reply() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about 2 s, then demands exactly one reply, so a late
        // second reply also fails.
        for (int i = 0; i < 200 && replies.isEmpty(); i++) Examples.idle(10);
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    String hint() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the message text of the most recent dialog through the alert layout's message
        // view.
        return ((TextView) d.findViewById(R.id.ntunisdk_scanner_alert_message)).getText().toString();
    }

    @Test
    public void readsTheContactsWithThePermission() throws Exception {
        permission(true);
        plugin.extendFunc("{\"methodId\":\"readContacts\"}");
        JSONObject r = new JSONObject(reply());
        assertEquals("readContacts", r.getString("methodId"));
        JSONObject contacts = r.getJSONObject("contacts");
        // Four contacts come back. A repeated display name gets the key "Li[1]" instead of being
        // merged into "Li". A contact keeps several numbers in row order, and a name starting with
        // a digit stays as it is.
        assertEquals(4, contacts.length());
        assertEquals("[\"13800000000\"]", contacts.getJSONArray("Li").toString());
        assertEquals("[\"13911112222\",\"+33612345678\"]", contacts.getJSONArray("Li[1]").toString());
        assertEquals("[\"5550100\"]", contacts.getJSONArray("8 Ball").toString());
    }

    @Test
    public void deniedRepliesWithoutContactsAndShowsTheHint() throws Exception {
        permission(false);
        // The methodId is matched without regard to case; the reply still uses "readContacts".
        plugin.extendFunc("{\"methodId\":\"READCONTACTS\"}");
        Examples.idle(50);
        // Robolectric records the request but never answers it, so the test passes a denial to
        // sdkOnRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertNotNull(asked);
        plugin.sdkOnRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reply carries only the methodId, with no contacts key.
        assertEquals("{\"methodId\":\"readContacts\"}", reply());
        Examples.idle(50);
        // The hint follows showFailureHint's format with the channel "read_contacts".
        assertTrue(hint(), hint().startsWith("Permission refused (read_contacts)"));
    }

    @Test
    public void aRationaleExplainsFirstAndCancelDenies() throws Exception {
        permission(false);
        // Forces RcPermissionUtil down the rationale path for this permission.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        try {
            plugin.extendFunc("{\"methodId\":\"readContacts\"}");
            Examples.idle(50);
            // No system request is made while the explanatory dialog waits for the player.
            assertEquals(null, shadowOf(game).getLastRequestedPermission());
            assertTrue(hint().startsWith("The game needs this permission"));
            // Cancel runs onDeny, which gives the same contact-free reply as a denial.
            Examples.tap(R.id.ntunisdk_scanner_alert_btn_negative);
            assertEquals("{\"methodId\":\"readContacts\"}", reply());
        } finally {
            // Cleared in finally so a failed assertion still resets the rationale flag.
            shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        }
    }

    @Test
    public void anotherMethodIdGetsNoReply() throws Exception {
        permission(true);
        plugin.extendFunc("{\"methodId\":\"readSms\"}");
        // Waits 200 ms and expects nothing. This only shows that no reply arrived within that
        // window.
        Examples.idle(200);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void rowsWithoutASortKeyOrANameDoNotStopTheRead() throws Exception {
        // One added row has an empty string and the other has nulls in the second and third
        // columns. The count rises from 4 to 5 only: the empty-string row is kept under "Nobody",
        // the null row adds nothing, and reading continues.
        ContactsProviderStub.ROWS.add(new Object[]{11, "Nobody", "", "000", 2});
        ContactsProviderStub.ROWS.add(new Object[]{12, null, null, "111", 2});
        permission(true);
        plugin.extendFunc("{\"methodId\":\"readContacts\"}");
        JSONObject contacts = new JSONObject(reply()).getJSONObject("contacts");
        assertEquals(5, contacts.length());
        assertEquals("[\"000\"]", contacts.getJSONArray("Nobody").toString());
    }
}
