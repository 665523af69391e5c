// Stand-in for the Outbrain SDK's thumbnail: the placeholder recommendation has no image.
package com.outbrain.OBSDK.Entities;

public class OBThumbnail {

	public String getUrl() {
		return null;
	}
}
