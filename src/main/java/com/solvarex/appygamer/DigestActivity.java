/*
 * Shows the digest e-mail screen. With a connected account it displays the account e-mail and a
 * subscribe or unsubscribe toggle; without one it shows only a connect button. Clicking subscribe
 * flips the account's digest flag and sends it through AccountManager.update, whose listener later
 * shows a confirmation and refreshes the buttons, or shows the error. The status is rebuilt both
 * on creation and on every resume, so coming back from AccountActivity shows a new connection.
 */
package com.solvarex.appygamer;

import android.ext.util.Log;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountException;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.stats.Stats;

public class DigestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		setTitle(getResources().getString(R.string.digest_title, getAppName()));
		
		setContentView(R.layout.digest);
		
		findViewById(R.id.subscribe).setOnClickListener(this);
		findViewById(R.id.connect).setOnClickListener(this);
		
		updateStatus();
		
		TextView summary = (TextView)findViewById(R.id.summary);
		// Every %s placeholder in the layout text is replaced with the app name.
		summary.setText(replaceAll(summary.getText(), "%s", getAppName()));
		
		TextView summary2 = (TextView)findViewById(R.id.summary2);
		summary2.setText(replaceAll(summary2.getText(), "%s", getAppName()));
	}
	
	@Override
	protected void onResume(boolean restart) {
		updateStatus();
		
		Stats.onOpenSettings("digest");
		
		super.onResume(restart);
	}
	
	// Replaces repeatedly until the text no longer changes
	private static CharSequence replaceAll(CharSequence src, String target, CharSequence replacement) {
		// The loop ends on the first pass whose output equals its input, so text without the
		// target comes back after a single pass.
		for (;;) {
			CharSequence dst = TextUtils.replace(src, new String[] { target }, new CharSequence[] { replacement });
			
			if (TextUtils.equals(src, dst)) {
				return dst;
			}
			
			src = dst;
		}
	}
	
	/**
	 * Rebuilds the three controls from the current connection state. The subscribe button reads
	 * subscribe while the account's digest flag is off and unsubscribe while it is on, and the
	 * connect button becomes a manage button once an account exists.
	 */
	private void updateStatus() {
		TextView status = (TextView)findViewById(R.id.status);
		Button subscribe = (Button)findViewById(R.id.subscribe);
		Button connect = (Button)findViewById(R.id.connect);
		
		if (AccountManager.isConnected(this)) {
			Account account = AccountManager.getAccount(this);
			
			status.setText(getResources().getString(R.string.digest_connected, getAppName()) + "\n" + account.email);
			status.setVisibility(View.VISIBLE);
			subscribe.setText(getResources().getString(!account.digest? R.string.digest_subscribe: R.string.digest_unsubscribe));
			subscribe.setVisibility(View.VISIBLE);
			connect.setText(getResources().getString(R.string.digest_manage));
			connect.setVisibility(View.VISIBLE);
		}else{
			status.setVisibility(View.GONE);
			subscribe.setVisibility(View.GONE);
			connect.setText(getResources().getString(R.string.digest_connect));
			connect.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The flag is changed on the account before the update is sent, so the listener's
	 * account.digest picks the subscribed or unsubscribed wording for the message and its title.
	 */
	private void setDigest(Account account, boolean digest) {
		account.digest = digest;
		AccountManager.update(this, account, new AccountManager.Listener() {
			@Override
			public void onSuccess(Account account) {
				String message = getResources().getString(
					account.digest? R.string.digest_subscribed: R.string.digest_unsubscribed,
					getAppName());
				
				showInformationMessage(getResources().getString(
					account.digest? R.string.digest_subscribed_title: R.string.digest_unsubscribed_title),
					message, null);
				
				// Refreshing here swaps the subscribe button label to match the flag that was just
				// saved.
				updateStatus();
			}
			
			@Override
			public void onFailure(AccountException e) {
				Log.e(e);
				
				showErrorMessage(e.getMessage(), false);
			}
		});
	}
	
	@Override
	public void onClick(View view, int id) {
		switch (id) {
			case R.id.subscribe: {
				// This branch is reached only while connected, because updateStatus hides the
				// subscribe button otherwise.
				Account account = AccountManager.getAccount(this);
				
				setDigest(account, !account.digest);
				break;
			}
			
			case R.id.connect: {
				// A connection made or changed there is picked up by updateStatus in onResume.
				startActivity(AccountActivity.class);
				break;
			}
		}
	}
}
