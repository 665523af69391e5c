/*
 * Shows the subscription status and a single button that starts a purchase, or, once any of the
 * four subscription or promo products is owned, opens the store details page instead. Purchases
 * use "promo2" while the server's promo date lies in the future, and "subscription2" otherwise.
 * While a purchase flow is open, m_subscribing keeps onResume from logging a settings visit. The
 * billing listener logs the result and refreshes the status on both success and failure.
 */
package com.solvarex.appygamer;

import android.ext.text.TextUtils;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.solvarex.appygamer.billing.BillingListener;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.stats.Stats;

import java.text.SimpleDateFormat;

public class SubscriptionActivity extends BaseActivity
{
	private boolean	m_subscribing		= false;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] extras)
	{
		//Setup dialog title
        setTitle(getString(R.string.subscription_title, getAppName()));

		//Setup night theme
		if (!isDialog())
		if (isNightMode())
			setTheme(R.style.Theme_Black);

		//Setup UI
		setContentView(R.layout.subscription);

		//Check if billing is supported
		if (!isBillingSupported(this))
			showErrorMessage(getString(R.string.subscription_not_supported), true);

		//Setup subscription controls
		updateStatus();

		boolean yearly = true;
		// Non-premium users see the yearly period; premium users see it only if they own one of
		// the two newer products.
		if (isPremium())
			yearly = isPurchased("subscription2") || isPurchased("promo2");

		String period =
			getString(yearly ?
					  R.string.subscription_year :
					  R.string.subscription_month);

		TextView faq = (TextView)findViewById(R.id.faq);
		// The FAQ text holds two markers: "%s" becomes the app name and "@s" becomes the period.
		faq.setText(TextUtils.replaceAll(TextUtils.replaceAll(faq.getText(), "%s", getAppName()), "@s", period));
	}

	@Override
	protected void onResume(boolean restored)
	{
		super.onResume(restored);

		if (!isSubscribing())
			Stats.onOpenSettings("subscription");
	}

	private void updateStatus()
	{
		TextView view = (TextView)findViewById(R.id.status);
		view.setText(getSubscriptionStatus(this));

		Button button = (Button)findViewById(R.id.subscribe);
		button.setText(getString(!isSubscribed() ? R.string.subscribe : R.string.unsubscribe));
		button.setOnClickListener(this);
	}

	/**
	 * Any failure, such as a missing value or one not in yyyy-MM-dd form, means no promotion. A
	 * date still later than the server clock means the promotion is on.
	 */
	private boolean isPromotion()
	{
		boolean res = false;
		try
		{
			String date = API.getString("promo");
			 long time = new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
			res = API.currentTimeMillis() < time;
		}
		catch (Exception e)
		{
		}

		return res;
	}

	private void subscribe()
	{
		String productId = isPromotion() ? "promo2" : "subscription2";
		getBillingClient(this).purchase(this, productId, true, new BillingListener()
		{
			@Override
			public void onSuccess()
			{
				showInformationMessage(getString(R.string.subscription_success), getSubscriptionStatus(SubscriptionActivity.this), null);
				Stats.onSubscribe(productId, "subscription", "OK");
				onFinish();
			}

			@Override
			public void onFailure(String reason)
			{
				Stats.onSubscribe(productId, "subscription", reason);
				onFinish();
			}

			private void onFinish()
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						m_subscribing = false;
					}
				});

				updateStatus();
			}
		});

		m_subscribing = true;
	}

	private void unsubscribe()
	{
		openDetails(this);
	}

	private boolean isSubscribing()
	{
		return m_subscribing;
	}

	private boolean isPurchased(String sku)
	{
		return getBillingClient(this).isPurchased(sku);
	}

	/**
	 * Older and newer products both count, so the button offers unsubscribing for any of them.
	 */
	private boolean isSubscribed()
	{
		return isPurchased("subscription") ||
			   isPurchased("subscription2") ||
			   isPurchased("promo") ||
			   isPurchased("promo2");
	}

	//****************************************************************************************************************

	@Override
	protected boolean onClick(int id)
	{
		// Ids other than the subscribe button return false.
		boolean res = true;
		switch (id)
		{
			case R.id.subscribe:
				if (!isSubscribed())
					subscribe();
				else
					unsubscribe();
				break;

			default:
				res = false;
				break;
		}

		return res;
	}
}
