package android.ext.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Decodes the URLs it accepts; BitmapFactory asks its decoders in turn.
 */
public interface BitmapDecoder {
	boolean accept(String url);

	Bitmap decodeUrl(Context context, String url) throws IOException;
}
