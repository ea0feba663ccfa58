// Stand-in for Firebase's start-up: there is no Firebase project here, so it starts nothing and returns null.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private FirebaseApp() {
	}

	public static FirebaseApp initializeApp(Context context) {
		return null;
	}
}
