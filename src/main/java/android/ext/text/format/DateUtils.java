/*
 * Turns timestamps into user-facing text: a combined date-and-time string and a relative "how long
 * ago" label. getRelativeTimeSpanString first compares calendar day numbers from getDaysFromEpoch.
 * Same-day or future times are bucketed into seconds, minutes or hours, with the wording taken
 * from a pattern array in the app resources via format. Older times become "yesterday", a weekday
 * name or the inherited platform string. formatDateTime looks up a platform string resource once
 * and caches its id in a static field.
 */
package android.ext.text.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.solvarex.appygamer.R;

import java.util.Calendar;
import java.util.Locale;

public final class DateUtils extends android.text.format.DateUtils
{
	/**
	 * Holds -1 until the first lookup, 0 if getIdentifier found no such platform string, and the
	 * resource id otherwise.
	 */
	private static int android_R_string_preposition_for_time = -1;

	private static int getDaysBetween(long t1, long t2)
	{
		// Counts calendar days, not 24-hour spans: 23:59 one day and 00:01 the next give 1,
		// although only two minutes apart.
		return getDaysFromEpoch(t2) - getDaysFromEpoch(t1);
	}

	private static int getDaysFromEpoch(long time)
	{
		// Uses the default time zone, so day boundaries fall at local midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		int day = cal.get(Calendar.DAY_OF_YEAR);

		// Day number built as the count of Gregorian days in all earlier years plus day of year.
		// For example, year 2024, day 10 gives 738885 + 10 = 738895. Only differences between two
		// such numbers are used.
		int y = cal.get(Calendar.YEAR) - 1;
		return y * 365 + y / 4 - y / 100 + y / 400 + day;
	}

	private static String format(Context context, int id, int n)
	{
		Resources resources = context.getResources();

		String[] PATTERNS = resources.getStringArray(R.array.date_patterns);

		// The array needs entries for ids 0 through 7, and n is passed as a String, so each
		// pattern must use a string placeholder such as %s rather than %d.
		return String.format(PATTERNS[id], String.valueOf(n));
	}

	public static String formatDateTime(Context context, long time)
	{
		String sDate = formatDateTime(context, time,
			android.text.format.DateUtils.FORMAT_SHOW_DATE |
			android.text.format.DateUtils.FORMAT_ABBREV_MONTH);

		String sTime = formatDateTime(context, time,
			android.text.format.DateUtils.FORMAT_SHOW_TIME);

		String result;

		// Chinese output joins date and time with a space and no preposition.
		if (Locale.getDefault().getLanguage().equals("zh"))
		{
			result = sDate + " " + sTime;
		}
		else
		{
			if (android_R_string_preposition_for_time == -1)
			{
				android_R_string_preposition_for_time = context.getResources().
					getIdentifier("preposition_for_time", "string", "android");
			}

			if (android_R_string_preposition_for_time != 0)
			{
				// The platform string takes sTime as its format argument, so the preposition is
				// placed around the time in the locale's own word order.
				String prepositionForTime = context.getResources().
					getString(android_R_string_preposition_for_time, sTime);

				result = sDate + " " + prepositionForTime;
			}
			else
			{
				result = sDate + " " + sTime;
			}
		}

		return result;
	}

	public static String getRelativeTimeSpanString(Context context, long time, long now)
	{
		// days is zero or negative for times on the same local day and also for times in the
		// future.
		int days = getDaysBetween(time, now);

		String result;

		if (days <= 0)
		{
			// Future times give a negative delta, so seconds is at most 0 and pattern 0 is chosen.
			int delta = (int)(now - time);

			// For example, a delta of 5,400,000 ms (90 minutes) gives hours 1, minutes 90 and
			// seconds 5400, so the hours branch picks pattern 5 with 1.
			int hours   = delta / (60 * 60 * 1000);
			int minutes = delta / (60 * 1000);
			int seconds = delta / 1000;

			if (seconds <= 0)
			{
				result = format(context, 0, 0);
			}
			else if (minutes <= 0)
			{
				// Odd pattern ids serve the singular count and even ids the plural, so 1 second
				// uses pattern 1 and 2 seconds use pattern 2.
				result = format(context, seconds > 1 ? 2 : 1, seconds);
			}
			else if (hours <= 0)
			{
				result = format(context, minutes <= 1 ? 3 : 4, minutes);
			}
			else
			{
				result = format(context, hours <= 1 ? 5 : 6, hours);
			}
		}
		else
		{
			switch (days)
			{
			case 1:
				// yesterday
				result = format(context, 7, 0);
				break;
			case 2:
			case 3:
				// 2-3 days ago
				result = DateFormat.format("EEEE", time).toString();
				break;
			default:
				// 4 days or more ago
				result = getRelativeTimeSpanString(context, time).toString();
			}
		}

		return result;
	}
}
