/*
 * Keeps the current account in a static cache backed by the "account" shared preferences, and runs
 * account operations against the server in background tasks. create, update, connect, disconnect
 * and sync each start an AccountTask whose run() calls the API, stores the result through
 * setAccount and returns it. The task delivers that result or its exception on the UI thread,
 * applies a returned account's tags and provider filter to a BaseActivity, then informs the
 * listener. The cache is loaded lazily on the first getAccount, and a sentinel marks "loaded,
 * nobody signed in", so preferences are read at most once.
 */
package com.solvarex.appygamer.accounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.view.Window;

import com.facebook.android.helpers.FbUtils;
import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.tagnav.TagNav;

import java.util.ArrayList;

public final class AccountManager
{
  /**
   * Sentinel stored in m_account after a load finds nothing or after sign-out. getAccount turns it
   * back into null, while a null m_account means the preferences haven't been read yet.
   */
  private static final Account DISCONNECTED = new Account();

  private static Account m_account = null;

  public static void setAccount(Context context, Account account)
  {
    // Persists first, then caches, so the preferences and the cache agree. A null account clears
    // the saved keys and caches the sentinel.
    saveAccount(context, account);
    m_account = account != null ? account : DISCONNECTED;
  }

  public static Account getAccount(Context context)
  {
    if(m_account == null)
    {
      m_account = loadAccount(context);

      if(m_account == null)
        m_account = DISCONNECTED;
    }

    // Callers never see the sentinel: with no signed-in account the result is null, which is what
    // isConnected tests.
    return m_account != DISCONNECTED ? m_account : null;
  }

  public static String getAccountId(Context context)
  {
    return isConnected(context) ? getAccount(context).id : null;
  }

  public static boolean isConnected(Context context)
  {
    return getAccount(context) != null;
  }

  public static void create(final Context context, final Account account, Listener listener)
  {
    new AccountTask(context, true, listener)
    {
      @Override
      protected Object run() throws Exception
      {
        Account _account;
        _account = API.createAccount(context, account);
        // The server's id is copied onto the local account before comparing, so the check covers
        // every other field equals compares.
        account.id = _account.id;
        if(!_account.equals(account))
        {
          throw new AssertionError("Account mismatch");
        }

        setAccount(context, _account);

        TagNav.syncAccount(context, _account, true);
  
        return _account;
      }
    }.execute();
  }

  public static void update(final Context context, final Account account, Listener listener)
  {
    new AccountTask(context, true, listener)
    {
      @Override
      protected Object run() throws Exception
      {
        // The server call's result isn't kept; the caller's own account object becomes the stored
        // and returned one.
        API.updateAccount(context, account);

        setAccount(context, account);
  
        return account;
      }
    }.execute();
  }

  public static void connect(final Context context, final String provider, final String uid, final String email, final String password, final String icon, Listener listener)
  {
    new AccountTask(context, true, listener)
    {
      @Override
      protected Object run() throws Exception
      {
        Account account = API.connectAccount(context, provider, uid, email, password, icon);

        setAccount(context, account);
  
        TagNav.syncAccount(context, account, true);
  
        return account;
      }
    }.execute();
  }

  public static void disconnect(final Context context, Listener listener)
  {
    // Passing false picks the disconnecting message for the progress dialog. When nobody is
    // connected the call does nothing and returns null, so the listener still gets
    // onSuccess(null).
    new AccountTask(context, false, listener)
    {
      @Override
      protected Object run() throws Exception
      {
        if(isConnected(context))
        {
          API.disconnectAccount(context, getAccount(context));
          setAccount(context, null);
        }
  
        return null;
      }
    }.execute();
  }

