// Stand-in for the G+J EMS SDK's success listener (Serializable, as the SDK passes it in intents).
package de.qualatra.ems.mobile.sdk.controllers;

import java.io.Serializable;

public interface IOnAdSuccessListener extends Serializable {
	void onAdSuccess();
}
