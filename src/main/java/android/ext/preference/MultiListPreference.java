/*
 * A ListPreference that lets the user tick several entries and stores the chosen entry values as
 * one comma-joined string. Before the dialog opens, the stored string is split and matched against
 * the entry values to set the check boxes. Each click updates a shared flag array, and on OK that
 * array is joined back in entry order and saved if the change listener accepts it.
 */
package android.ext.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MultiListPreference extends ListPreference {

	public MultiListPreference(Context context) {
		super(context);
	}

	public MultiListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * One flag per entry value, rebuilt each time the dialog opens and changed in place by the
	 * dialog's clicks.
	 */
	private boolean[] m_indexes;

	private void prepareIndexes(CharSequence[] entryValues, String[] values) {
		m_indexes = new boolean[entryValues.length];
		// With no stored values every flag stays false; a stored value matching no entry is
		// ignored.
		for (int i = 0; values != null && i < entryValues.length; i++) {
			CharSequence entryValue = entryValues[i];
			for (int j = 0; j < values.length; j++) {
				String value = values[j];
				if (entryValue.equals(value)) {
					m_indexes[i] = true;
				}
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		if (entries == null || entryValues == null || entries.length != entryValues.length)
			throw new IllegalStateException("MultiListPreference requires an entries array and an entryValues array which are both the same length");
		builder.setTitle(getTitle());
		prepareIndexes(entryValues, getValues());
		// The listener writes into m_indexes directly, so onDialogClosed sees the user's current
		// choice.
		builder.setMultiChoiceItems(entries, m_indexes, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				m_indexes[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] entries = getEntries();
			CharSequence[] entryValues = getEntryValues();
			// Entry order wins over click order: with entries a, b, c and c then a ticked, the
			// result is "a,c".
			String value = concat(entryValues, m_indexes);
			if (callChangeListener(value))
				setValue(value);
		}
	}
	
	public void setDefaultValues(String[] values) {
		SharedPreferences prefs = getSharedPreferences();
		// Writes only when the key has never been saved, leaving an existing choice alone.
		if (!prefs.contains(getKey()))
			setValues(values);
	}

	public void setValues(String[] values) {
		// A null mask joins every given value in the given order.
		setValue(concat(values, null));
	}
	
	public String[] getValues() {
		CharSequence value = getValue();
		// An empty string maps to null, the same as no selection, instead of a one-element array
		// holding an empty string.
		return value == null || value.length() == 0 ? null : split((String)value);
	}
	
	private static String concat(CharSequence[] entryValues, boolean[] indexes) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < entryValues.length; i++) {
			if (indexes == null || indexes[i]) {
				if (buf.length() > 0)
					buf.append(',');
				buf.append(entryValues[i]);
			}
		}
		return buf.toString();
	}
	
	private static String[] split(String values) {
		return values.split(",");
	}

}
