/*
 * Keeps a time of day as a 24-hour "H:MM" string and persists it on every setValue.
 * onSetInitialValue seeds it from storage or from the XML default. onCreateDialogView loads it
 * into a new TimePicker, and onDialogClosed writes the picker back only on a positive result that
 * the change listener accepts. getValue shows the stored string in AM/PM form when the device uses
 * 12-hour time.
 */
package android.ext.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TimePicker;

import com.solvarex.appygamer.R;

public class TimePreference extends DialogPreference {
	/**
	 * Created anew each time the dialog view is built, and read in onDialogClosed.
	 */
	private TimePicker m_picker;
	/**
	 * Held in 24-hour form, e.g. "7:05", or null when nothing was set or persisted.
	 */
	private String m_value;

	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();
		context = new ContextThemeWrapper(context, R.style.Theme);
		m_picker = new TimePicker(context);
		m_picker.setIs24HourView(DateFormat.is24HourFormat(context));
		// setTime
		if (m_value != null) {
			m_picker.setCurrentHour(parseHour(m_value));
			m_picker.setCurrentMinute(parseMinutes(m_value));
		}
		return m_picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int hour = m_picker.getCurrentHour();
			int minutes = m_picker.getCurrentMinute();
			// Stored in 24-hour form whatever the picker mode, so 7:05 PM gives "19:05".
			String time = format24(hour, minutes);
			if (callChangeListener(time))
				setValue(time);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		return typedArray.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When not restoring, the XML default read by onGetDefaultValue is used and also
		// persisted.
		setValue(restoreValue ? getPersistedString(null) : (String) defaultValue);
	}

	public void setValue(String value) {
		m_value = value;
		persistString(value);
	}

	public String getValue() {
		String value = m_value;
		if (value != null) {
			if (!DateFormat.is24HourFormat(getContext()))
				value = formatAMPM(parseHour(value), parseMinutes(value));
		}
		return value;
	}

	/**
	 * Expects "H:MM"; a string without ':' or with non-digits throws.
	 */
	private static int parseHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}

	private static int parseMinutes(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}

	private static String format24(int hour, int minutes) {
		return String.format("%d:%02d", hour, minutes);
	}

	/**
	 * Hour 0 gives "12:MMAM", 12 stays "12:MMPM" and 19 gives "7:MMPM", with no space before the
	 * suffix.
	 */
	private static String formatAMPM(int hour, int minutes) {
		String suffix = (hour >= 12) ? "PM" : "AM"; // C'est midi, c'est midi!
		if (hour > 12)
			hour -= 12;
		return format24((hour == 0) ? hour + 12 : hour, minutes) + suffix;
	}
}
