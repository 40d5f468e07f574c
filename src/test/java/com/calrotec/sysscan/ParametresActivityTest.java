/*
 * Checks that the settings screen shows each preference's value as its summary, with the defaults
 * when nothing is stored. It also checks that changes reach Params at once, and that choosing the
 * SysNautica mode turns the new-code option off and disables it.
 */
package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.calrotec.sysscan.etc.Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParametresActivityTest {

    @Test
    public void showsSettingsAndSysNauticaTurnsNouEanOff() {
        // The App is built and started first, so the settings activity works on a fresh Params and
        // database.
        new App().start();
        ParametresActivity parametres = Robolectric.buildActivity(ParametresActivity.class).setup().get();

        // Nothing is stored yet, so these summaries are the defaults: port 4407, database PRIGEST,
        // mode SysGest, and No for the unchecked option.
        assertEquals("v 3.3", parametres.findPreference("pref_version").getSummary());
        assertEquals("4407", parametres.findPreference("pref_servidor_port").getSummary());
        assertEquals("PRIGEST", parametres.findPreference("pref_db_nom").getSummary());
        assertEquals("SysGest", parametres.findPreference("pref_aplicacio_mode").getSummary());
        assertEquals("No", parametres.findPreference("pref_sync_incloure_baixa").getSummary());

        CheckBoxPreference nouEan = (CheckBoxPreference) parametres.findPreference("pref_aplicacio_nou_ean");
        // Checking the box changes its summary and Params within the same call, with no restart.
        nouEan.setChecked(true);
        assertEquals("Sí", nouEan.getSummary());
        assertTrue(Params.getInstance().isNouEan());

        ((ListPreference) parametres.findPreference("pref_aplicacio_mode")).setValue("SysNautica");
        assertEquals("SysNautica", Params.getInstance().getMode());
        assertFalse(Params.getInstance().isNouEan());
        assertFalse(nouEan.isEnabled());
    }
}
