/*
 * Shows a first-run disclaimer or terms dialog before letting the caller continue. show picks one
 * of three paths: the disclaimer dialog while isValidated returns false, else the terms-only
 * dialog while shouldShowCgu holds, else it runs next at once. Both dialogs run next on OK and
 * finish the activity on Cancel or back, and accepting the disclaimer also clears the terms flag.
 * Lasting state is two preference flags, "disclaimer" in the SplashActivity store and "cgu" in the
 * default store, plus one static field holding the dialog on screen so that a new dialog dismisses
 * the old one.
 */
package com.solvarex.appygamer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.preference.Preferences;
import android.ext.widget.DialogAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.blinkfeed.Blinkfeed;
import com.huawei.Huawei;
import com.solvarex.appygamer.Config;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.SplashActivity;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.stats.Stats;

public final class Disclaimer {

    /**
     * The dialog currently shown by showDialog, or null once it has been dismissed; it is static,
     * so it is shared by every activity that uses this class.
     */
    private static Dialog m_dlg = null;

    /**
     * Stores whether the disclaimer must be shown again, in the preferences tied to
     * SplashActivity; isRequired reads it with a default of true, so a fresh install starts out
     * required.
     */
    private static void setRequired(Context context, boolean disclaimer) {
        SharedPreferences.Editor prefs = Preferences.getSharedPreferences(context, SplashActivity.class).edit();

        prefs.putBoolean("disclaimer", disclaimer);
        prefs.apply();
    }

    private static boolean isRequired(Context context) {
        return Preferences.getSharedPreferences(context, SplashActivity.class).getBoolean("disclaimer", true);
    }

    /**
     * Returns false only while the flag is set and the device matches one of the two vendor
     * preload checks. In every other case it clears the flag as a side effect and returns true, so
     * later calls go straight past the check.
     */
    public static boolean isValidated(final Context context) {

        boolean validated = true;

        // Validation is required ?

        if (isRequired(context)) {

            // System preloads on China ROMs stay unvalidated and keep the required attribute

            if (Config.isPreload(context)) {

                // HTC devices with Blinkfeed on a China ROM

                if (Blinkfeed.isEnabled(context) && Blinkfeed.isChinaROM(context)) {
                    // Returning here leaves the flag set, so the dialog is shown again on every
                    // launch of such a device.
                    return false;
                }
                else {

                    // HUAWEI preloads

                    if (Huawei.isPreload(context)) {
                        return false;
                    }
                }
            }
            // Reaching here means the flag was set but no preload rule applied; clearing it counts
            // the disclaimer as accepted without any dialog.
            setRequired(context, false);
        }
        return validated;
    }

    private static void onValidated(Context context, boolean checked) {

        // Disclaimer is asked again next time unless the box was checked
        // CGU are accepted along with the disclaimer

        setRequired(context, !checked);
        setShowCgu(context, false);
        Stats.onDisclaimerValidated(context);
    }

    private static void showDisclaimerDialog(final Activity activity, final Runnable next) {

        final Context context = activity;
        // One-element array, so the click listener built in getCheckView can write the state that
        // the OK handler reads later; it starts true, matching the initial check mark.
        final boolean checked[] = { true };

        final LinearLayout view = (LinearLayout) DialogAdapter.inflate(context, R.layout.disclaimer);

        // The checkbox row is appended below the inflated layout with weight 0, so it keeps its
        // natural height.
        view.addView(getCheckView(context, checked), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F));

        final TextView text = (TextView) view.findViewById(R.id.text);
        // The message is formatted with the publisher and app names that the activity supplies.
        text.setText(context.getString(R.string.disclaimer_message, activity.getPublisherName(), activity.getAppName()));

        if (Huawei.isPreload(context)) {
            // On the vendor preload an extra paragraph is placed before the main message,
            // separated from it by a blank line.
            text.setText(TextUtils.concat(context.getString(R.string.disclaimer_huawei_message), "\n\n", text.getText()));
        }

