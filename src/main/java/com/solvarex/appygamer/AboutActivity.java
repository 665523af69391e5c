/*
 * Shows the about screen, with logo, version, contact, licenses and terms, and hides two extra
 * features behind it. Every fifth click on the logo either turns debug mode off or asks for a
 * password. Debug mode is turned on only if the Base64 MD5 digest of that password matches a
 * stored value. After 30 seconds without a handled click, or on a long press of the logo, EASTER
 * adds an EasterEgg game view and turns the licenses and terms buttons into Play and High scores.
 * EasterEggDB calls back through NAME_GETTER for initials and through SCORES_SETTER to show the
 * score table.
 */
package com.solvarex.appygamer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.text.Html;
import android.ext.widget.DialogAdapter;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.easter.EasterEgg;
import com.solvarex.appygamer.easter.EasterEggDB;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.stats.StatsDE;

import java.security.MessageDigest;
import java.util.ArrayList;

@SuppressWarnings({"deprecation","NonConstantFieldWithUpperCaseName"})
public class AboutActivity extends BaseActivity implements View.OnLongClickListener {
    
    /**
     * 
     * Attributes
     * 
     */
    
    private int m_count = 0;
    // Null until EASTER runs. Once set, it makes onClick treat the licenses and terms buttons as
    // game controls, and it stops EASTER from building the game a second time.
    private EasterEgg m_easter;
    // The last initials entered. They are loaded from the "nickname" preference when the game
    // appears, pre-filled in the initials dialog and saved in onSavePreferences.
    private String m_nickname;
    private TextView m_score;
    private Button m_start, m_scores;
    // The best score. It is loaded from the "score" preference when the game appears, raised in
    // stopGame and saved in onSavePreferences.
    private int m_best;

    
    /**
     * 
     * Activity
     * 
     */

