/*
 * Lets the user sign in to Twitter with a username and password and then post a status. When
 * launched with ACTION_DIAL, it only signs in and hands the token back to the caller. onCreate
 * restores a saved token pair and goes straight to the message editor; otherwise it prefills the
 * login form from shared preferences. The connect button fetches a token in a background task,
 * then either returns it or shows the editor, and the send button posts the edited text in a
 * second task. m_token is shared by these tasks, the saved state and the result intent, and both
 * tasks use one progress dialog.
 */
package com.solvarex.appygamer.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.twitter.android.TwitterClient;

import java.io.IOException;

public class TwitterActivity extends Activity implements View.OnClickListener, TextWatcher {

    /* Constantes */
    public static final String EXTRA_MESSAGE = "android.intent.extra.TEXT";
    /**
     * When the launching intent carries this action, a successful connect returns the token
     * instead of opening the message editor.
     */
    public static final String ACTION_DIAL = "social.intent.action.DIAL";
    private static final String CONSUMER_KEY = API.getUrl("twitter_key");
    private static final String CONSUMER_SECRET = API.getUrl("twitter_secret");

    /* Membres */
    private TwitterClient m_twitter;
    /**
     * One progress dialog is reused by both tasks. It cannot be cancelled by the user, and
     * onDestroy dismisses it so it does not outlive the activity.
     */
    private ProgressDialog m_progress;

    /* Données OAuth */
    private String[] m_token;