        if (shouldShowCgu(context)) {

            // Add CGU text + clickable link

            text.setText(TextUtils.concat(text.getText(), "\n\n", getCguText(activity)));
            // LinkMovementMethod lets taps reach the ClickableSpan built by getCguText; without it
            // the link text would not respond.
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // OK records acceptance and then runs next, while Cancel and back both finish the
        // activity, so next runs only after acceptance.
        showDialog(new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_disclaimer_title, activity.getAppName()))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onValidated(context, checked[0]);
                        next.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                })
                .create());
    }

    /**
     * Builds a single checkable row from the platform multichoice layout, whose root is a
     * CheckedTextView, with text at 90% of its default size; for example 20 px becomes 18 px.
     */
    private static View getCheckView(final Context context, final boolean checked[]) {

        final View view = DialogAdapter.inflate(context, android.R.layout.select_dialog_multichoice);

        final CheckedTextView check = (CheckedTextView) view;
        check.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (check.getTextSize() * 0.9F));
        check.setText(context.getString(R.string.disclaimer_check));
        check.setChecked(checked[0]);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckedTextView does not toggle itself on click, so the listener toggles it and
                // copies the new state into the shared array.
                check.toggle();
                checked[0] = check.isChecked();
            }
        });
        return view;
    }

    /**
     * The terms flag lives in the default preferences, not in the SplashActivity store that holds
     * the disclaimer flag.
     */
    private static void setShowCgu(Context context, boolean show) {
        SharedPreferences.Editor prefs = Preferences.getSharedPreferences(context).edit();

        prefs.putBoolean("cgu", show);
        prefs.apply();
    }

    /**
     * True only when the feature check passes and the terms flag has not been cleared; the flag
     * defaults to true, so the terms keep showing until OK is pressed in either dialog.
     */
    private static boolean shouldShowCgu(Context context) {
        return Blinkfeed.isEnabled(context) && Preferences.getSharedPreferences(context).getBoolean("cgu", true);
    }

    /**
     * Terms-only dialog, used once the disclaimer is validated; OK clears the terms flag and
     * continues, while Cancel or back finishes the activity.
     */
    private static void showCguDialog(final Activity activity, final Runnable next) {

        final Context context = activity;

        final View view = DialogAdapter.inflate(context, R.layout.disclaimer);

        final TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(TextUtils.concat(context.getString(R.string.disclaimer_cgu_message), "\n\n", getCguText(activity)));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        showDialog(new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.dialog_disclaimer_title, activity.getAppName()))
            .setView(view)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setShowCgu(context, false);
                    next.run();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            })
            .create());
    }

    /**
     * Builds the terms sentence with the OK button's label inserted, strips the <cgu> and </cgu>
     * markers and makes the text between them clickable.
     */
    private static CharSequence getCguText(final Activity activity) {

        final Context context = activity;

        final String text = context.getString(R.string.disclaimer_cgu_check, context.getString(android.R.string.ok));

        // Text message with the clickable part marked by <cgu></cgu>

        final int start = text.indexOf("<cgu>");
        final String without_start = text.replace("<cgu>", "");
        // end is searched after "<cgu>" is removed, so it is already an offset into the
        // marker-free text. For "a <cgu>b</cgu>", start is 2, without_start is "a b</cgu>" and end
        // is 3, so the span covers "b"; removing "</cgu>" afterwards shifts neither offset because
        // it lies at end.
        final int end = without_start.indexOf("</cgu>");
        final String trimmed_text = without_start.replace("</cgu>", "");

        final ClickableSpan spanlink = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Opens the terms page for this package id through the activity's platformRequest.
                activity.platformRequest(String.format("http://privacy.publisher.example/Online/Page?packageid=%s&pagetype=CGU", API.getPackageId()));
            }

        };

        final Spannable formatted_text_linked = new SpannableString(trimmed_text);

        formatted_text_linked.setSpan(spanlink, start, end, 0);

        return formatted_text_linked;
    }

    /**
     * next runs at once when nothing needs asking, or later from an OK handler; it never runs if
     * the user cancels.
     */
    public static void show(final Activity activity, final Runnable next) {

        if (!isValidated(activity)) {
            showDisclaimerDialog(activity, next);
        }
        else if (shouldShowCgu(activity)) {
            showCguDialog(activity, next);
        }
        else {
            next.run();
        }
    }

    /**
     * Keeps a single dialog at a time by dismissing any previous one first. The dismiss listener
     * resets m_dlg, and touches outside are disabled so the dialog closes only through its buttons
     * or back.
     */
    private static void showDialog(Dialog dlg) {

        if (m_dlg != null) {
            m_dlg.dismiss();
        }
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_dlg = null;
            }
        });
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

        m_dlg = dlg;
    }
}
