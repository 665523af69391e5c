package com.solvarex.appygamer;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solvarex.appygamer.cms.News;

/**
 * The moods to rate the news of arg0 with, over the screen that started it; arg1 keeps that
 * screen full screen.
 */
public class MoodsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		if (args.length > 1 && (Boolean) args[1])
			setWindowFullscreen(true);
		showMoods((News) args[0]).setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}
}
