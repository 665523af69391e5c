/*
 * Builds an AlertDialog from optional title, message, button labels and checkbox text, and routes
 * every button, cancel, dismiss and checkbox callback to one AlertListener. Subclasses override
 * the empty onOk, onCancel and onDismiss hooks, and can read isChecked for the checkbox state.
 */
package android.ext.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;

public final class AlertUtils {
	public static AlertDialog createDialog(Context context, CharSequence title, CharSequence msg, CharSequence ok, CharSequence cancel, AlertListener listener) {
		return createDialog(context, title, msg, ok, cancel, null, false, listener);
	}

	/**
	 * Any null text argument leaves that part out of the dialog. The dialog is created but not
	 * shown.
	 */
	public static AlertDialog createDialog(Context context, CharSequence title, CharSequence msg, CharSequence ok, CharSequence cancel, CharSequence check, boolean checked, AlertListener listener) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();

		if (title != null)
			dlg.setTitle(title);

		if (msg != null)
			dlg.setMessage(check != null ? msg + "\n" : msg);

		if (ok != null)
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, ok, listener);

		if (cancel != null)
			dlg.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, listener);

		if (check != null) {
			final CheckedTextView view = (CheckedTextView) DialogAdapter.inflate(context, android.R.layout.select_dialog_multichoice);

			// Shrinks the row text to 90 percent, so 20px becomes 18px; the int cast drops any
			// fraction.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (view.getTextSize() * 0.9f));
			view.setText(check);
			view.setChecked(checked);

			// A listener is made even when the caller passed none, so the row still has a click
			// handler that toggles it.
			if (listener == null)
				listener = new AlertListener();

			listener.checked = checked;
			view.setOnClickListener(listener);

			dlg.setView(view);
		}

		// onDismiss also fires after a button press or a cancel, because the dialog dismisses
		// itself afterwards.
		if (listener != null) {
			dlg.setOnCancelListener(listener);
			dlg.setOnDismissListener(listener);
		}

		return dlg;
	}

	public static class AlertListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {
		private boolean checked = false;

		public boolean isChecked() {
			return checked;
		}

		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Buttons other than positive and negative reach no hook.
			case AlertDialog.BUTTON_NEGATIVE:
				onCancel();
				break;

			case AlertDialog.BUTTON_POSITIVE:
				onOk();
				break;
			}
		}

		public final void onClick(View view) {
			final CheckedTextView check = (CheckedTextView) view;

			// The row does not toggle itself on click, so it is toggled here and its new state is
			// copied into checked.
			check.toggle();
			checked = check.isChecked();
		}

		public final void onCancel(DialogInterface dialog) {
			onCancel();
		}

		public final void onDismiss(DialogInterface dialog) {
			onDismiss();
		}

		protected void onOk() {
		}

		protected void onCancel() {
		}

		protected void onDismiss() {
		}
	}
}