  public static void sync(final Context context)
  {
    // With a null listener there is no progress dialog, and failures go only to the log.
    new AccountTask(context, true, null)
    {
      @Override
      protected Object run() throws Exception
      {
        if(isConnected(context))
        {
          Account account = getAccount(context);

          // accounts with this id are disconnected instead of synced
          if(!"2147483647".equals(account.id))
          {
	          // The server's copy replaces the cached one. TagNav is told with false here, unlike
	          // create and connect, which pass true.
	          Account _account = API.syncAccount(context, account);
	
	          setAccount(context, _account);
	  
	          TagNav.syncAccount(context, _account, false);
	  
	          return _account;
          }
          else
          {
            API.disconnectAccount(context, account);
            setAccount(context, null);
          }
        }
  
        return null;
      }
    }.execute();
  }

  private static boolean contains(int array[], int n)
  {
    return IntArray.indexOf(array, n) != -1;
  }

  private static boolean contains(ArrayList<Tag> tags, int n)
  {
    boolean b = false;

    for(Tag tag: tags)
    {
      if(tag.id == n)
      {
        b = true;
        break;
      }
    }

    return b;
  }

  private static void syncAccount(Context context, Account account)
  {
    // Only a result with a non-empty tag list is applied, and only when the task's context is a
    // BaseActivity. A null filter becomes empty, so syncFilter sees no provider ids.
    if(account.tags != null && account.tags.length > 0 && context instanceof BaseActivity)
    {
      BaseActivity activity = (BaseActivity)context;
      syncFavorites(activity, account.tags);

      if(account.filter == null)
      {
    	  account.filter=new int[] {};
      }
      syncFilter(activity, account.filter);
    }
  }

  private static void syncFavorites(BaseActivity activity, int[] tagIds)
  {
    // Iterates a copy so the loop isn't disturbed if removeFavorite changes the list getFavorites
    // returned. Favorites missing from tagIds are removed.
    ArrayList<Tag> favorites = (ArrayList<Tag>)activity.getFavorites(true).clone();

    for(Tag tag: favorites)
    {
      if(!contains(tagIds, tag.id))
        activity.removeFavorite(tag);
    }

    final ArrayList<Tag> added = new ArrayList<Tag>();
    // Ids not yet among the favorites become placeholder tags with an empty name. With favorites
    // {1, 2} and tagIds {2, 3}, tag 1 is removed above and tag 3 is queued here.
    for(int tagId: tagIds)
    {
      if(!contains(favorites, tagId))
      {
          Tag tag = Tag.makeTag(activity, tagId, "", 0, null);
          added.add(tag);
      }
    }

    if(added.size() != 0)
    {
      // New tags are added only after their names are fetched in the background. publishProgress
      // hands them to onProgressUpdate on the UI thread, and if the fetch throws, none of them is
      // added.
      new AsyncTask<Void>(activity)
      {
        @Override
        protected void doInBackground() throws Exception
        {
          try
          {
            // fetch names of the new tags
            API.getTagNames(activity, added);
            
            publishProgress((Void)null);
          }
          catch(final Exception ignore)
          {
          }
        }

        @Override
        protected void onProgressUpdate(Void values)
        {
          for(Tag tag: added)
          {
            activity.addFavorite(tag);
          }
        }
      }.execute();
    }
  }

  private static void syncFilter(BaseActivity activity, int[] providerIds)
  {
    ArrayList<Provider> filter = (ArrayList<Provider>)activity.getFilter().clone();

    // Toggles each provider whose filter flag disagrees with its membership in providerIds. With
    // providerIds {4}, provider 4 with filter false is unselected, and provider 5 with filter true
    // is selected.
    for(Provider provider: filter)
    {
      if(provider.filter)
      {
        if(!contains(providerIds, provider.id))
          activity.selectProvider(provider);
      }
      else
      {
        if(contains(providerIds, provider.id))
          activity.unselectProvider(provider);
      }
    }
  }

