// Stand-in for the G+J EMS SDK's error listener (Serializable, as the SDK passes it in intents).
package de.qualatra.ems.mobile.sdk.controllers;

import java.io.Serializable;

public interface IOnAdErrorListener extends Serializable {
	void onAdError(String error);
	void onAdError(String error, Throwable exception);
}
