package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ParametresActivity.class.getName(), started.getComponent().getClassName());
    }
}
