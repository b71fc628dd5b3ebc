package com.lanrevo.vorsorgemedizin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on a background thread. With a message, a progress dialog shows it while the
 * work runs; the dialog is dismissed on the UI thread afterwards. The Runnable must post any UI
 * work itself.
 */
class BackgroundRunTask {

    private final Activity activity;
    private final String message;
    private final Runnable runnable;

    BackgroundRunTask(Activity activity, Runnable runnable) {
        this(activity, null, runnable);
    }

    BackgroundRunTask(Activity activity, String message, Runnable runnable) {
        this.activity = activity;
        this.message = message;
        this.runnable = runnable;
    }

    /** Call on the UI thread. */
    void execute() {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        final ProgressDialog dialog = message == null ? null
                : ProgressDialog.show(activity, null, message, true, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    if (dialog != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing() && !activity.isFinishing())
                                    dialog.dismiss();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
