// Stand-in for Google Play services' Google+ person.
package com.google.android.gms.plus.model.people;

public interface Person {

	interface Name {
		String getGivenName();
		String getFamilyName();
	}

	interface Image {
		String getUrl();
	}

	String getId();

	Name getName();

	Image getImage();
}
