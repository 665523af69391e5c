package com.solvarex.appygamer.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.samsung.zeropage.ZeroPageActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.SplashActivity;

/**
 * The app's page in the launcher, left of the home screen: its logo opens the app with the source
 * "minus1".
 */
public class MainActivity extends ZeroPageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		super.onCreate(savedInstanceState, args);
		setContentView(R.layout.splash);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SplashActivity.class).putExtra("source", "minus1"));
			}
		});
	}
}
