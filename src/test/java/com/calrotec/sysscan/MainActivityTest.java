/*
 * Checks MainActivity's shell. It opens on the order screen, its navigation items swap the
 * fragment in fragmentContainer, and the settings menu starts ParametresActivity. A database left
 * in an older schema is rebuilt, so a scan still works after start.
 */
package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnComandaAndNavigates() {
        App app = new App().start();
        assertTrue(app.shown() instanceof ComandaFragment);

        app.activity.findViewById(R.id.navigation_consulta).performClick();
        App.idle();
        assertTrue(app.shown() instanceof ConsultaFragment);

        app.activity.findViewById(R.id.navigation_sync).performClick();
        App.idle();
        assertTrue(app.shown() instanceof SyncFragment);

        shadowOf(app.activity).clickMenuItem(R.id.menu_main_preferencies);
        // Robolectric does not launch the activity; getNextStartedActivity returns the intent the
        // activity asked to start.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ParametresActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startRebuildsAnOlderDatabaseThatLacksATable() {
        // A version-9 sysscan.db whose ARTICLES table has only one column models an older install.
        // Starting the App has to rebuild the schema before the insert and lookup below can
        // succeed.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("sysscan.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE ARTICLES (IDARTICLE TEXT)");
        old.setVersion(9);
        old.close();

        App app = new App().start();
        App.article("1", "Poma", "8410000000011", "2");
        app.type("8410000000011");
        assertEquals(1, App.lines().size());
    }
}
