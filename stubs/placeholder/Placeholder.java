// The stand-ins' shared placeholder: the plain full-screen dialog their interstitials show, closed by a tap.
package placeholder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class Placeholder {
	private Placeholder() {}

	public static TextView text(Context context, String text) {
		final TextView view = new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	public static void show(Context context, View view, DialogInterface.OnDismissListener listener) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}
}
