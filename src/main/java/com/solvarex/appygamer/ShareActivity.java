/*
 * Shows a bottom-sheet grid of apps that can receive a share, for the News in args[0] or, without
 * one, with provider mode 1. args[1] is a position and args[2] a fullscreen flag; missing entries
 * default to null, 0 and false. With no matching app it toasts and finishes at once. m_finish
 * decides whether dismissing the sheet closes the activity: a pick clears it, while a plain
 * dismiss finishes.
 */
package com.solvarex.appygamer;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.cocosw.bottomsheet.BottomSheet;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.social.ShareProvider;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity {
	/**
	 * True until an app is picked from the sheet.
	 */
	private boolean m_finish = true;
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		// Fullscreen
		boolean fullscreen = args.length > 2 ? (Boolean) args[2] : false;
		if (fullscreen) {
			setWindowFullscreen(true);
		}
		final News news = args.length > 0 ? (News) args[0] : null;
		final int position = args.length > 1 ? (Integer) args[1] : 0;
		// Create share provider
		final ShareProvider provider = new ShareProvider(this, news == null ? 1 : 0);
		createChooser(provider, news, position);
	}
	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		// Stats
		Stats.onOpenDialog("share", true);
	}
	private void createChooser(final ShareProvider provider, final News news, final int flipPosition) {
		// Show apps which can handle this action
		final ArrayList<ResolveInfo> results = provider.queryIntentActivities();
		if (results.size() == 0) {
			makeToast("No application found for this action.");
			finish();
		} else {
			BottomSheet.Builder bs = new BottomSheet.Builder(this).title(R.string.dialog_share_title).grid().limit(R.integer.share_rows);
			int position = 0;
			for (ResolveInfo resolve: results) {
				Drawable icon = resolve.loadIcon(getPackageManager());
				CharSequence label = resolve.loadLabel(getPackageManager());
				// Sheet ids are list indices, so which in the listener indexes results directly.
				bs.sheet(position++, icon, label);
			}
			bs.listener(new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					final ResolveInfo result = results.get(which);
					// Share through the selected application
					provider.startActivity(ShareActivity.this, result, news, flipPosition, true);
					// Cleared so the dismiss handler leaves the activity open after a share is
					// started.
					m_finish = false;
				}
			}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					if (m_finish) {
						finish();
					}
				}
			}).show();
		}
	}
}
