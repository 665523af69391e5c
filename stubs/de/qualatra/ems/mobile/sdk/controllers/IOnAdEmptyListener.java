// Stand-in for the G+J EMS SDK's empty-ad listener (Serializable, as the SDK passes it in intents).
package de.qualatra.ems.mobile.sdk.controllers;

import java.io.Serializable;

public interface IOnAdEmptyListener extends Serializable {
	void onAdEmpty();
}
