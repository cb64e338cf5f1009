// Plain stand-in for the Facebook SDK's session (com.facebook.android.Facebook), a sign-in service
// that is not rebuilt here: no one is ever signed in.
package com.facebook.android;

public class Facebook {
	public boolean isSessionValid() {
		return false;
	}
}
