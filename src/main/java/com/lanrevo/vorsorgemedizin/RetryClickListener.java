/*
 * Reopens the password dialog with the failed listener's user, context and success callback, so
 * each retry starts a fresh check.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final PasswordCheckListener owner;

    RetryClickListener(PasswordCheckListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.showPasswordDialog(owner.user, owner.context, owner.onSuccess);
    }
}
