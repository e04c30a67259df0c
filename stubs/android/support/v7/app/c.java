package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for a shrunk support-library name that the served 28.0.0 jars don't hold: c.a is an AlertDialog
 * builder that hands on to the served android.support.v7.app.AlertDialog.Builder.
 */
public final class c {
    private c() {
    }

    public static class a {
        private final AlertDialog.Builder builder;

        public a(final Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The message. */
        public a b(final String message) {
            builder.setMessage(message);
            return this;
        }

        /** The title. */
        public a a(final int titleResId) {
            builder.setTitle(titleResId);
            return this;
        }

        /** The content view. */
        public a a(final View view) {
            builder.setView(view);
            return this;
        }

        /** The OK button. */
        public a a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The Cancel button. */
        public a b(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            return builder.create();
        }
    }
}
