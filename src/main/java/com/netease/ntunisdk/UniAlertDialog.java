/*
 * Shows a centered dialog built from a custom layout, with a message and up to two buttons, each
 * of which calls its listener and then dismisses the dialog. An empty message shows nothing. A
 * null button text hides that button and the separator.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class UniAlertDialog {
  
  private Activity mContext;
  
  public UniAlertDialog(Activity activity) {
    mContext = activity;
  }
  
  public void alert(
          String message, 
          String positiveText,
          String nagativeText,
          final DialogInterface.OnClickListener ok_listener,
          final DialogInterface.OnClickListener cancel_listener,
          boolean cancelable){

    // A null or empty message returns without creating a dialog.
    if (TextUtils.isEmpty(message)){
      return;
    }

    final AlertDialog dialog = new AlertDialog.Builder(mContext).setCancelable(cancelable).create();

    // show() runs before setContentView so that the window exists and the custom layout replaces
    // the default content. If the activity's window is gone, the BadTokenException is swallowed
    // and no dialog appears.
    try {
      dialog.show();
    } catch (WindowManager.BadTokenException exception) {
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    dialog.setContentView(com.netease.blqx.R.layout.ntunisdk_scanner_dialog);
    // A transparent background lets the layout draw its own shape.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.getWindow().setGravity(Gravity.CENTER);

    // init message...
    TextView view = dialog.findViewById(com.netease.blqx.R.id.ntunisdk_scanner_alert_message);
    view.setText(message);

    View sepView = dialog.findViewById(com.netease.blqx.R.id.ntunisdk_scanner_alert_sep);
    
    TextView btnView = dialog.findViewById(com.netease.blqx.R.id.ntunisdk_scanner_alert_btn_positive);
    
    if (positiveText != null) {
      btnView.setText(positiveText);
      
      btnView.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // The listener runs before dismiss, with BUTTON_POSITIVE as the button argument.
          if (ok_listener != null) {
            ok_listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
          }
          dialog.dismiss();
        }
      });
      btnView.setVisibility(View.VISIBLE);
    } else {
      // The separator goes whenever either button is hidden, since at most one button then
      // remains.
      sepView.setVisibility(View.GONE);
      btnView.setVisibility(View.GONE);
    }
    
    btnView = dialog.findViewById(com.netease.blqx.R.id.ntunisdk_scanner_alert_btn_negative);
    
    if (nagativeText != null){
      btnView.setText(nagativeText);
      final TextView dialogBtn = btnView;
      btnView.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          if (null != cancel_listener) {
            cancel_listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
          }
          dialog.dismiss();
          dialogBtn.setVisibility(View.VISIBLE);
        }
      });
    } else {
      sepView.setVisibility(View.GONE);
      btnView.setVisibility(View.GONE);
    }
  }

}
