/*
 * Shows a modal password dialog in one of three modes and runs a callback once the input passes.
 * REQUEST shows only the current-password field, SET only the new and confirm fields, and CHANGE
 * all three. On submit, trimmed input must match the stored password when that field is shown, and
 * the two new entries must match each other; SET and CHANGE then store the new password through
 * DataManager before the dialog closes and the callback runs. Setup and submit errors are logged,
 * not thrown.
 */
package com.galneno.topboxlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PassDialog {
    public enum MODE { SET, CHANGE, REQUEST }
    public static final String TAG = "PassDialog";

    public PassDialog(final Activity activity, final MODE mode, final Runnable run_on_ok) {
        try {
            final Dialog dialog_this = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.pass_dialog, null, false);

            final View view_dialog_box = view.findViewById(R.id.dialog_box);
            TextView view_dialog_title = view.findViewById(R.id.dialog_pass_title);
            final EditText view_dialog_pass = view.findViewById(R.id.dialog_pass_pass);
            final EditText view_dialog_new = view.findViewById(R.id.dialog_pass_new);
            final EditText view_dialog_confirm = view.findViewById(R.id.dialog_pass_confirm);
            View view_dialog_submit = view.findViewById(R.id.dialog_pass_submit);
            View view_dialog_cancel = view.findViewById(R.id.dialog_pass_cancel);

            view_dialog_title.setText(mode == MODE.REQUEST ? R.string.dialog_pass_title_request : (mode == MODE.SET ? R.string.dialog_pass_title_set : R.string.dialog_pass_title_change));
            view_dialog_pass.setVisibility(mode == MODE.REQUEST || mode == MODE.CHANGE ? View.VISIBLE : View.GONE);
            view_dialog_new.setVisibility(mode == MODE.SET || mode == MODE.CHANGE ? View.VISIBLE : View.GONE);
            // The confirm field follows the new-password field, so the submit checks can key off
            // visibility alone.
            view_dialog_confirm.setVisibility(view_dialog_new.getVisibility());

            // The password is read once when the dialog is built; a change made while it is open
            // is not seen by the check.
            final String saved_pass = DataManager.settings_pass;

            view_dialog_submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        String password = view_dialog_pass.getText().toString().trim();
                        String password_new = view_dialog_new.getText().toString().trim();
                        String password_confirm = view_dialog_confirm.getText().toString().trim();

                        // When no password has been stored, saved_pass is null and no entry
                        // matches it.
                        if (view_dialog_pass.getVisibility() == View.VISIBLE && !password.equals(saved_pass)) {
                            Toast.makeText(activity, R.string.dialog_pass_wrong, Toast.LENGTH_SHORT).show();
                            view_dialog_pass.requestFocus();
                        } else if (view_dialog_new.getVisibility() == View.VISIBLE && !password_new.equals(password_confirm)) {
                            Toast.makeText(activity, R.string.dialog_pass_confirm_error, Toast.LENGTH_SHORT).show();
                            view_dialog_new.requestFocus();
                        } else {
                            // REQUEST only verifies the entry and never writes the password.
                            if (mode != MODE.REQUEST) {
                                DataManager.settings_pass = password_new;
                                DataManager.SaveSettings();
                            }

                            dialog_this.dismiss();

                            if (run_on_ok != null) run_on_ok.run();
                        }
                    }
                    catch (Exception exc) {
                        Log.e(TAG, exc.getMessage());
                    }
                }
            });

            view_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog_this.dismiss();
                }
            });

            dialog_this.setContentView(view);
            // Not cancelable, so back does not close it; only submit or cancel does.
            dialog_this.setCancelable(false);
            dialog_this.show();

            // The box width is fixed at 200 dp once the dialog is shown.
            view_dialog_box.getLayoutParams().width = ConvertDipToPixels(200);
            view_dialog_box.requestLayout();
        }
        catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
    }

    /**
     * Same dp-to-pixel conversion as in ConfirmDialog: tried twice, then the raw value is returned
     * as pixels if both attempts throw.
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
