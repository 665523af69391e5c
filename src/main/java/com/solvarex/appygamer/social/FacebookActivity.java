/*
 * Shares content to a Facebook feed. On creation it builds a client from an id obtained through
 * API.getUrl, copies the launching intent's extras into feed dialog parameters and opens the
 * dialog straight away. Results from activities started during the dialog are passed back to the
 * client. The dialog's listener closes the activity on completion or cancel, and reports any
 * failure.
 */
package com.solvarex.appygamer.social;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Bundle;

import com.facebook.android.helpers.FbClient;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;

public class FacebookActivity extends Activity {

    /* Constantes */
    public static final String EXTRA_NAME = "android.intent.extra.SUBJECT";
    /**
     * EXTRA_NAME and EXTRA_LINK reuse the standard share subject and text keys, so an ordinary
     * share intent fills in the name and the link.
     */
    public static final String EXTRA_LINK = "android.intent.extra.TEXT";
    public static final String EXTRA_CAPTION = "social.intent.extra.CAPTION";
    public static final String EXTRA_DESCRIPTION = "social.intent.extra.DESCRIPTION";
    public static final String EXTRA_MEDIA = "social.intent.extra.MEDIA";
    private static final String APP_ID = API.getUrl("facebook");

    /* Membres */
    private FbClient m_client;

    /* Initialisation de l'activité */
    @Override
    protected void onCreate(Bundle save, Object[] args) {
        // The client must exist before stream_publish runs, because the dialog is opened from this
        // same onCreate.
        m_client = new FbClient(APP_ID);
        stream_publish(getIntent().getExtras());
    }

    /* Résultat de session */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The client receives the result before the base class handles it.
        m_client.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Ajoute le paramètre s'il existe */
    private void addParam(Bundle params, String key, String value) {
        // Null values are skipped, so an extra missing from the intent leaves its key out of the
        // dialog parameters entirely.
        if (value != null) params.putString(key, value);
    }

    /* Affiche la boite de dialogue de partage */
    private void stream_publish(Bundle extra) {
        Bundle params = new Bundle();
        addParam(params, "name", extra.getString(EXTRA_NAME));
        addParam(params, "link", extra.getString(EXTRA_LINK));
        addParam(params, "caption", extra.getString(EXTRA_CAPTION));
        addParam(params, "description", extra.getString(EXTRA_DESCRIPTION));
        addParam(params, "picture", extra.getString(EXTRA_MEDIA));
        // Opens the "feed" dialog and requests no extra permissions (empty array).
        m_client.dialog(this, "feed", params, new String[0], new FbClient.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // A toast appears only when the response carries post_id. A completion without it
                // still closes the activity, but silently.
                if (values.containsKey("post_id")) makeToast(getResources().getString(R.string.fb_published));
                finish();
            }

            @Override
            public void onError(Throwable throwable) {
                error(throwable);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    /* Affiche une erreur */
    private void error(Throwable t) {
        Log.e(t);
        showErrorMessage(t.getMessage(), true);
    }
}
