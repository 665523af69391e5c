package com.solvarex.appygamer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

public class SplashTest extends AppTest {

	@Test
	public void freshInstallGoesThroughDisclaimerAndSessionToWizard() {
		SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null || (dialog() != null && dialog().isShowing()));
		System.out.println("NEXT " + next[0] + " DIALOG " + dialog());
		if (dialog() != null) { System.out.println(((android.widget.TextView)dialog().findViewById(R.id.text)).getText()); }
	}
}
