/*
 * Shows the settings screen loaded from the parametres resource and keeps each preference's
 * summary showing its stored value: "Sí"/"No" for checkboxes, the text for edit fields and the
 * stored string for lists. onCreate fills the summaries for keys that already have a stored value.
 * While the screen is in the foreground, the listener registered in onResume and removed in
 * onPause refreshes the summary of whichever key changes. Choosing SysNautica as the mode forces
 * the new-EAN flag to false and disables its checkbox; any other mode enables it again.
 */
package com.calrotec.sysscan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class ParametresActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.parametres);
		setTitle("Paràmetres");
		findPreference("pref_version").setSummary("v 3.3");
		// Only keys that already have a stored value get a summary here; a preference that was
		// never saved keeps its resource summary until it is first changed.
		for (String key : getPreferenceScreen().getSharedPreferences().getAll().keySet())
			updateSummary(key);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so changes made while the screen is paused are
		// not reported through this activity.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		updateSummary(key);
	}

	private void updateSummary(String key)
	{
		// findPreference gives null for a key that is not on this screen; null matches none of the
		// instanceof tests below, so such keys are skipped.
		Preference preference = findPreference(key);
		if (preference instanceof EditTextPreference)
			preference.setSummary(((EditTextPreference) preference).getText());
		else
			if (preference instanceof ListPreference)
			{
				preference.setSummary(preference.getSharedPreferences().getString(key, ""));
				if (key.equals("pref_aplicacio_mode") )
				{
					if (preference.getSharedPreferences().getString(key, "").equals("SysNautica") )
					{
						SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
						editor.putBoolean("pref_aplicacio_nou_ean", false);
						// commit writes synchronously; if the flag was true, the change also
						// reaches onSharedPreferenceChanged while registered, so the checkbox
						// summary turns to "No".
						editor.commit();
						findPreference("pref_aplicacio_nou_ean").setEnabled(false);
					}
					else
					{
						findPreference("pref_aplicacio_nou_ean").setEnabled(true);
					}
				}
			}
			else
				if (preference instanceof CheckBoxPreference)
				{
					preference.setSummary(preference.getSharedPreferences().getBoolean(key, false) ? "Sí" : "No");
				}
	}
}
