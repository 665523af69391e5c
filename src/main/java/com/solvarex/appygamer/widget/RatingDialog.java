/*
 * Decides when to ask for an app rating and runs the chain of dialogs that follows. shouldShow
 * combines market support, an opt-out flag, a per-process shown flag and two saved countdowns, one
 * for sessions and one for updates. show marks the prompt as shown, refills any spent countdown
 * and opens a first dialog whose Yes leads to a rate dialog and whose No leads to a feedback
 * dialog. In both follow-up dialogs OK stops session counting, Cancel turns it back on, and the
 * dismiss callback stores the never-again check state as the opt-out. All state sits in the
 * "rating_dialog" preferences file, which onReset clears.
 */
package com.solvarex.appygamer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.preference.Preferences;
import android.ext.widget.AlertUtils;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.HelpActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.stats.Stats;

public final class RatingDialog {

    /**
     * Preference keys inside the rating_dialog file.
     */
    private static final String SESSION_ENABLED = "session_enabled";
    private static final String SESSIONS_LEFT = "sessions_left";
    private static final String UPDATES_LEFT = "updates_left";
    private static final String DISABLED = "disabled";

    /**
     * Label sent with each Yes or No choice made in the first dialog.
     */
    private static final String DIALOG_STATS_FILTER = "rate app";

    // Prevents showing the dialog again until onReset
    private static boolean m_wasDisplayed = false;


    /**
     * A count triggers only at exactly 0. An unset count reads as -1, so nothing triggers until a
     * value has been stored.
     */
    public static boolean shouldShow(Context context) {

        // market is supported
        // AND user has not disabled the dialog
        // AND dialog was not shown yet
        // AND sessions or updates count reached

        return BaseActivity.isMarketSupported(context) && !isShowDisabled(context) && !m_wasDisplayed && (isSessionCountReached(context) || isUpdateCountReached(context));
    }

    public static void show(Activity activity) {
        // The flag is set before the dialog opens, so shouldShow stays false for the rest of the
        // process even if the dialog is dismissed unanswered.
        m_wasDisplayed = true;
        // Refills only spent or unset countdowns, sessions to 8 and updates to 3; a count still
        // above zero is left as it is.
        resetCounters(activity);

        activity.showDialog(getOpinionDialog(activity));
    }

    // Internal
    //
    private static AlertDialog getOpinionDialog(final Activity activity) {

        AlertDialog dialog = AlertUtils.createDialog(activity,
                activity.getString(R.string.dialog_opinion_title),
                activity.getString(R.string.dialog_opinion_message, activity.getAppName()),
                activity.getString(R.string.yes),
                activity.getString(R.string.not_really), new AlertUtils.AlertListener() {

                    @Override
                    protected void onOk() {
                        Stats.onOpenDialog(DIALOG_STATS_FILTER, "Yes");
                        // Yes is recorded first and then leads to the store rating dialog; No
                        // leads to the feedback dialog.
                        activity.showDialog(getRateAppDialog(activity));
                    }

                    @Override
                    protected void onCancel() {
                        Stats.onOpenDialog(DIALOG_STATS_FILTER, "No");
                        activity.showDialog(getSupportDialog(activity));
                    }
                });

        // No callback when the dialog is cancelled

        dialog.setOnCancelListener(null);

        return dialog;
    }

    private static AlertDialog getSupportDialog(final Activity activity) {
        return AlertUtils.createDialog(activity,
                activity.getString(R.string.dialog_feedback_title),
                activity.getString(R.string.dialog_feedback_message),
                activity.getString(R.string.sure),
                activity.getString(R.string.no_thanks),
                activity.getString(R.string.never_again), false, new AlertUtils.AlertListener() {

                    @Override
                    protected void onOk() {
                        RatingDialog.onOk(activity);
                        // OK stops session counting before the help conversation opens with the
                        // "rating" tag.
                        HelpActivity.showConversation(activity, "rating");
                    }

                    @Override
                    protected void onCancel() {
                        RatingDialog.onCancel(activity);
                    }

                    @Override
                    protected void onDismiss() {
                        // isChecked gives the state of the never-again option: checked turns
                        // future prompts off, and unchecked stores false, which clears an earlier
                        // opt-out.
                        RatingDialog.onNever(activity, isChecked());
                    }
                });
    }

