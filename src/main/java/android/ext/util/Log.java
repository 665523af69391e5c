/*
 * Wraps android.util.Log under the tag "APPY" and keeps crash reports on disk. The static
 * initializer installs a default uncaught-exception handler that writes the stack trace to
 * crash.log in FOLDER, then passes control to the previous handler. Crash capture therefore starts
 * only once this class is loaded. Files resolve through getFile against FOLDER, which
 * setCrashReportFolder can change, and sendCrashReport reads them back through load and hands them
 * to a mail app. getThrowableString reduces an exception to a short message, preferring localized
 * network messages.
 */
package android.ext.util;

import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpUtils;
import android.ext.net.NetworkError;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public final class Log
{
	/**
	 * File names are appended directly to this path, so it must end with "/"; setCrashReportFolder
	 * ensures that, turning "/data/x" into "/data/x/".
	 */
	private static String FOLDER;

	static
	{
		// The previous handler is captured before it is replaced so the chain continues; if there
		// was none, nothing runs after the report is saved.
		final Thread.UncaughtExceptionHandler defaultHandler =
			Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread thread, Throwable t)
				{
					// The report is written before the previous handler runs, so it is on disk
					// even if that handler ends the process.
					saveCrashReport(t);

					if (defaultHandler != null)
					{
						defaultHandler.uncaughtException(thread, t);
					}
				}
			}
		);

		FOLDER = "/sdcard/";
	}

	public static void d(String msg)
	{
		android.util.Log.d("APPY", msg);
	}

	public static void w(String msg)
	{
		android.util.Log.w("APPY", msg);
	}

	public static void w(Throwable t)
	{
		android.util.Log.w("APPY", getStackTraceString(t));
	}

	public static void w(String msg, Throwable t)
	{
		android.util.Log.w("APPY", msg + "\n" + getStackTraceString(t));
	}

	public static void e(String msg)
	{
		android.util.Log.e("APPY", msg);
	}

	public static void e(String msg, Throwable t)
	{
		saveError(t);

		android.util.Log.e("APPY", msg + "\n" + getStackTraceString(t));
	}

	public static void e(Throwable t)
	{
		saveError(t);

		android.util.Log.e("APPY", getStackTraceString(t));
	}

	private static String getConnectionErrorMessage(Throwable t)
	{
		// Any other exception type yields null, which makes getThrowableString fall back to the
		// exception's own message.
		return t instanceof SocketException ?
			NetworkError.getLocalizedMessage(0) :

			t instanceof SocketTimeoutException ?
				NetworkError.getLocalizedMessage(1) :

				t instanceof UnknownHostException ?
					NetworkError.getLocalizedMessage(4) :

					null;
	}

	public static String getStackTraceString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter  pw = new PrintWriter(sw);

		t.printStackTrace(pw);

		return sw.toString();
	}

	public static String getThrowableString(Throwable t)
	{
		String errorMessage = getConnectionErrorMessage(t);

		if (errorMessage == null)
		{
			// The fallback order is network message, then getMessage, then the class name, so the
			// result is never null or empty.
			errorMessage = t.getMessage();

			if (errorMessage == null || errorMessage.length() == 0)
			{
				errorMessage = t.getClass().getName();
			}
		}

		return errorMessage;
	}

	private static String load(String fileName)
	{
		String errors = null;

		try
		{
			// Any failure, such as a missing file or a read error, is caught below and yields
			// null, which callers treat as "no report".
			InputStream in = new FileInputStream(getFile(fileName));

			try
			{
				errors = HttpUtils.getContent(in, "text/plain;charset=UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception ioe)
		{
			errors = null;
		}

		return errors;
	}

	private static void save(String fileName, Throwable t, boolean append)
	{
		try
		{
			// Crash reports open the file with append false, so each crash overwrites the previous
			// one and only the latest is kept.
			OutputStream out = new FileOutputStream(getFile(fileName), append);

			try
			{
				out.write(
					("[" + new Date() + "] " + getStackTraceString(t) + "\n").getBytes("UTF-8")
				);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception ioe)
		{
			// Failures are printed rather than rethrown, so a write error does not raise a new
			// exception inside the crash handler.
			ioe.printStackTrace();
		}
	}

	public static void setCrashReportFolder(String folder)
	{
		FOLDER = folder.endsWith("/") ? folder : folder + "/";
	}

	private static void saveCrashReport(Throwable t)
	{
		save("crash.log", t, false);
	}

	private static void saveError(Throwable t)
	{
	}

	public static String getCrashReport()
	{
		return load("crash.log");
	}

	public static void sendCrashReport(Context context, String email, String title, String message)
	{
		Intent mail = new Intent(Intent.ACTION_VIEW);

		mail.setData(Uri.parse("mailto:" + email));

		if (title != null)
		{
			mail.putExtra(Intent.EXTRA_SUBJECT, title);
		}

		String crash = getCrashReport();

		if (message != null)
		{
			mail.putExtra(Intent.EXTRA_TEXT, message);

			if (crash != null)
			{
				mail.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + getFile("crash.log").getPath()));
			}
		}
		else
		{
			String errors = load("error.log");

			if (errors != null)
			{
				// When both exist, the body is the crash text, then "---" and a blank line, then
				// the errors.
				crash = (crash == null) ?
					errors : crash + "---\n\n" + errors;
			}

			if (crash != null)
			{
				mail.putExtra(Intent.EXTRA_TEXT, crash);
			}
		}

		context.startActivity(mail);
	}

	private static File getFile(String fileName)
	{
		File f = new File(FOLDER + fileName);

		if (f.exists())
		{
			f.setReadable(true, false);
		}

		return f;
	}
}
