/*
 * Handles the OK button of the password dialog opened by AppUtils.showPasswordDialog. The typed
 * text is compared with the user's stored password. On a match, onSuccess runs. Otherwise an error
 * dialog appears, with the password hint if the user has one. Retry hands this listener to
 * RetryClickListener, which opens a new password dialog. Cancel clears the current user.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

final class PasswordCheckListener implements DialogInterface.OnClickListener {
    /**
     * The fields stay package-visible so that RetryClickListener can rebuild the dialog from them.
     */
    final EditText text;
    final User user;
    final Runnable onSuccess;
    final Context context;

    PasswordCheckListener(EditText text, User user, Runnable onSuccess, Context context) {
        this.text = text;
        this.user = user;
        this.onSuccess = onSuccess;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both sides are lowercased, but only the stored password is trimmed. For example, a
        // stored "Secret " matches a typed "secret", while a typed "secret " fails.
        String enteredPassword = text.getText().toString().toLowerCase();
        String userPassword = user.getPassword().toLowerCase().trim();

        if (enteredPassword.equals(userPassword)) {
            onSuccess.run();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(AppUtils.getString(R.string.error));
            String message = AppUtils.getString(R.string.msg_incorrect_password);
            // The hint line is added only when the hint is non-empty.
            if (user.getPasswordHint().length() > 0) {
                message = message + "\n\n" + AppUtils.getString(R.string.entity_name_value).replace(
                        "#name#", AppUtils.getString(R.string.password_hint)).replace("#value#", user.getPasswordHint());
            }

            dialogBuilder.setMessage(message);

            dialogBuilder.setPositiveButton(
                    AppUtils.getString(R.string.retry),
                    new RetryClickListener(this));

            dialogBuilder.setNegativeButton(AppUtils.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling after a wrong password clears the current user, as Cancel
                            // in the password dialog does.
                            User.setCurrentUser(null);
                        }
                    }
            );

            dialogBuilder.create().show();
        }
    }
}
