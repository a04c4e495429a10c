// Stand-in for an obfuscated outside name: an alert dialog with a small builder that hands on to
// android.app.AlertDialog. Only the members the app calls are here.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The dialog's builder. Its field a holds the parameters, read when the dialog is made. */
    public static class a {
        public final P a;

        public a(Context context) {
            a = new P(context);
        }

        /** Sets the message. */
        public a b(String message) {
            a.h = message;
            return this;
        }

        /** Sets the positive button, which reads OK. */
        public a a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.k = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog without showing it. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.h);
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.i != null) {
                dialog.setButton(BUTTON_POSITIVE, a.i, a.k);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }

    /** Dialog parameters: a context, f title, h message, i/k positive and l/n negative button. */
    public static class P {
        public final Context a;
        public CharSequence f;
        public CharSequence h;
        public CharSequence i;
        public DialogInterface.OnClickListener k;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        View view;
        DialogInterface.OnCancelListener cancelListener;

        P(Context context) {
            a = context;
        }
    }
}
