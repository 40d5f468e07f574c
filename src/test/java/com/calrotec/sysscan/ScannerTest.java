package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.calrotec.sysscan.model.LiniaComanda;
import com.hsm.barcode.Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private static void key(App app, int action, int keyCode) {
        app.activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        App.idle();
    }

    private static String heard() {
        StringBuilder s = new StringBuilder().append(ShadowToneGenerator.getPlayedTones().size());
        for (LiniaComanda l : App.lines())
            s.append(' ').append(l.getQuantitat());
        return s.toString();
    }

    /** The engine has the code in view; the trigger is held until the read reaches the order. */
    private static void read(App app, String code) throws InterruptedException {
        String before = heard();
        Decoder.presentBarcode(code.getBytes());
        key(app, KeyEvent.ACTION_DOWN, 139);
        for (int i = 0; i < 500 && heard().equals(before); i++) {
            Thread.sleep(10);
            App.idle();
        }
        key(app, KeyEvent.ACTION_UP, 139);
    }

    @Test
    public void triggerReadsAddLinesWithTheTypedQuantity() throws InterruptedException {
        App app = new App();
        App.article("1", "Poma", "8410000000011", "2");
        App.article("2", "Pera", "4006381333931", "2");
        app.start();

        // a digit that no text field takes reaches the activity
        app.activity.onKeyDown(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        read(app, "8410000000011");
        read(app, "9999999999994");
        read(app, "4006381333931");

        assertEquals(2, App.lines().size());
        assertEquals("1", App.lines().get(0).getIdArticle());
        assertEquals(3, App.lines().get(0).getQuantitat().intValue());
        assertEquals("2", App.lines().get(1).getIdArticle());
        assertEquals(1, App.lines().get(1).getQuantitat().intValue());
    }
}
