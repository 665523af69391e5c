/*
 * Runs the account sign-in flow for a BaseActivity. It lists the login providers its
 * AuthenticationManager supports and builds provider buttons and form dialogs. Provider results
 * come back through the AuthenticationManager.Listener callbacks: an "MR" result opens an email
 * form, and any other provider goes straight to connectAccount. Server failures from
 * AccountManager are routed by status code to confirmation prompts that reopen a form, repeat the
 * request or offer a password reset. One dialog at a time is tracked in m_dlg, and outcomes are
 * reported to the Listener passed at construction.
 */
package com.solvarex.appygamer.accounts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.ext.content.res.ResourcesUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.text.TextUtils;
import android.ext.widget.DialogAdapter;
import android.ext.widget.ImageViewUtils;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;

/**
 * Acts as the listener of its own AuthenticationManager, so provider authentication results arrive
 * in onSuccess, onError and onCancel below.
 */
public class ConnectionManager
	implements AuthenticationManager.Listener
{
	/**
	 * Callbacks through which the owner learns how a connect, update or disconnect request ended.
	 */
	public interface Listener
	{
		/**
		 * created is true only on the createAccount path when the server returns status 3; the
		 * connectAccount path always passes false.
		 */
		public void	onConnect		(Account account, boolean created);
		public void	onUpdate		();
		public void onDisconnect	();

		public void	onError			(Throwable error);
		public void	onCancel		();
	}

	private BaseActivity		m_activity;
	private Context				m_context;
	private Listener			m_listener;
	private AuthenticationManager m_manager;
	/**
	 * The dialog last shown by showDialog, or null once closeDialog or that dialog's own dismiss
	 * listener clears it.
	 */
	private AlertDialog			m_dlg;

	/**
	 * Set by connect and read in onSuccess to choose between the create form and the connect form
	 * for an "MR" result.
	 */
	private boolean				m_create;


	public ConnectionManager(BaseActivity activity, Listener listener)
	{
		// The manager gets this instance as its listener, so provider callbacks can arrive at any
		// point after construction.
		m_manager		= new AuthenticationManager(activity, ConnectionManager.this);
		m_context		= activity;
		m_activity	 	= activity;
		m_listener		= listener;
	}

	public void destroy()
	{
		// Releases the AuthenticationManager created in the constructor.
		m_manager.destroy();
	}

	/**
	 * Order matters for the chooser: Weibo comes first for simplified Chinese, after Google for
	 * traditional Chinese, and is otherwise left out, while MR is always last. For example, with
	 * every provider supported and simplified Chinese, the result is Weibo, Facebook, Twitter,
	 * Google, MR.
	 */
	public String[] getProviders()
	{
		ArrayList<String> providers = new ArrayList<String>();

		if (isChinese(true)) addProvider(providers, "Weibo");

		addProvider(providers, "Facebook" );
		addProvider(providers, "Twitter"  );
		addProvider(providers, "Google"   );

		if (isChinese(false)) addProvider(providers, "Weibo");

		addProvider(providers, "MR"       );

		return providers.toArray(new String[providers.size()]);
	}

	/**
	 * Filtering through isSupportedProvider keeps providers the manager cannot handle out of the
	 * list, and so off the chooser.
	 */
	private void addProvider(ArrayList<String> providers, String provider)
	{
		if (m_manager.isSupportedProvider(provider)) providers.add(provider);
	}

	/**
	 * An unknown provider yields null, which leaves the button without a background.
	 */
	private Drawable getButtonBackground(String provider)
	{
		Drawable drawable;
		switch (provider)
		{
			case "Facebook":	drawable = getDrawable(R.drawable.facebook_connect);	break;
			case "Google"  :	drawable = getDrawable(R.drawable.google_connect  );	break;
			case "Twitter" :	drawable = getDrawable(R.drawable.twitter_connect );	break;
			case "Weibo"   :	drawable = getDrawable(R.drawable.weibo_connect   );	break;
			case "MR"      :	drawable = getDrawable(R.drawable.email_connect   );	break;
			default        :	drawable = null;
		}
		return drawable;
	}

	private String getButtonLabel(String provider)
	{
		String label;
		switch (provider)
		{
			case "Facebook":	label = getString(R.string.account_connect_with, "Facebook"                          );	break;
			case "Google"  :	label = getString(R.string.account_connect_with, "Google"                            );	break;
			case "Twitter" :	label = getString(R.string.account_connect_with, "Twitter"                           );	break;
			// Weibo uses a localized title string instead of a literal name.
			case "Weibo"   :	label = getString(R.string.account_connect_with, getString(R.string.weibo_title));	break;
			// Outside Chinese locales MR gets its own email label; in Chinese locales it reuses
			// the generic "connect with" format with "Email".
			case "MR"      :	label = 
				!isChinese() ? getString(R.string.account_connect_with_email) :
				getString(R.string.account_connect_with, "Email")
				;	
				break;

			default        :	label = null;
		}
		return label;		
	}

	/**
	 * Each call inflates a new view; callers attach the click listener and the tag themselves.
	 */
	public View getButton(String provider)
	{
		TextView button = (TextView)DialogAdapter.inflate(m_context, R.layout.account_item);
		button.setBackgroundDrawable(getButtonBackground(provider));
		button.setText(getButtonLabel(provider));
		return button;
	}

	/**
	 * Takes the focused view from the tracked dialog when there is one, otherwise from the
	 * activity, and does nothing if nothing has focus.
	 */
	private void closeSoftKeyboard()
	{
		View view;
		if (m_dlg != null) view = m_dlg   .getCurrentFocus(); 
		else			   view = m_activity.getCurrentFocus();
		if (view  != null) 
		{
			InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Shows content in a new dialog that replaces any dialog already tracked. An OK button is
	 * added only when next is non-null, so the account chooser gets Cancel alone.
	 */
	private void showDialog(int title, View content, final Runnable next)
	{
		final AlertDialog dlg = new AlertDialog.Builder(m_context)
			.setTitle   (getString(title)                                )
			.setView    (content                                         )
			.create()
			;
		if (next != null)
			dlg .setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok    ), new DialogInterface.OnClickListener() 
			{
				// Left empty on purpose. The real handler is installed on the button view after
				// showing, so that OK runs next without AlertDialog dismissing the form, and a
				// failed validation leaves the fields on screen.
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});
		// Cancel reports onCancel to the listener, just as cancelling by back press does below.
		dlg     .setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				closeSoftKeyboard();
				ConnectionManager.this.onCancel();
			}
		});
		dlg 	.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface dialog) 
			{
				closeSoftKeyboard();
				ConnectionManager.this.onCancel();
			}
		});
		dlg		.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			public void onDismiss(DialogInterface dialog) 
			{
				closeSoftKeyboard();
				// Clears m_dlg only if it still refers to this dialog, so a late dismiss of an
				// older dialog cannot drop the reference to a newer one.
				if (m_dlg == dlg) m_dlg = null;
			}
		});
		// Opens the keyboard with the dialog and pans the window, so the focused field stays
		// visible.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);		
		// Dismisses the previous dialog before tracking the new one, so at most one dialog is
		// tracked.
		closeDialog();
		m_dlg = dlg;
		m_activity.showDialog(dlg);
		// AlertDialog creates its buttons only once shown, so this must follow the showDialog call
		// above. Replacing the view's click listener bypasses the automatic dismiss.
		if (next != null)
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view) 
				{
					next.run();
				}
			});	
	}

	/**
	 * Hides the keyboard first, while the dialog's focused view can still be found through m_dlg.
	 */
	private void closeDialog()
	{
		closeSoftKeyboard();
		if (m_dlg != null)
		{
			m_dlg.dismiss();
			m_dlg  = null;
		}
	}

	/**
	 * A null provider opens the chooser, and its buttons start authentication later. Either way,
	 * m_create is stored first because the result arrives asynchronously in onSuccess.
	 */
	public void connect(String provider, boolean create)
	{
		m_create = create;

		if (provider == null) showAccountChooser(create);
		else				  m_manager.connect(provider);	
	}

	public boolean isConnecting()
	{
		return m_manager.isConnecting();
	}
	
	private void setText(View content, int resourceId, String s)
	{
		TextView text = (TextView)content.findViewById(resourceId);
		text.setText(s); 
	}

	/**
	 * Returns "" instead of null so the validators can call length() safely.
	 */
	private String getText(View content, int resourceId)
	{
		TextView text = (TextView)content.findViewById(resourceId);
		CharSequence s = text.getText();
		return s != null ? s.toString() : "";
	}

	/**
	 * With includeText true, the whole parent row (label and check) toggles on click, not just the
	 * check mark.
	 */
	private void setCheckable(final CheckedTextView check, boolean includeText)
	{
		View parent  = includeText ? (View)check.getParent() : check;
		parent.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				check.toggle();
			}
		});
	}

	private void show(View content, int resourceId)
	{
		View view = content.findViewById(resourceId);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the view from its parent rather than hiding it, so a later findViewById for that id
	 * returns null. Code that later reads the form must skip removed fields, as the Chinese and
	 * non-MR branches do.
	 */
	private void hide(View content, int resourceId)
	{
		View view 		 = content.findViewById(resourceId);
		ViewGroup parent = (ViewGroup)view.getParent();
		parent.removeView(view); 
	}

	/**
	 * All buttons share one listener that reads the provider from the view's tag. The chooser
	 * stays open while authentication runs, and closeDialog on a later success replaces it.
	 */
	private void showAccountChooser(boolean create)
	{
		View content = DialogAdapter.inflate(m_context, R.layout.account_chooser);
		
		View.OnClickListener listener = new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				String provider = (String)view.getTag();
				m_manager.connect(provider);
	        }
	    };  
	    
		ViewGroup chooser = (LinearLayout)content.findViewById(R.id.chooser);
		for (String provider : getProviders())
		{
			View button = getButton(provider);
			button.setOnClickListener(listener);
			button.setTag(provider);
			chooser.addView(button);
		}
		showDialog(create ? R.string.account_create : R.string.account_connect, content, null);
	}
	
	/**
	 * An MR result opens the create or connect form depending on m_create. Any other provider
	 * first tries to log in with its uid; a status 1 failure in connectAccount then opens the
	 * create form.
	 */
	@Override
	public void onSuccess(String provider, String uid, String firstName, String lastName, String email, String icon)
	{
		if (provider.equals("MR"))
		{
			if (m_create) showCreateAccount("MR", uid, firstName, lastName, email, null, icon);
             	     else showConnectAccount("MR", email, null, icon);
		}
		else
			connectAccount(provider, uid, firstName, lastName, email, null, icon);
	}
	
	@Override
	public void onError(Throwable e)
	{
		m_listener.onError(e);
	}
	
	@Override
	public void onCancel()
	{
		m_listener.onCancel();
	}

	/**
	 * Link span that opens the terms page in the activity's web view.
	 */
	private class CguSpan 
	extends ClickableSpan
	{
		public CguSpan()
		{
		}

		public void onClick(View view) 
		{
			m_activity.showWebView(getString(R.string.dialog_cgu_title), API.getUrl("cgu"), null, "cgu");
		}
	}

	/**
	 * The two tag positions are taken from the text with the opening tag already removed, so both
	 * index the final string. For "Accept <cgu>terms</cgu>." p1 is 7 and p2 is 12, and the span
	 * covers "terms". Both tags must be present and in order, or setSpan rejects the bounds.
	 */
	private CharSequence linkify(String text)
	{
		int p1 = text.indexOf  ("<cgu>" );
		text   = text.replace  ("<cgu>","");
		int p2 = text.indexOf  ("</cgu>");
		text   = text.replace  ("</cgu>","");

		Spannable ss = new SpannableString(text);
		ss.setSpan(new CguSpan(), p1, p2, 0);

		return ss;
	}

	/**
	 * Turns a string resource into a thrown Exception. Callers catch it and pass it to onError, so
	 * the listener receives the localized message.
	 */
	private void error(int resourceId)
	throws Exception
	{
		throw new Exception(getString(resourceId));
	}

	/**
	 * Accepts names of 1 to 50 characters; the last name uses the same rule.
	 */
	private String validateFirstName(String firstName)
	throws Exception
	{
		if (firstName.length() == 0) error(R.string.account_firstname_empty  );
		if (firstName.length() >  50) error(R.string.account_firstname_invalid);

		return firstName;
	}

	private String validateLastName(String lastName)
	throws Exception
	{
		if (lastName.length() == 0) error(R.string.account_lastname_empty  );
		if (lastName.length() >  50) error(R.string.account_lastname_invalid);

		return lastName;
	}

	private String validateEmail(String email)
	throws Exception
	{
		if (email.length() == 0) error(R.string.account_email_empty  );
		if (!email.matches(".+@.+\\..+"))
								 error(R.string.account_email_invalid);

		return email;
	}

	private String validatePassword(String password)
	throws Exception
	{
		if (password.length() == 0) error(R.string.account_password_empty  );
		// A password needs at least 6 characters.
		if (password.length() <  6) error(R.string.account_password_invalid);

		return password;
	}

	/**
	 * Serves both for creating an MR account and for confirming a social profile after
	 * connectAccount returns status 1. In Chinese locales the full name goes in the first-name
	 * field and the last-name field is removed.
	 */
	private void showCreateAccount(final String provider, final String uid, String firstName, String lastName, String email, String password, final String icon)
	{
		final View content 		  = DialogAdapter.inflate(m_context, R.layout.account_create  );
		if (!isChinese()) 
		{
			setText        (content, R.id.firstname, firstName                                  );
			setText        (content, R.id.lastname , lastName                                   );
		} 
		else
		{
			setText        (content, R.id.firstname, Account.concat(firstName, lastName)         );
			                 hide (content, R.id.lastname                                          );
		}
		setText        (content, R.id.email    , email                                       );
		setText        (content, R.id.password , password                                    );
		// Social accounts have no password, so the password field is removed, the confirm text is
		// shown and the email field ends input with Done.
		if (!provider.equals("MR")) { show(content, R.id.confirm); hide(content, R.id.password
		                                                                                     );
			((TextView)content.findViewById(R.id.email)).setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		// The digest and newsletter choices are not offered here; both are set to true when the
		// account is built.
		hide           (content, R.id.digest                                        		     );
		hide           (content, R.id.newsletter                                             	 );
		TextView cgu    = ((TextView)content.findViewById(R.id.cgu                       		     ));
		// The terms text has "%s" replaced with the OK label and is then turned into a link; the
		// movement method below makes the link clickable.
		cgu       		.setText  (linkify(TextUtils.replaceAll(cgu.getText(),"%s", getString(android.R.string.ok)).toString()));
		cgu       		.setMovementMethod    (LinkMovementMethod.getInstance()					 )    ;
		show           (content, R.id.cgu                                            			 );
		showDialog     (provider.equals("MR") ? R.string.account_create : R.string.account_confirm_title, content, new Runnable() 
		{
			public void run() 
			{
				try
				{
					Account account     = new Account();
					account.id 			= null;
					account.provider    = provider;
					account.uid 		= uid;
					if (!isChinese()) 
					{
						account.firstName = validateFirstName(getText(content, R.id.firstname));
						account.lastName  = validateLastName (getText(content, R.id.lastname ));
					} 
					else
					{
						// the full name is entered in the first name field
						account.firstName = validateFirstName(getText(content, R.id.firstname));
						account.lastName  = "null";
					}
					account.email       = validateEmail    (getText(content, R.id.email    ));
					// The password is read only for MR, since the field was removed for other
					// providers.
					if (provider.equals("MR"))
					account.password    = validatePassword (getText(content, R.id.password ));
					account.icon		= icon;
					// Chained assignment sets both digest and newsletter to true.
					account.digest		=
					account.newsletter  = true;
					createAccount(account);
				}
				catch (Exception e)
				{
					// A validation or creation error goes to the listener while the dialog stays
					// open for correction.
					onError(e);
				}
			}
		});
	}
		
	private void showConnectAccount(final String provider, String email, String password, final String icon)
	{
		final View content = DialogAdapter.inflate(m_context, R.layout.account_connect);
		setText        (content, R.id.email   , email                                        );
		setText        (content, R.id.password, password                                     );
		// When an email is prefilled, focus moves straight to the password field.
		if (email != null && email.length() > 0)
		((TextView)content.findViewById(R.id.password)).requestFocus();
		TextView forgot = (TextView)content.findViewById(R.id.forgot                         );
		forgot.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				try
				{
					// The email is validated before the reset confirmation appears, so an empty or
					// malformed address reports an error instead.
					String email = validateEmail(getText(content, R.id.email));
					resetPassword(email);
				}
				catch (Exception e)
				{
					onError(e);
				}
			}
		});
		showDialog(R.string.account_connect, content, new Runnable() 
		{
			public void run() 
			{
				try
				{
					String email    = validateEmail   (getText(content, R.id.email   ));
					String password = validatePassword(getText(content, R.id.password));
					connectAccount(provider, null, null, null, email, password, icon);
				}
				catch (Exception e)
				{
					onError(e);
				}
			}
		});
	}
	
	/**
	 * Prompts after an MR login finds no account; accepting opens the create form with the same
	 * details.
	 */
	private void askCreateAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password, final String icon)
	{
		m_activity.showConfirmationMessage(getString(R.string.account_no_account_title), getString(R.string.account_no_account, getAppName()), getString(R.string.account_create), getString(android.R.string.cancel), new Runnable() 
		{
			public void run() 
			{
				showCreateAccount(provider, uid, firstName, lastName, email, password, icon);
			}
		});
	}

	/**
	 * Prompts when creation returns status 6; accepting reopens the connect form prefilled with
	 * the email.
	 */
	private void askConnectAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password, final String icon)
	{
		m_activity.showConfirmationMessage(getString(R.string.account_wait_for_confirmation_title), getString(R.string.account_wrong_password, getAppName()), getString(R.string.account_connect), getString(android.R.string.cancel), new Runnable() 
		{
			public void run() 
			{
				showConnectAccount(provider, email, password, icon);
			}
		});
	}

	/**
	 * Prompts when login returns status 6; accepting leads to the password reset confirmation.
	 */
	private void askRetryAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password, final String icon)
	{
		m_activity.showConfirmationMessage(getString(R.string.account_wrong_password_title), getString(R.string.account_wrong_password, getAppName()), getString(R.string.account_forgot_title), getString(android.R.string.cancel), new Runnable() 
		{
			public void run() 
			{
				resetPassword(email);
			}
		});
	}

	/**
	 * Prompts when the server returns status 7; Refresh repeats connectAccount with the same
	 * arguments.
	 */
	private void askRefreshAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password, final String icon)
	{
		m_activity.showConfirmationMessage(getString(R.string.account_wait_for_confirmation_title), getString(R.string.account_wait_for_confirmation, email), getString(R.string.refresh), getString(android.R.string.cancel), new Runnable() 
		{
			public void run() 
			{
				connectAccount(provider, uid, firstName, lastName, email, password, icon);
			}
		});
	}

	/**
	 * The dialog is closed only on success; on failure it stays open behind the prompt or error.
	 */
	private void createAccount(final Account account)	
	{		
		AccountManager.create(m_context, account, new AccountManager.Listener()
		{
			public void onSuccess(final Account serverAccount) 
			{
				closeDialog();
				// A server status of 3 is reported as a new account (created true); any other
				// success status is reported as a login to an existing account.
				if (serverAccount.status == 3)
				{
					m_activity.showInformationMessage(getString(R.string.account_creation_ok_title), getString(R.string.account_creation_ok, getAppName()), new Runnable()
					{
						public void run()
						{
							m_listener.onConnect(serverAccount, true);
						}
					});
					Stats.onCreateAccount(serverAccount);
				}
				else
				{
					m_activity.showInformationMessage(getString(R.string.account_login_ok_title), getString(R.string.account_login_ok, getAppName()), new Runnable()
					{
						public void run()
						{
							m_listener.onConnect(serverAccount, false);
						}
					});
					Stats.onConnectAccount(serverAccount);
				}
			}
			
			public void onFailure(AccountException e)
			{
				// Statuses 6 and 7 lead to prompts; any other status is passed to the listener as
				// an error.
				switch (e.getStatus())
				{
					case 6		:	askConnectAccount(account.provider, account.uid, account.firstName, account.lastName, account.email, account.password, account.icon	); break;
					case 7		:	askRefreshAccount(account.provider, account.uid, account.firstName, account.lastName, account.email, account.password, account.icon	); break;
				
					default		:	onError	(e); break;
				}
			}
		});
	}

	/**
	 * firstName and lastName are not sent to the server; they are kept only so a status 1 failure
	 * can prefill the create form.
	 */
	private void connectAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password, final String icon)		
	{		
		AccountManager.connect(m_context, provider, uid, email, password, icon, new AccountManager.Listener()
		{
			public void onSuccess(final Account account) 
			{
				closeDialog();
				m_activity.showInformationMessage(getString(R.string.account_login_ok_title), getString(R.string.account_login_ok, getAppName()), new Runnable()
				{
					public void run()
					{
						m_listener.onConnect(account, false);	
					}
				});
				Stats.onConnectAccount(account);
			}
			
			public void onFailure(AccountException e)
			{
				switch (e.getStatus())
				{
					// An unknown MR login asks before opening the create form; other providers go
					// straight to the confirmation form.
					case 1		:	if (provider.equals("MR"))
										askCreateAccount  (provider, uid, firstName, lastName, email, password, icon		);
									else
										showCreateAccount (provider, uid, firstName, lastName, email, password, icon		);
									break;
					case 6		:	askRetryAccount       (provider, uid, firstName, lastName, email, password, icon		); break;
					case 7		:	askRefreshAccount     (provider, uid, firstName, lastName, email, password, icon		); break;
				
					default		:	onError	(e); break;
				}
			}
		});
	}
	
	/**
	 * Asks for confirmation, then requests the reset in the background. The listener is not told
	 * the result.
	 */
	private void resetPassword(final String email)
	{
		m_activity.showConfirmationMessage(getString(R.string.account_forgot_title), getString(R.string.account_forgot, email), new Runnable() 
		{
			public void run() 
			{
				new SimpleAsyncTask()
				{
					protected void doInBackground()
					throws Exception
					{
						API.resetPassword(m_context, email);
					}
				}.execute();
			}
		});
	}

	/**
	 * Fills a profile view from the stored account, so an account must be stored before this is
	 * called. The same field ids are read back by update.
	 */
	public void setup(View content)
	{
		Account account = AccountManager.getAccount(m_context);
		// A stored picture is shown untinted; otherwise a placeholder is tinted with the theme's
		// colorControlNormal.
		if (account.icon != null)
		{
			ImageView icon = (ImageView)content.findViewById(R.id.icon);
			ImageViewUtils.setImageBitmap(icon, account.icon      );
			icon                   .setColorFilter(null           );
		}
		else
		{
			ImageView icon = (ImageView)content.findViewById(R.id.icon);
			ImageViewUtils.setImageResource(icon, R.drawable.account );
			icon		  .setColorFilter(ResourcesUtils.getColor(m_context, android.R.attr.colorControlNormal));
		}
		if (!isChinese()) 
		{
			setText        (content, R.id.firstname, account.firstName);
			setText        (content, R.id.lastname , account.lastName );
		} 
		else
		{
			setText        (content, R.id.firstname, account.name());
			                 hide(content, R.id.lastname    			);
		}
		setText        (content, R.id.email    , account.email     );
		setText        (content, R.id.password , account.password  );
		// Social accounts have no password field, which matches update reading the password only
		// for MR.
		if (!account.provider.equals("MR")) { hide(content, R.id.password
		                                                           );
			((TextView)content.findViewById(R.id.email)).setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		TextView digest           = (TextView)content.findViewById(R.id.digest_label          );
		// "%s" in the digest and newsletter labels is replaced with the app name.
		digest     .setText(TextUtils.replaceAll(digest           .getText(),"%s", getAppName()));
		CheckedTextView check     = (CheckedTextView)content.findViewById(R.id.digest_check   );       check        .setChecked(account.digest);
		                                             setCheckable                             (check,  true                               );
		TextView newsletter       = (TextView)content.findViewById(R.id.newsletter_label       );
		newsletter .setText(TextUtils.replaceAll(newsletter       .getText(),"%s", getAppName()));
		check                     = (CheckedTextView)content.findViewById(R.id.newsletter_check);       check         .setChecked(account.newsletter);
		                                             setCheckable                             (check,  true                               );
	}	
	
	/**
	 * Validates the edited fields into a clone, so a rejected field leaves the stored account
	 * untouched. If nothing changed, onUpdate fires without a server call.
	 */
	public void update(View content)
	{
		final Account account = AccountManager.getAccount(m_context);
		try
		{
			Account _account = (Account)account.clone();
			if (!isChinese()) 
			{
				_account.firstName = validateFirstName(getText(content, R.id.firstname));
				_account.lastName  = validateLastName (getText(content, R.id.lastname ));
			} 
			else
			{
				// the full name is entered in the first name field
				_account.firstName = validateFirstName(getText(content, R.id.firstname));
				_account.lastName  = "null";
			}
			_account.email     = validateEmail   (getText(content, R.id.email    ));
			if (_account.provider.equals("MR"))
			_account.password  = validatePassword(getText(content, R.id.password ));
			CheckedTextView check       = (CheckedTextView)content.findViewById(R.id.digest_check   );
			_account.digest    = check.isChecked();
			check				        = (CheckedTextView)content.findViewById(R.id.newsletter_check);
			_account.newsletter= check.isChecked();
			if (_account.equals(account))
				m_listener.onUpdate();
			else
				AccountManager.update(m_context, _account, new AccountManager.Listener()
				{
					public void onSuccess(Account account) 
					{
						m_listener.onUpdate();
					}
					
					public void onFailure(AccountException e)
					{
						onError(e);
					}
				});
		}
		catch (Exception e)
		{
			onError(e);
		}
	}

	/**
	 * Signs out of the provider when an account is stored, then always asks the server to
	 * disconnect; only the server result reaches the listener.
	 */
	public void disconnect()
	{
		Account account = AccountManager.getAccount(m_context);
		if (account != null)
			m_manager.disconnect(account.provider);
		AccountManager.disconnect(m_context, new AccountManager.Listener()
		{
			public void onSuccess(Account account) 
			{
				m_listener.onDisconnect();
			}
			
			public void onFailure(AccountException e)
			{
				onError(e);
			}
		});	
	}
		
	private Drawable getDrawable(int resourceId)
	{
		return m_context.getResources().getDrawable(resourceId);
	}

	private String getString(int resourceId)
	{
		return m_context.getString(resourceId);
	}

	private String getString(int resourceId, String arg)
	{
		return m_context.getString(resourceId, arg);
	}

	private String getAppName()
	{
		return m_activity.getAppName();
	}

	/**
	 * The overload without an argument covers both Chinese variants and drives the single-name
	 * form layout.
	 */
	private boolean isChinese()
	{
		return BaseActivity.isChinese();
	}

	private boolean isChinese(boolean simplified)
	{
		return simplified ? BaseActivity.isSimplifiedChinese() : BaseActivity.isTraditionalChinese();		
	}
}
