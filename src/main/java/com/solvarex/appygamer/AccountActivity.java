/*
 * Lets the user connect an account through one of several providers, or disconnect it, and
 * switches between a connected and a disconnected layout. A ConnectionManager does the actual
 * connecting and reports back through the Listener methods. A connect or an update closes the
 * screen, a disconnect redraws it, and an error shows a message. Every finish() goes through
 * finish(true): with a connected account it first asks the manager to update and sets m_update. An
 * error during that update then redraws the layout, or in dialog mode closes the screen after the
 * message.
 */
package com.solvarex.appygamer;

import android.content.res.Configuration;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.accounts.ConnectionManager;
import com.solvarex.appygamer.stats.Stats;

@SuppressWarnings("NonConstantFieldWithUpperCaseName")

public class AccountActivity extends BaseActivity implements ConnectionManager.Listener {
    
    /**
     * 
     * Attributes
     * 
     */

    private ConnectionManager m_manager;
    /**
     * True only while an update started by finish(true) is running. onError reads it to choose
     * between redrawing and closing, then clears it.
     */
    private boolean m_update = false;

    
    /**
     * 
     * Activity
     * 
     */

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args) {
        setTitle(getString(R.string.account_title, getAppName()));
        // The soft keyboard starts hidden, and the window pans rather than resizes when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (!isDialog() && isNightMode()) {
            setTheme(R.style.Theme_Black);
        }
        // The manager has to exist before updateLayout, because the connected layout calls setup
        // on it and the disconnected layout asks it for providers and buttons.
        m_manager = new ConnectionManager(this, this);
        updateLayout();
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);

        /* Stats */
        if (!m_manager.isConnecting()) {
            // The screen-open event is counted only when the manager is not in the middle of
            // connecting.
            Stats.onOpenSettings("account");
        }
    }

    @Override
    protected void onDestroy() {
        // The manager is destroyed before the base class tears the activity down.
        m_manager.destroy();
	    super.onDestroy();
    }

    private void updateLayout() {
        // The layout follows the current connection state. It is rebuilt on disconnect and on
        // configuration changes, because the disconnected branch also depends on dialog mode and
        // orientation.
        if (AccountManager.isConnected(this)) {
            setContentView(R.layout.account_connected);
            m_manager.setup(getContentView());
            findViewById(R.id.disconnect).setOnClickListener(this);
        } else {
            setContentView(R.layout.account_disconnected);
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single listener serves every provider button; it reads the provider from
                    // the tag set in the loop below.
                    final String provider = (String) v.getTag();
                    m_manager.connect(provider, true);
                }
            };
            final ViewGroup chooser = (ViewGroup) findViewById(R.id.chooser);
            for (String provider : m_manager.getProviders()) {
                // "MR" gets no chooser button. It is reached through the create and connect
                // buttons instead, which call connect with true and false.
                if (!provider.equals("MR")) {
                    final View button = m_manager.getButton(provider);
                    button.setOnClickListener(listener);
                    button.setTag(provider);
                    chooser.addView(button);
                }
            }
            // In full-screen portrait, create and connect are stacked and centred at their natural
            // width, with the divider hidden and margins cleared. In full-screen landscape, only
            // the icon is hidden.
            if (!isDialog() && !isLandscape()) {
                final LinearLayout buttons = (LinearLayout) findViewById(R.id.buttons);
                buttons.setOrientation(LinearLayout.VERTICAL);
                buttons.setGravity(Gravity.CENTER_HORIZONTAL);
                findViewById(R.id.create).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.divider).setVisibility(View.GONE);
                findViewById(R.id.connect).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                ViewUtils.setMargins(findViewById(R.id.create), 0, 0, 0, 0);
                ViewUtils.setMargins(findViewById(R.id.connect), 0, 0, 0, 0);
            }
            if (!isDialog() && isLandscape()) {
                findViewById(R.id.icon).setVisibility(View.GONE);
            }
            findViewById(R.id.create).setOnClickListener(this);
            findViewById(R.id.connect).setOnClickListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }


    /**
     * 
     * ConnectionManager.Listener
     * 
     */

    @Override
    public void onConnect(Account account, boolean firstTime) {
        // Favorites are reset only for an account that is not connecting for the first time.
        // finish(false) then closes the screen without starting another update.
        if (!firstTime) {
            resetFavorites(true);
        }
        finish(false);
    }

    @Override
    public void onUpdate() {
        // The update has finished, so the screen closes with finish(false), which does not start
        // another update.
        finish(false);
    }

    @Override
    public void onDisconnect() {
        updateLayout();
    }

    @Override
    public void onCancel() {
        closeSoftKeyboard();
    }


    /**
     *
     * BaseActivity
     *
     */

    @Override
    protected boolean onClick(int id) {
        boolean result = false;
        switch (id) {
            case R.id.disconnect:
                closeSoftKeyboard();
                m_manager.disconnect();
                result = true;
                break;
            case R.id.create:
                m_manager.connect("MR", true);
                result = true;
                break;
            case R.id.connect:
                m_manager.connect("MR", false);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onError(Throwable error) {
        boolean finish = false;
        if (m_update) {
            if (!isDialog()) {
                updateLayout();
            } else {
                finish = true;
            }
            m_update = false;
        }
        Log.e(error);
        showErrorMessage(error.getMessage(), finish);
    } 

    /**
     * 
     * BaseDialog
     * 
     */

    @Override
    public void showErrorMessage(CharSequence title, CharSequence message,
                                 CharSequence button, boolean finish) {
        // When finish is true, dismissing the message calls finish(false). That closes the screen
        // directly rather than going through finish(), which could start another update.
        showInformationMessage(title, message, button,
                !finish ? null : new Runnable() {
                    @Override
                    public void run() {
                        finish(false);
                    }
                });
    }


    /**
     * 
     * Private methods
     * 
     */

    private void closeSoftKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
    }

    private void finish(boolean sync) {
        // With sync true and a connected account, this starts an update and returns without
        // closing. The screen then closes in onUpdate, or onError handles a failure. In every
        // other case it closes at once.
        if (sync && AccountManager.isConnected(this)) {
            m_update = true;
            m_manager.update(getContentView());
        } else {
            super.finish();
        }
    }
    
    
    /**
     * 
     * Activity
     * 
     */

    @Override
    public void finish() {
        // Every close requested through finish() goes through the update path first.
        finish(true);
    } 
}
