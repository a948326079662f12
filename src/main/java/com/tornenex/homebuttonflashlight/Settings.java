package com.tornenex.homebuttonflashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that the other classes read from the default shared preferences: "auto",
 * "vibro", "screenlisten", "imageon" and "imageoff".
 */
public class Settings extends PreferenceActivity {

	/**
	 * Key under which Controller stores whether the light is on. It is not shown on the screen.
	 */
	public static final String KEY_STATE = "state";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
