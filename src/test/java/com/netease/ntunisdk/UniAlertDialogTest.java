/*
 * Checks UniAlertDialog through Robolectric's latest-dialog shadow. It covers the message text,
 * each button calling its own listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and then
 * dismissing, an empty message showing no dialog at all, and a null button text hiding that button
 * together with the separator.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.netease.Examples;
import com.netease.blqx.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UniAlertDialogTest {

    final List<Integer> clicks = new ArrayList<>();
    /**
     * A single listener records every which value, so the final list shows both the button and the
     * order of taps.
     */
    final DialogInterface.OnClickListener listener = (d, which) -> clicks.add(which);

    @Test
    public void eachButtonCallsItsListenerAndDismisses() {
        UniAlertDialog alert = new UniAlertDialog(Examples.activity());
        alert.alert("Install now?", "Install", "Later", listener, listener, true);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Install now?", ((TextView) d.findViewById(R.id.ntunisdk_scanner_alert_message)).getText().toString());
        Examples.tap(R.id.ntunisdk_scanner_alert_btn_positive);
        assertFalse(d.isShowing());
        // A second alert from the same instance builds a new dialog, and the tap goes to that
        // latest one.
        alert.alert("Install now?", "Install", "Later", listener, listener, true);
        Dialog second = ShadowDialog.getLatestDialog();
        Examples.tap(R.id.ntunisdk_scanner_alert_btn_negative);
        assertFalse(second.isShowing());
        // The positive tap must come first, then the negative one, each reported once.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks);
    }

    @Test
    public void anEmptyMessageShowsNothing() {
        new UniAlertDialog(Examples.activity()).alert("", "OK", "Cancel", listener, listener, true);
        // A null latest dialog shows that nothing was even built for an empty message in this
        // test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNullButtonTextHidesTheButtonAndTheSeparator() {
        // The negative text and listener are null, but the positive button must still show.
        new UniAlertDialog(Examples.activity()).alert("Failed.", "Retry", null, listener, null, false);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.ntunisdk_scanner_alert_btn_positive).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ntunisdk_scanner_alert_btn_negative).getVisibility());
        // The separator hides along with the missing button, so no divider is left beside a lone
        // button.
        assertEquals(View.GONE, d.findViewById(R.id.ntunisdk_scanner_alert_sep).getVisibility());
    }
}
