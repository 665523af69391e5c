// Stand-in for the Smart AdServer SDK: the loaded ad's description (empty here).
package com.smartadserver.android.library.model;

public class SASAdElement {
}
