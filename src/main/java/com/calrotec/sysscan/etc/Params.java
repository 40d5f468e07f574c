/*
 * Gives process-wide access to the app settings. init must be called once with a Context: it
 * captures the default SharedPreferences and reads the SysParams record through SysParamsDAO, and
 * getInstance returns null before that. Each getter reads one stored preference with a fallback
 * default, including the mode and new-EAN keys that ParametresActivity manages. pad left-fills
 * article ids with zeros to the length held in SysParams.
 */
package com.calrotec.sysscan.etc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calrotec.sysscan.model.SysParams;
import com.calrotec.sysscan.model.SysParamsDAO;

public class Params
{
	private static Params			parametres		= null;
	private static SharedPreferences preferences	= null;
	private static SysParams		sysParams		= null;
	private static String			idPadding		= "";

	public static void init(Context context)
	{
		if (parametres == null)
		{
			parametres	= new Params();
			preferences	= PreferenceManager.getDefaultSharedPreferences(context);
			// SysParams is read only on the first init, so later changes to that table do not
			// reach pad within the same process.
			sysParams	= new SysParamsDAO().read();
		}
	}

	public static Params getInstance()
	{
		return parametres;
	}

	public String getIdTablet()
	{
		return preferences.getString("pref_aplicacio_id_tablet", "");
	}

	public String getMode()
	{
		return preferences.getString("pref_aplicacio_mode", "SysGest");
	}

	public Boolean isNouEan()
	{
		return preferences.getBoolean("pref_aplicacio_nou_ean", false);
	}

	public Boolean isIncloureArticlesBaixa()
	{
		return preferences.getBoolean("pref_sync_incloure_baixa", false);
	}
	
	public String getEnviament()
	{
		int enviament = 1;
		// The counter is stored as a string: with nothing stored the result is "0", and stored
		// text that cannot be parsed gives "1".
		try			{ enviament = Integer.valueOf(preferences.getString("pref_aplicacio_enviament", "0")); }
		catch (Exception e) {}
		return String.valueOf(enviament);
	}

	public void incEnviament()
	{
		int enviament = 1;
		try			{ enviament = Integer.valueOf(preferences.getString("pref_aplicacio_enviament", "0")); }
		catch (Exception e) {}
		// The stored value is read, incremented and written back with a synchronous commit; "5"
		// becomes "6", and unparsable text becomes "2".
		enviament++;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_aplicacio_enviament", String.valueOf(enviament) );
		editor.commit();
	}
	
	public String getServidorHost()
	{
		return preferences.getString("pref_servidor_host", "");
	}

	public Integer getServidorPort()
	{
		// The port is kept as text; a value that does not parse falls back to 4407, the same as
		// the default.
		try {return Integer.valueOf( preferences.getString("pref_servidor_port", "4407") );} catch( Exception e) { return 4407; }
	}
	
	public String getDbNom()
	{
		return preferences.getString("pref_db_nom", "PRIGEST");
	}
	
	public String getDbHost()
	{
		return preferences.getString("pref_db_host", "localhost");
	}

	public Integer getDbPort()
	{
		try {return Integer.valueOf( preferences.getString("pref_db_port", "7707") );} catch( Exception e) { return 7707;} 
	}

	public String getDbUser()
	{
		return preferences.getString("pref_db_user", "root");
	}
	
	public String getDbPassword()
	{
		return preferences.getString("pref_db_password", "");
	}
	
	/**
	 * Prepends '0' until s reaches the ZEROSARTICLE length; with 6, "123" becomes "000123". Longer
	 * strings are not cut, and s is returned as it is when there is no SysParams or the count is
	 * null or not positive.
	 */
	public String pad( String s )
	{
		if( sysParams != null )
		{
			Integer zeros = sysParams.getZerosArticle();
			if( zeros != null && zeros > 0 )
			{
				while( s.length() < zeros ) s = "0" + s;
				return s;
			}
		}
		return s;
	}
}