  private static Account loadAccount(Context context)
  {
    SharedPreferences sp = Preferences.getSharedPreferences(context, "account");
    Account account;

    // The id key alone decides whether an account was saved; saveAccount with null clears every
    // key, so a missing id means signed out.
    if(!sp.contains("id"))
    {
      account = null;
    }
    else
    {
      account = new Account();
      account.id = sp.getString("id", null);
      account.provider = sp.getString("provider", null);
      account.uid = sp.getString("uid", null);
      account.firstName = sp.getString("firstName", null);
      account.lastName = sp.getString("lastName", null);
      account.email = sp.getString("email", null);
      account.password = sp.getString("password", null);
      account.icon = sp.getString("icon", null);
      account.newsletter = sp.getBoolean("newsletter", false);
      account.digest = sp.getBoolean("digest", false);

      // no saved provider: derive it from the uid
      if(account.provider == null)
        account.provider = account.uid != null ? "Facebook" : "MR";

      // Only Facebook accounts get a derived icon, built from the uid. MR and Google leave it
      // null, and any other provider matches no case.
      if(account.icon == null)
      {
        switch(account.provider)
        {
          case "MR":
            break;

          case "Facebook":
            account.icon = FbUtils.getProfileIconUrl(account.uid);
            break;

          case "Google":
            break;
        }
      }
    }

    return account;
  }

  private static void saveAccount(Context context, Account account)
  {
    // Tags, filter, counters, status and profile data aren't stored, so an account read back by
    // loadAccount has them unset.
    SharedPreferences.Editor edit = Preferences.getSharedPreferences(context, "account").edit();

    if(account != null)
    {
      edit.putString("id", account.id);
      edit.putString("provider", account.provider);
      edit.putString("uid", account.uid);
      edit.putString("firstName", account.firstName);
      edit.putString("lastName", account.lastName);
      edit.putString("email", account.email);
      edit.putString("password", account.password);
      edit.putString("icon", account.icon);
      edit.putBoolean("newsletter", account.newsletter);
      edit.putBoolean("digest", account.digest);
    }
    else
    {
      edit.clear();
    }

    // apply updates the in-memory preferences at once and writes them to disk in the background.
    edit.apply();
  }

  private static abstract class AccountTask extends AsyncTask<Object>
  {
    private ProgressDialog m_progress;
    private Listener m_listener;

    /**
     * A dialog is built only when there is a listener; connect picks the connecting or
     * disconnecting message.
     */
    private AccountTask(Context context, boolean connect, Listener listener)
    {
      super(context);

      if(listener != null)
      {
        m_progress = new ProgressDialog(context);
        m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_progress.setMessage(context.getString(connect ? R.string.account_connecting : R.string.account_disconnecting));
        m_progress.setCancelable(false);
      }

      m_listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
      if(m_progress != null)
        m_progress.show();
    }

    @Override
    protected void doInBackground() throws Exception
    {
      try
      {
        // Both the result and any Exception travel through publishProgress, so onProgressUpdate
        // handles them on the UI thread.
        publishProgress(run());
      }
      catch(Exception e)
      {
        publishProgress(e);
      }
    }

    @Override
    protected void onProgressUpdate(Object values)
    {
      if(values instanceof Exception)
      {
        Exception e = (Exception)values;

        if(m_listener != null)
        {
          if(e instanceof AccountException)
          {
            m_listener.onFailure((AccountException)e);
          }
          else
          {
            // Exceptions other than AccountException reach the listener wrapped with status 0 and
            // their own message.
            m_listener.onFailure(new AccountException(0, e.getMessage()));
          }
        }
        else
        {
          Log.e(e);
        }
      }
      else
      {
        Account account = (Account)values;

        // Removed favorites and filter changes are applied before the listener runs. Newly added
        // favorites appear later, once their names have been fetched.
        if(account != null)
          syncAccount(getContext(), account);

        if(m_listener != null)
          m_listener.onSuccess(account);
      }
    }

    @Override
    protected void onPostExecute()
    {
      if(m_progress != null)
        m_progress.dismiss();
    }

    /**
     * Runs on the background thread. It returns the Account to deliver, or null, and may throw to
     * report failure.
     */
    protected abstract Object run() throws Exception;
  }

  public static interface Listener
  {
    void onFailure(AccountException e);
    void onSuccess(Account account);
  }
}