    @SuppressWarnings("MagicNumber")

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args) {
        if (isDialog()) {
            setDialogContentView(R.layout.splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        } else {
            setContentView(R.layout.splash);
        }
        // The logo takes both kinds of press: a click advances the debug counter, and a long click
        // shows the game at once.
        findViewById(R.id.logo).setOnClickListener(this);
        findViewById(R.id.logo).setOnLongClickListener(this);
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.contact).setOnClickListener(this);
        findViewById(R.id.contact).setVisibility(View.VISIBLE);
        findViewById(R.id.licenses).setOnClickListener(this);
        findViewById(R.id.cgu).setOnClickListener(this);
        final View rainbow = findViewById(R.id.rainbow);
        // The rainbow strip and the sponsor view are shown together, and only when isRainbow is
        // true.
        rainbow.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);
        final View sponsor = findViewById(R.id.sponsor);
        sponsor.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);
        final View publisher = findViewById(R.id.publisher);
        // The publisher line is hidden when the publisher name is the same as the app name.
        publisher.setVisibility(getPublisherName().equals(getAppName()) ? View.GONE : View.VISIBLE);
        final TextView version = (TextView) findViewById(R.id.version);
        version.setText(getAppVersion());
    }

    @Override
    protected void onPause() {
        // Removing the pending EASTER stops the game from appearing while the screen is paused.
        // onResume posts it again with a fresh 30-second delay.
        removeCallbacks(EASTER);
        super.onPause();
    }

    @Override
    protected void onResume(boolean restart) {

        postDelayed(EASTER, 30000);
        super.onResume(restart);

        /* Stats */
        Stats.onOpenAbout();
    }
     
    @Override
    protected boolean onClick(int id) {

        // The licenses and terms ids keep their normal dialogs until m_easter exists; after that
        // they start the game and show the high scores.
        switch (id) {
            case R.id.logo:
                debug();
                break;
            case R.id.contact:
                HelpActivity.showConversation(this, "about");
                break;
            case R.id.licenses:
                if (m_easter != null) {
                    startGame();
                } else {
                    showLicenses();
                }
                break;
            case R.id.cgu:
                if (m_easter != null) {
                    showHighScores();
                } else {
                    showCgu();
                }
                break;
            default:
                // Unhandled ids return here, before the reset below, so they do not restart the
                // countdown.
                return false;
        }

        /* Easter Egg */
        removeCallbacks(EASTER);
        // Every handled click restarts the 30-second countdown, so the game appears on its own
        // only after 30 seconds with no handled click.
        postDelayed(EASTER, 30000);
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = true;
        switch (v.getId()) {
            case R.id.logo:
                // The pending run is cancelled before EASTER runs directly, so it cannot fire
                // again later. EASTER does nothing if the game already exists.
                removeCallbacks(EASTER);
                EASTER.run();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private void showLicenses() {
        showWebView(getString(R.string.dialog_licenses_title),
                "file:///android_asset/licenses.html", null, "licenses");
    }

    private void showCgu() {
        View view = null;
        // Only when the region id is 9 and the device is not a tablet does the terms dialog get an
        // extra checked row, which turns StatsDE collection on or off. Otherwise view stays null
        // and showWebView gets no extra view.
        if (API.getRegionId() == 9 && !isTablet()) {
            view = DialogAdapter.inflate(this, android.R.layout.select_dialog_multichoice);
            final CheckedTextView check = (CheckedTextView) view;
            check.setText("Anonyme Datenerfassung");
            check.setChecked(StatsDE.isEnabled(this));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is toggled first, and its new checked state is then saved, so the
                    // check mark and the stored setting always match.
                    check.toggle();
                    StatsDE.setEnabled(AboutActivity.this, check.isChecked());
                }
            });
        }
        showWebView(getString(R.string.dialog_cgu_title),
                API.getUrl("cgu"), view, "cgu");
    }

    // Hashes the UTF-8 bytes of the text with MD5 and Base64-encodes the 16-byte digest without
    // line breaks, which gives a 24-character string. If anything throws, it returns the empty
    // string.
    private static String MD5(final String password) {
        String result = "";
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            result = Base64.encodeToString(
                    md.digest(password.getBytes("UTF-8")),
                    Base64.NO_WRAP);
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    private void debug() {
        // m_count counts logo clicks and is reset to 0 on the fifth one, so clicks 5, 10, 15 and
        // so on each act.
        m_count++;
        if (m_count == 5) {
            final boolean DEBUG = getSharedPreferences().getBoolean("debug", false);
            // When debug mode is already on, the fifth click turns it off straight away; otherwise
            // the password dialog is shown first.
            if (DEBUG) {
                setDebug(false);
            } else {
                showPassword();
            }
            m_count = 0;
        }
    }

    private void showPassword() {
        // The themed context makes the EditText and its padding frame use the app theme inside the
        // AlertDialog.
        final Context context = new ContextThemeWrapper(this, R.style.Theme);
        final EditText edit = new AppCompatEditText(context);
        edit.setBackgroundDrawable(null);
        edit.setInputType(129);
        edit.setHint("Password");
        final FrameLayout layout = new FrameLayout(context);
        layout.setPadding(dip(20), dip(8), dip(20), dip(8));
        layout.addView(edit);
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.debug_title))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        // Only an entry whose digest equals the stored string turns debug mode on;
                        // any other entry just shows a toast.
                        if (MD5(edit.getText().toString()).equals("bE3pzie20M+3r4bPWMNBFw==")) {
                            setDebug(true);
                        } else {
                            makeToast("Invalid password");
                        }
                    }
                })
                .create();
        // Opens the dialog with the keyboard already showing, and pans the window so the field
        // stays visible.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        showDialog(dlg, "password");
    }

    private void setDebug(boolean debug) {
        // The flag is written with apply(), so the call returns before the write reaches storage;
        // the toast shows the new state right away.
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("debug", debug);
        editor.apply();
        makeToast(getString(R.string.debug_title) + ": " + (debug ? "ON" : "OFF"));
    }


    /**
     * 
     * Easter
     * 
     */

    private final Runnable EASTER = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the activity is destroyed or the game has been added, so a delayed
            // post and a long press cannot both build the game.
            if (!isDestroyed() && m_easter == null) {
                m_easter = new EasterEgg(AboutActivity.this);
                m_easter.setOnGameOverListener(new EasterEgg.OnGameOverListener() {
                    @Override
                    public void onGameOver() {
                        stopGame();
                    }
                });
                final ViewGroup content = (ViewGroup) getContentView();
                // Index 0 puts the game view first among the content's children, so it is drawn
                // behind the existing views.
                content.addView(m_easter, 0);
                m_start = (Button) findViewById(R.id.licenses);
                m_start.setText("Play!");
                m_scores = (Button) findViewById(R.id.cgu);
                m_scores.setText("High scores");
                m_best = getPreferences().getInt("score", 0);
                m_nickname = getPreferences().getString("nickname", null);
                // The version TextView is reused as the scoreboard from here on, starting at
                // "Score: 0" and the stored best.
                m_score = (TextView) findViewById(R.id.version);
                m_score.setText(String.format("Score: %s\nBest: %s", 0, m_best));
                fadeIn(m_easter);
                fadeOut(findViewById(R.id.logo));
                fadeOut(findViewById(R.id.publisher));
            }
        }
    };

    private void fadeIn(View v) {
        // fadeIn animates only a view that is not visible, and fadeOut only a view that is, so
        // repeated calls do not replay the animation.
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    private void fadeOut(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            v.setVisibility(View.GONE);
        }
    }

    private void startGame() {
        // Both buttons stay disabled while a game runs, so Play cannot restart it and the high
        // score table cannot open in the middle. stopGame, called from the game-over listener,
        // enables them again.
        m_start.setEnabled(false);
        m_start.setClickable(false);
        m_scores.setEnabled(false);
        m_scores.setClickable(false);
        m_score.setVisibility(View.GONE);
        m_easter.start();
    }

    private void stopGame() {
        m_start.setEnabled(true);
        m_start.setClickable(true);
        m_scores.setEnabled(true);
        m_scores.setClickable(true);
        final int score = m_easter.getScore();
        // Only a strictly higher score is recorded. With a best of 300, a score of 300 leaves the
        // table and m_best as they were, and 301 is added.
        if (score > m_best) {
            addScore(score);
            m_best = score;
        }
        m_score.setVisibility(View.VISIBLE);
        m_score.setText(String.format("Score: %s\nBest: %s", score, m_best));
    }

    private void addScore(int score) {
        // EasterEggDB gets NAME_GETTER so it can ask for initials, and SCORES_SETTER so it can
        // deliver the updated table.
        EasterEggDB.addScore(this, score, NAME_GETTER, SCORES_SETTER);
    }

    private void showInput(final EasterEggDB.NameSetter setter) {
        final Context context = new ContextThemeWrapper(this, R.style.Theme);
        final EditText edit = new AppCompatEditText(context);
        edit.setBackgroundDrawable(null);
        edit.setInputType(4097);
        // The length filter limits initials to 3 characters.
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        edit.setText(m_nickname);
        edit.setHint("Enter your initials");
        final FrameLayout layout = new FrameLayout(context);
        layout.setPadding(dip(20), dip(8), dip(20), dip(8));
        layout.addView(edit);
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("You made a high score!")
                .setView(layout)
                .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        // An empty entry reopens the dialog with the same setter, so setName is
                        // only ever called with non-empty text.
                        if (edit.getText().length() > 0) {
                            m_nickname = edit.getText().toString();
                            setter.setName(m_nickname);
                        } else {
                            showInput(setter);
                        }
                    }
                })
                .create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        showDialog(dlg, "high score");
    }

    private void showHighScores() {
        // The table comes back later through SCORES_SETTER and is then shown by the overload
        // below.
        EasterEggDB.getHighScores(this, SCORES_SETTER);
    }

    private void showHighScores(ArrayList<EasterEggDB.HighScore> scores) {
        // Spaces become &nbsp; and newlines become <br> so the monospaced columns stay aligned in
        // HTML. Null entries show a blank score and name.
        final StringBuffer buf = new StringBuffer("RANK   SCORE   NAME");
        // Example for i = 0 and a score of 420 by "AB": the rank "1ST" is right-padded to "1ST ",
        // the score becomes "......420", and the name becomes ".AB" and then " .AB". The row reads
        // "1ST  ......420  .AB".
        int i = 0;
        for (EasterEggDB.HighScore score : scores) {
            buf.append(String.format("\n%s %s %s", pad(pos(i + 1), ' ', 4, false),
                    pad(score != null ? "" + score.score : "", '.', 9, true),
                    pad(pad(score != null ? score.name : "", '.', 3, true), ' ', 4, true)));
            i++;
        }
        String msg = buf.toString().replace(" ", "&nbsp;").replace("\n", "<br>");
        showInformationMessage("High scores",
                Html.fromHtml("<tt>" + msg + "</tt>"),
                getString(R.string.close), null);
    }

    // The ranks 11, 12 and 13 always get TH. Any other rank uses its last digit, for example 1
    // gives 1ST, 22 gives 22ND, 13 gives 13TH and 24 gives 24TH.
    private static String pos(int rank) {
        String pos;
        switch (rank) {
            case 11:
            case 12:
            case 13:
                pos = "TH";
                break;
            default:
                switch (rank % 10) {
                    case 1:
                        pos = "ST";
                        break;
                    case 2:
                        pos = "ND";
                        break;
                    case 3:
                        pos = "RD";
                        break;
                    default:
                        pos = "TH";
                        break;
                }
        }
        return rank + pos;
    }

    // Pads up to size: left true pads on the left, false on the right. Text already at size or
    // longer is returned unchanged.
    private static String pad(String text, char pad, int size, boolean left) {
        while (text.length() < size) {
            text = left ? (pad + text) : (text + pad);
        }
        return text;
    }

    // Passes EasterEggDB's request for a name to the initials dialog, which hands the answer back
    // through the given setter.
    private final EasterEggDB.NameGetter NAME_GETTER = new EasterEggDB.NameGetter() {
        @Override
        public void getName(EasterEggDB.NameSetter setter) {
            showInput(setter);
        }
    };

    // addScore and showHighScores both pass this object, so both routes end in the same high-score
    // dialog.
    private final EasterEggDB.HighScoresSetter SCORES_SETTER = new EasterEggDB.HighScoresSetter() {
        @Override
        public void setHighScores(ArrayList<EasterEggDB.HighScore> scores) {
            showHighScores(scores);
        }
    };

    @Override
    protected void onSavePreferences(SharedPreferences.Editor editor) {
        // Uses the same keys that EASTER reads, so the best score and the initials carry over to
        // the next time the game appears.
        editor.putInt("score", m_best);
        editor.putString("nickname", m_nickname);
        super.onSavePreferences(editor);
    }
}
