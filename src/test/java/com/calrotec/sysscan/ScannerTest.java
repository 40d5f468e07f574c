/*
 * Drives the hardware scanner path. Decoder.presentBarcode puts a code before the engine, key code
 * 139 down and then up acts as the trigger, and each read reaches the order. read() polls because
 * reads arrive from another thread. The other tests call the SE4XXX engine's decode callback
 * directly with its multi-part layout, and run BarcodeControll in continuous mode without the
 * activity.
 */
package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.android.BarcodeControll;
import com.android.BarcodeScanner;
import com.android.MotoSE4XXXScanner;
import com.calrotec.sysscan.model.LiniaComanda;
import com.hsm.barcode.Decoder;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private static void key(App app, int action, int keyCode) {
        app.activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        App.idle();
    }

    /**
     * This records what a read can change: the tones played so far, then each line's quantity. Any
     * difference means the read has been handled.
     */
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
        // The loop sleeps, then runs the main looper, until that record changes. After 500 rounds
        // of 10 ms, about 5 s, it stops waiting and releases the trigger anyway.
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
        // An unknown code adds no line, so only Poma and Pera are counted below.
        read(app, "9999999999994");
        read(app, "4006381333931");

        assertEquals(2, App.lines().size());
        assertEquals("1", App.lines().get(0).getIdArticle());
        assertEquals(3, App.lines().get(0).getQuantitat().intValue());
        assertEquals("2", App.lines().get(1).getIdArticle());
        assertEquals(1, App.lines().get(1).getQuantitat().intValue());
    }

    /** The SE4xxx engine's multi-part data: a count in byte 1, then each part as two bytes, its length and its bytes. */
    private static byte[] parts(String... parts) {
        // For example, parts("841000", "0000011") gives 0, 2, then 0, 0, 6 and six bytes, then 0,
        // 0, 7 and seven bytes.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0);
        data.write(parts.length);
        for (String part : parts) {
            data.write(0);
            data.write(0);
            // write keeps the low eight bits, so the 130-character part below goes out as 0x82,
            // which is negative when read as a Java byte.
            data.write(part.length());
            // length() counts chars; the codes here are ASCII, so it equals the byte count.
            data.write(part.getBytes(), 0, part.length());
        }
        return data.toByteArray();
    }

    @Test
    public void seEngineWithoutItsLibrariesStartsAndJoinsMultiPartReads() {
        // This device code makes BarcodeScanner choose MotoSE4XXXScanner.
        ShadowSystemProperties.override("persist.idata.device.code", "KB172V100");
        App app = new App();
        App.article("1", "Poma", "8410000000011", "2");
        app.start();
        // The engine is reached through BarcodeControll's static scanner field, so data can be fed
        // to it with no trigger.
        MotoSE4XXXScanner engine = (MotoSE4XXXScanner) ((BarcodeScanner)
                ReflectionHelpers.getStaticField(BarcodeControll.class, "scanner")).getListener();

        // The two parts joined make Poma's code, 8410000000011, so one line shows they were
        // concatenated in order.
        engine.onDecodeComplete(0x99, 19, parts("841000", "0000011"), null);
        App.idle();
        assertEquals(1, App.lines().size());

        // a part of 128 bytes or more
        List<String> read = new ArrayList<>();
        // Replacing the listener takes the app out of the path, so the joined bytes are captured
        // as they are.
        engine.setListener(data -> read.add(new String(data)));
        String llarg = "8410000000011".repeat(10);
        engine.onDecodeComplete(0x99, 139, parts(llarg, "X"), null);
        assertEquals(Arrays.asList(llarg + "X"), read);
    }

    @Test
    public void continuousScanRestartsAfterTheDelayOfARead() throws InterruptedException {
        // BarcodeControll is built directly on the application, without MainActivity.
        BarcodeControll controll = new BarcodeControll(RuntimeEnvironment.getApplication());
        List<String> read = new CopyOnWriteArrayList<>();
        controll.setListener(data -> read.add(new String(data)));
        controll.Barcode_open();
        // A delay of 100 ms: after the read, idleFor 150 ms passes that delay, so bScanning has to
        // be true again.
        controll.SetBarcodeContinuousScan(true, 100);
        App.idle();
        assertTrue(controll.bScanning);

        Decoder.presentBarcode("8410000000011".getBytes());
        for (int i = 0; i < 500 && read.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals(Arrays.asList("8410000000011"), read);
        App.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(controll.bScanning);
        controll.Barcode_Close();
    }
}