    private static AlertDialog getRateAppDialog(final Activity activity) {
        return AlertUtils.createDialog(activity,
                activity.getString(R.string.dialog_rate_app_title),
                activity.getString(R.string.dialog_rate_app_message, activity.getAppName()),
                activity.getString(R.string.sure),
                activity.getString(R.string.no_thanks),
                activity.getString(R.string.never_again), false, new AlertUtils.AlertListener() {

                    @Override
                    protected void onOk() {
                        RatingDialog.onOk(activity);
                        // OK stops session counting before the app's store page opens.
                        BaseActivity.openDetails(activity);
                    }

                    @Override
                    protected void onCancel() {
                        RatingDialog.onCancel(activity);
                    }

                    @Override
                    protected void onDismiss() {
                        RatingDialog.onNever(activity, isChecked());
                    }
                });
    }

    private static void onOk(Activity activity) {
        setSessionCountEnabled(activity, false);
    }

    private static void onCancel(Activity activity) {
        // Cancel turns session counting back on, so the prompt can return once the session
        // countdown reaches 0.
        setSessionCountEnabled(activity, true);
    }

    private static void onNever(Activity activity, boolean checked) {
        setShowDisabled(activity, checked);
    }

    public static void onReset(Context context) {
        m_wasDisplayed = false;

        // Clears every key in the rating file, so both counts become unset (-1) and session
        // counting returns to its default of true.
        getPreferences(context).edit().clear().apply();
    }

    private static boolean isUpdateCountReached(Context context) {
        return getUpdatesLeft(context) == 0;
    }

    private static boolean isSessionCountReached(Context context) {
        // Sessions count only while counting is enabled; the update countdown has no such switch.
        return isSessionCountEnabled(context) && getSessionsLeft(context) == 0;
    }

    private static void resetCounters(Context context) {
        // For example, a stored 2 stays 2, while -1 or 0 becomes 8.
        if (getSessionsLeft(context) <= 0) {
            setSessionsLeft(context, 8);
        }
        if (getUpdatesLeft(context) <= 0) {
            setUpdatesLeft(context, 3);
        }
    }

    private static void setUpdatesLeft(Context context, int count) {
        setSavedCount(context, UPDATES_LEFT, count);
    }

    private static int getUpdatesLeft(Context context) {
        return getSavedCount(context, UPDATES_LEFT);
    }

    private static void setSessionsLeft(Context context, int count) {
        setSavedCount(context, SESSIONS_LEFT, count);
    }

    private static int getSessionsLeft(Context context) {
        return getSavedCount(context, SESSIONS_LEFT);
    }

    private static void setSavedCount(Context context, String name, int count) {
        // Negative counts are stored as 0, so a countdown can reach its 0 trigger but cannot go
        // below it.
        getPreferences(context).edit().putInt(name, Math.max(count, 0)).apply();
    }

    private static int getSavedCount(Context context, String name) {
        // -1 marks a count that was never saved or was cleared by onReset.
        return getPreferences(context).getInt(name, -1);
    }

    private static void setShowDisabled(Context context, boolean disabled) {
        getPreferences(context).edit().putBoolean(DISABLED, disabled).apply();
    }

    private static boolean isShowDisabled(Context context) {
        return getPreferences(context).getBoolean(DISABLED, false);
    }

    private static void setSessionCountEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(SESSION_ENABLED, enabled).apply();
    }

    private static boolean isSessionCountEnabled(Context context) {
        return getPreferences(context).getBoolean(SESSION_ENABLED, true);
    }

    private static SharedPreferences getPreferences(Context context) {
        // A named file kept apart from the default preferences, so onReset can clear it without
        // touching other settings.
        return Preferences.getSharedPreferences(context, "rating_dialog");
    }
}
