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

    private static Object shown(App app) {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void startsOnComandaAndNavigates() {
        App app = new App();
        assertTrue(shown(app) instanceof ComandaFragment);

        app.activity.findViewById(R.id.navigation_consulta).performClick();
        App.idle();
        assertTrue(shown(app) instanceof ConsultaFragment);

        app.activity.findViewById(R.id.navigation_sync).performClick();
        App.idle();
        assertTrue(shown(app) instanceof SyncFragment);

        shadowOf(app.activity).clickMenuItem(R.id.menu_main_preferencies);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ParametresActivity.class.getName(), started.getComponent().getClassName());
    }
}
