package com.solvarex.appygamer.advert;

import de.qualatra.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.qualatra.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.qualatra.ems.mobile.sdk.controllers.IOnAdSuccessListener;

/* package */ interface GuJEMSAdListener extends IOnAdSuccessListener, IOnAdEmptyListener, IOnAdErrorListener {}