    /* Initialisation de l'activité */
    @Override
    protected void onCreate(Bundle save, Object[] args) {
        setContentView(R.layout.twitter);
        m_twitter = new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);
        // If the saved state has no token, getStringArray gives null and indexing it throws. The
        // catch swallows this and leaves m_token null, so the login form is shown below.
        if (save != null) try {
            m_token = save.getStringArray("token");
            m_twitter.setToken(m_token[0], m_token[1], false);
        } catch (Exception ignore) { }
        m_progress = new ProgressDialog(this);
        m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_progress.setCancelable(false);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        // A null token means the user has not signed in yet, so the form is prefilled. A restored
        // token skips the form and goes straight to editing.
        if (m_token == null) {
            restoreSession();
        } else {
            editMessage();
        }
    }

    /* Libération des ressources */
    @Override
    protected void onDestroy() {
        m_progress.dismiss();
        super.onDestroy();
    }

    // ------------------------------------------- Données Persistantes ------------------------------------------------

    /* Sauvegarde le nom d'utilisateur et le mot de passe */
    private void saveSession(String username, String password) {
        // Both values are written through one editor and committed together. Null arguments
        // overwrite the stored credentials.
        SharedPreferences.Editor prefs = getSharedPreferences("twitter").edit();
        prefs.putString("username", username);
        prefs.putString("password", password);
        prefs.commit();
    }

    /* Restaure le nom d'utilisateur et le mot de passe */
    private void restoreSession() {
        SharedPreferences prefs = getSharedPreferences("twitter");

        /* Récupération du nom d'utilisateur */
        String username = prefs.getString("username", null);
        ((EditText)findViewById(R.id.username)).setText(username);

        // The stored password fills its field as is, and the save checkbox below is checked on
        // every restore, whatever was stored.
        String password = prefs.getString("password", null);
        ((EditText)findViewById(R.id.password)).setText(password);

        /* Sauvegarde de la session */
        boolean saveSession = true;
        ((CheckBox)findViewById(R.id.session)).setChecked(saveSession);
    }

    // ---------------------------------------- Connexion et envoi du message ------------------------------------------

    /* Ferme le clavier virtuel */
    private void closeSoftKeyboard() {
        EditText edit = (EditText)findViewById(R.id.password);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The password field's window token tells the input manager which window's keyboard to
        // hide.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /* Traitement des évènements */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.connect:
                closeSoftKeyboard();
                String username = ((EditText)findViewById(R.id.username)).getText().toString();
                String password = ((EditText)findViewById(R.id.password)).getText().toString();
                // Both fields must be non-empty; otherwise a toast is shown and no connection
                // starts. With the box unchecked, the stored values are overwritten with null
                // before connecting, so the next launch shows empty fields.
                if (username.length() != 0 && password.length() != 0) {
                    boolean saveSession = ((CheckBox)findViewById(R.id.session)).isChecked();
                    if (saveSession) saveSession(username, password);
                    else saveSession(null, null);
                    connect(username, password);
                } else makeToast(getResources().getString(R.string.twitter_session_error));
                break;
            case R.id.send:
                closeSoftKeyboard();
                String msg = ((EditText)findViewById(R.id.message)).getText().toString();
                send(msg);
                break;
            default: break;
        }
    }

    /* Connexion à la session twitter */
    private void connect(final String username, final String password) {
        new AsyncTask<Void>(this) {
            @Override
            protected void onPreExecute() {
                showProgress(getResources().getString(R.string.twitter_connecting));
            }
            @Override
            protected void doInBackground() throws Exception {
                try {
                    // publishProgress is reached only when getToken returns, so onProgressUpdate
                    // runs only after a successful sign-in. An IOException instead shows the
                    // connect error without finishing, which leaves the form open for another try.
                    m_token = m_twitter.getToken(username, password);
                    publishProgress((Void)null);
                } catch (IOException e) {
                    error(getResources().getString(R.string.twitter_connect_error), e, false);
                }
            }
            @Override
            protected void onProgressUpdate(Void progress) {
                /* Connexion seule : le jeton revient à l'appelant */
                if (ACTION_DIAL.equals(getIntent().getAction())) {
                    // The result holds the token, its secret and the username. Index 0 is read as
                    // the token and index 1 as the secret, the same order onCreate passes to
                    // setToken.
                    setResult(RESULT_OK, new Intent().putExtra("social.intent.extra.TOKEN", m_token[0]).putExtra("social.intent.extra.TOKEN_SECRET", m_token[1]).putExtra("social.intent.extra.USERNAME", username));
                    finish();
                } else editMessage();
            }
            @Override
            protected void onPostExecute() {
                // This runs after both success and a caught failure, so the progress dialog is
                // dismissed either way.
                hideProgress();
            }
        }.execute();
    }

    /* Edition du message */
    private void editMessage() {
        EditText edit = (EditText)findViewById(R.id.message);
        edit.addTextChangedListener(this);
        // The watcher is attached before setText, so the counter also updates for the prefilled
        // text.
        edit.setText(getIntent().getExtras().getString(EXTRA_MESSAGE));
        ((ViewFlipper)findViewById(R.id.flipper)).setDisplayedChild(1);
    }

    /* Surveillance du message */
    public void afterTextChanged(Editable editable) { }

    /* Surveillance du message */
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    /* Surveillance du message */
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Shows how many characters are left out of 140. For example, 150 typed characters gives
        // -10, because nothing clamps the value.
        String msg = getResources().getString(R.string.twitter_info, 140 - text.length());
        ((TextView)findViewById(R.id.count)).setText(msg);
    }

    /* Envoi du message */
    private void send(final String msg) {
        new AsyncTask<Void>(this) {
            @Override
            protected void onPreExecute() {
                showProgress(getResources().getString(R.string.twitter_sending));
            }
            @Override
            protected void doInBackground() throws Exception {
                try {
                    m_twitter.setStatus(msg);
                    publishProgress((Void)null);
                } catch (IOException e) {
                    // Unlike a connect failure, a send failure passes true as the finish flag to
                    // showErrorMessage.
                    error(getResources().getString(R.string.twitter_send_error), e, true);
                }
            }
            @Override
            protected void onProgressUpdate(Void progress) {
                makeToast(getResources().getString(R.string.twitter_sent));
                finish();
            }
            @Override
            protected void onPostExecute() {
                hideProgress();
            }
        }.execute();
    }

    // ------------------------------------------------ Boîtes de messages --------------------------------------------

    /* Affiche la boîte de dialogue d'attente */
    private void showProgress(String message) {
        m_progress.setMessage(message);
        m_progress.show();
    }

    /* Cache la boîte de dialogue d'attente */
    private void hideProgress() {
        m_progress.dismiss();
    }

    /* Affiche une erreur */
    private void error(final String msg, final Exception e, final boolean finish) {
        // error is called from doInBackground, so the log and the message are posted with
        // runOnUiThread instead of being run directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(e);
                showErrorMessage(msg, finish);
            }
        });
    }

    // ----------------------------------------------- Gestion de l'activité ------------------------------------------

    /* Préparation de sauvegarde de l'état de l'activité */
    @Override
    protected void onSaveInstanceState(Bundle save) {
        // m_token is still null if the user never signed in, and onCreate then falls back to the
        // login form when the activity is recreated.
        save.putStringArray("token", m_token);
        super.onSaveInstanceState(save);
    }
}
