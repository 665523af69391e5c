/*
 * Helpers for building and serialising Intents. putExtra picks the typed Intent.putExtra overload
 * from a value's runtime type, and getPendingIntent chooses the PendingIntent factory from the
 * target component's class. toUri and parseUri extend the platform URI form with extra segments
 * after its trailing "end". Only nested Intents ("I" segments) are read back by parseUri; int
 * arrays and Tag or News ids are written but skipped when parsed.
 */
package android.ext.content;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.net.URISyntaxException;
import java.util.ArrayList;

public final class IntentUtils {
	
	/**
	 * Integer, String and Boolean go to their own overloads; anything else must be Parcelable, or
	 * an IllegalArgumentException names its class, and a null value fails on getClass().
	 */
	public static void putExtra(Intent intent, String name, Object value) {
		if(value instanceof Integer) {
			intent.putExtra(name, (Integer) value);
		} else if(value instanceof String) {
			intent.putExtra(name, (String) value);
		} else if(value instanceof Boolean) {
			intent.putExtra(name, (Boolean) value);
		} else {
			if(!(value instanceof Parcelable)) {
				throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName());
			}
			intent.putExtra(name, (Parcelable) value);
		}
	}

	public static Intent getIntentExtra(Intent intent, String name, ClassLoader loader) {
		Intent extra = (Intent) intent.getParcelableExtra(name);
		if(extra != null) {
			extra.setExtrasClassLoader(loader);
		}
		return extra;
	}
	
	public static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent, int flags) {
		int type = -1;
		ComponentName comp = intent.getComponent();
		if(comp != null) {
			try {
				// Any lookup failure, such as a class that cannot be loaded, is swallowed and
				// leaves type at -1.
				Class<?> c = Class.forName(comp.getClassName());
				if(Activity.class.isAssignableFrom(c)) {
					type = 0;
				} else if(Service.class.isAssignableFrom(c)) {
					type = 1;
				} else if(BroadcastReceiver.class.isAssignableFrom(c)) {
					type = 2;
				}
			} catch(Exception e) { }
		}
		
		PendingIntent pendingIntent;
		switch(type) {
		case 2:
			pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
			break;
		case 1:
			pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
			break;
		// Types -1 and 0 both land here, so a missing or unknown component yields an activity
		// PendingIntent; a component naming a Service subclass gives type 1 and getService.
		default:
			pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
			break;
		}
		return pendingIntent;
	}
	
	public static String toUri(Intent intent) {
		String uri = intent.toUri(0);

		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			for(String name : bundle.keySet()) {
				Object value = bundle.get(name);
				
				String type = null;
				String valueStr = null;
				if(int[].class.isInstance(value)) {
					type = "[i";
					valueStr = IntArray.toString((int[]) value, ",");
				} else if(value instanceof Intent) {
					type = "I";
					valueStr = toUri((Intent) value);
				} else if(value instanceof ArrayList) {
					// ArrayList extras are dropped silently, unlike unknown types, which log a
					// warning.
					continue;
				} else if(value instanceof Tag) {
					// Tag and News are written as their integer id under the "i" prefix; a Tag
					// with id 42 stored as "tag" adds ";i.tag=42".
					type = "i";
					valueStr = "" + ((Tag) value).id;
				} else if(value instanceof News) {
					type = "i";
					valueStr = "" + ((News) value).id;
				} else if(value instanceof String ||
						  value instanceof Boolean ||
						  value instanceof Integer ||
						  value instanceof Long) {
					// already encoded by Intent.toUri
					continue;
				} else {
					Log.w("Skipped extra parameter: " + name);
					continue;
				}
				
				if(type != null) {
					uri += ";" + type + "." + Uri.encode(name) + "=" + Uri.encode(valueStr);
				}
			}
		}
		return uri;
	}
	
	public static Intent parseUri(String str) throws URISyntaxException {
		Intent intent = Intent.parseUri(str, 0);
		
		int idx = str.indexOf(";end;");
		if(idx != -1) {
			// Skips the five characters of ";end;" and splits the appended segments; nested Intent
			// values were Uri.encoded when written, so their own semicolons do not split here.
			String[] args = str.substring(idx+5).split(";");
			for(String arg : args) {
				int p1 = arg.indexOf('.');
				int p2 = arg.indexOf('=');
				String type = arg.substring(0, p1);
				String name = Uri.decode(arg.substring(p1+1, p2));
				String valueStr = Uri.decode(arg.substring(p2+1));
				if(type.equals("I")) {
					Intent value = parseUri(valueStr);
					intent.putExtra(name, (Parcelable) value);
				} else {
					Log.w("Skipped extra parameter: " + name);
				}
			}
		}
		return intent;
	}
}
