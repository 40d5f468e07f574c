/*
 * Stand-in for the Honeywell scan engine SDK's com.hsm.barcode.Decoder, which drives the device's
 * built-in imager and is not served by any registry. It has no imager: a decode yields nothing until
 * a test's own call to presentBarcode hands it the code that the next decode reads.
 */
package com.hsm.barcode;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Decoder {
    private static final LinkedBlockingQueue<byte[]> presented = new LinkedBlockingQueue<>();

    private final Map<Integer, int[]> configs = new HashMap<>();
    private volatile boolean connected = false;
    private volatile boolean scanning = false;
    private byte[] data = new byte[0];

    /** A test's call: the code in front of the engine, read by the next decode. */
    public static void presentBarcode(byte[] code) {
        presented.add(code);
    }

    public static int getNumberOfCameras() {
        return 1;
    }

    public static Decoder open(int camera, Context context) {
        return new Decoder();
    }

    public void connectDecoderLibrary() throws DecoderException {
        connected = true;
    }

    public void disconnectDecoderLibrary() throws DecoderException {
        connected = false;
    }

    public void enableSymbology(int symbology) throws DecoderException {
    }

    public void getSymbologyConfig(SymbologyConfig config) throws DecoderException {
        int[] stored = configs.get(config.symID);
        config.Flags = stored == null ? 0 : stored[0];
        config.Mask = stored == null ? 0 : stored[1];
    }

    public void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
        configs.put(config.symID, new int[]{config.Flags, config.Mask});
    }

    /** Waits up to timeout ms for a presented code; stopScanning ends the wait with nothing. */
    public void waitForDecodeTwo(int timeout, DecodeResult result) throws DecoderException {
        if (!connected)
            throw new DecoderException("not connected");
        data = new byte[0];
        scanning = true;
        long end = System.currentTimeMillis() + timeout;
        try {
            while (scanning && System.currentTimeMillis() < end) {
                byte[] code = presented.poll(10, TimeUnit.MILLISECONDS);
                if (code != null) {
                    data = code;
                    break;
                }
            }
        } catch (InterruptedException e) {
            throw new DecoderException("interrupted");
        } finally {
            scanning = false;
        }
        result.byteBarcodeData = data;
    }

    public byte[] getBarcodeByteData() {
        return data;
    }

    public void stopScanning() throws DecoderException {
        scanning = false;
    }
}
