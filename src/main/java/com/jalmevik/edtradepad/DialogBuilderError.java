/*
 * Shows an alert with a caller-supplied title and message and a single OK button, which can
 * optionally pop the current fragment. The stored context builds the dialog and supplies the
 * button label. When leaveFrag is true, the context is also cast to FragmentActivity to reach its
 * fragment manager.
 */
package com.jalmevik.edtradepad;

import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class DialogBuilderError {

    private final Context context;

    public DialogBuilderError(Context context) {
        this.context = context;
    }

    public void doDialogBuilderError(String title, String message, boolean leaveFrag) {

        final AlertDialog.Builder dlgAlertError = new AlertDialog.Builder(context);

        dlgAlertError.setTitle(title);
        dlgAlertError.setMessage(message);
        dlgAlertError.setPositiveButton(context.getString(R.string.ok),
                (dialogOKVersion, which) -> {
                    // Pops only while more than one back-stack entry exists, so the last entry is
                    // never removed. A context that is not a FragmentActivity makes the cast
                    // throw, and that exception is caught and only printed.
                    if (leaveFrag) {
                        try {
                            // Leave fragment on error
                            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                            if (fragmentManager.getBackStackEntryCount() > 1) {
                                fragmentManager.popBackStack();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        dlgAlertError.show();
    }
}
