package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its obfuscated name: the framework AlertDialog,
 * with {@link a} as its Builder.
 */
public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** The Builder: a(int) title, b(CharSequence) message, a(View) view, a/b(OnClickListener) buttons. */
	public static class a {
		private final Context context;
		private int title;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			this.context = context;
		}

		public a a(int titleId) {
			title = titleId;
			return this;
		}

		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public c a() {
			c dialog = new c(context);
			if (title != 0) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positive != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			}
			if (negative != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
