// Stand-in for the Google+ sign-in client: connecting answers cancelled, unless a test gives a person with setUser.
package com.google.plus;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

	public interface ConnectionListener {
		void onConnectionSuccess();
		void onDisconnected();
		void onConnectionFailed(Exception e);
		void onConnectionCanceled();
	}

	private static Person s_person;
	private static String s_accountName;

	private final ConnectionListener m_listener;
	private boolean m_connected;

	public static void setUser(Person person, String accountName) {
		s_person = person;
		s_accountName = accountName;
	}

	public static boolean isAvailable(Context context) {
		return true;
	}

	public PlusClient(Activity activity, ConnectionListener listener) {
		m_listener = listener;
	}

	public void connect() {
		if (s_person == null) m_listener.onConnectionCanceled();
		else {
			m_connected = true;
			m_listener.onConnectionSuccess();
		}
	}

	public void disconnect() {
		if (m_connected) {
			m_connected = false;
			m_listener.onDisconnected();
		}
	}

	public Person getCurrentPerson() {
		return m_connected ? s_person : null;
	}

	public String getAccountName() {
		return m_connected ? s_accountName : null;
	}
}
