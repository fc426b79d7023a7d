/*
 * Shows a full-screen translucent yes/no dialog over the given activity, with its title and
 * message taken from string resources. Confirming dismisses it and then runs the optional
 * callback; the other button only dismisses it. The dialog is not cancelable, so back presses
 * leave it open, and setup errors are logged rather than thrown.
 */
package com.galneno.topboxlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ConfirmDialog {
    public static final String TAG = "PassDialog";

    public ConfirmDialog(final Activity activity, int id_title, int id_message, final Runnable run_on_ok) {
        try {
            final Dialog dialog_this = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.confirm_dialog, null, false);

            final View view_dialog_box = view.findViewById(R.id.dialog_box);
            TextView view_dialog_title = view.findViewById(R.id.dialog_title);
            TextView view_dialog_message = view.findViewById(R.id.dialog_message);
            View button_positive = view.findViewById(R.id.dialog_positive);
            View button_negative = view.findViewById(R.id.dialog_negative);

            view_dialog_title.setText(id_title);
            view_dialog_message.setText(id_message);

            button_positive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog_this.dismiss();

                    // A null callback is allowed; confirming then only closes the dialog.
                    if (run_on_ok != null) run_on_ok.run();
                }
            });

            button_negative.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog_this.dismiss();
                }
            });

            dialog_this.setContentView(view);
            dialog_this.setCancelable(false);
            dialog_this.show();

            // The box width is fixed at 200 dp once the dialog is shown; at a display density of
            // 2.0 that is 400 pixels.
            view_dialog_box.getLayoutParams().width = ConvertDipToPixels(200);
            view_dialog_box.requestLayout();
        }
        catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
    }

    /**
     * Converts dp to pixels with the app context's display metrics, trying twice; if both attempts
     * throw, the value is returned unchanged as pixels, so 200 dp becomes 200 px.
     */
    private static int ConvertDipToPixels(float value) {
        try {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Application.context.getResources().getDisplayMetrics());
        }
        catch (Exception exc) {
            try {
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Application.context.getResources().getDisplayMetrics());
            }
            catch (Exception exc_ind) {
                return (int) value;
            }
        }
    }

}
