/*
 * Stand-in for com.zebra.adc.decoder.BarCodeReader, the SDK of the SE4xxx scan engine that ships
 * with the device (with its native libraries) and is not served by any registry. Only what
 * MotoSE4XXXScanner calls. It has no reader behind it: parameters are kept, a decode yields nothing.
 */
package com.zebra.adc.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BarCodeReader {

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface ErrorCallback {
        void onError(int error, BarCodeReader reader);
    }

    public static class ReaderInfo {
        public int facing;
    }

    private final Map<Integer, Integer> parameters = new HashMap<>();

    public static int getNumberOfReaders() {
        return 1;
    }

    public static void getReaderInfo(int readerId, ReaderInfo readerInfo) {
        readerInfo.facing = 0;
    }

    public static BarCodeReader open() {
        return new BarCodeReader();
    }

    public static BarCodeReader open(int readerId) {
        return new BarCodeReader();
    }

    public static BarCodeReader open(int readerId, Context context) {
        return new BarCodeReader();
    }

    public void setDecodeCallback(DecodeCallback callback) {
    }

    public void startDecode() {
    }

    public void stopDecode() {
    }

    public void release() {
    }

    public int getNumParameter(int param) {
        Integer value = parameters.get(param);
        return value == null ? -1 : value;
    }

    public int setParameter(int param, int value) {
        parameters.put(param, value);
        return 0;
    }
}
