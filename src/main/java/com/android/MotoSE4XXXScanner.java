/*
 * Drives a camera-based barcode reader through a native decoder library. A static block loads the
 * native libraries, doOpen picks and opens a reader for the device and writes start-up parameters,
 * doStart and doStop begin and end a decode, and onDecodeComplete turns each decode into bytes for
 * the inherited listener. The field state is shared by these methods and is only ever set to idle
 * or decoding: a decode may start only from idle, and each decode completion sets it back to idle.
 * doOpen must come first, since decoding and parameter calls use the reader it sets, and doStart
 * and doStop do nothing while it is null.
 */
package com.android;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import com.zebra.adc.decoder.BarCodeReader;

import java.util.Arrays;

/**
 * Implements both decoder callbacks, but doOpen registers only the decode callback.
 */
public class MotoSE4XXXScanner extends BaseScan implements
        BarCodeReader.DecodeCallback,
        BarCodeReader.ErrorCallback {
    private static final String TAG = "012";
    /**
     * Null until doOpen opens a reader, and set back to null by doClose; doStart and doStop skip
     * their work while it is null.
     */
    private BarCodeReader mBarCodeReader;
    /**
     * Constant true, so every DEBUG-guarded log line is written.
     */
    private static final boolean DEBUG = true;
    private int trigMode = 0;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DECODE = 1;
    private static final int STATE_HANDSFREE = 2;
    private static final int STATE_PREVIEW = 3;
    private static final int STATE_SNAPSHOT = 4;
    private static final int STATE_VIDEO = 5;
    private static final int STATE_FALSE = 6;
    /**
     * Only STATE_IDLE and STATE_DECODE are ever assigned. doStart requires idle, and doStop and
     * doClose call stopDecode only in the decode state.
     */
    private int state = STATE_IDLE;
    private int mCodingFormat = 0;
    public static final int CODING_FORMAT_UNICODE = 0;
    public static final int CODING_FORMAT_GBK = 1;

    public MotoSE4XXXScanner(Context context) {
        super(context);
    }

    /**
     * Returns true as soon as any reader reports facing 1, reusing one ReaderInfo for every query.
     * With zero readers the loop is skipped and the result is false.
     */
    private static boolean checkCameraFacing() {
        int found = BarCodeReader.getNumberOfReaders();

        BarCodeReader.ReaderInfo readerInfo = new BarCodeReader.ReaderInfo();
        for (int i = 0; i < found; i++) {
            BarCodeReader.getReaderInfo(i, readerInfo);

            // 1 = front-facing reader
            if (1 == readerInfo.facing) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean doOpen() {
        if (DEBUG) {
            Log.d(TAG, "open0000");
        }

        try {
            // The device-code system property selects how the reader is opened; a code matching
            // none of the branches opens nothing.
            String model = SystemProperties.get("persist.idata.device.code", "");
            if (model.equals("KB172V100")) {
                mBarCodeReader = BarCodeReader.open();
            } else if (model.equals("BW189V100")) {
                // Passes the camera count as the reader index. This branch writes parameter 0x2FD
                // before the null check below, so if open returns null that call throws and the
                // outer catch returns false.
                int num = Camera.getNumberOfCameras();
                mBarCodeReader = BarCodeReader.open(num);
                doSetParam(0x2FD, 0);
            } else if (model.equals("KB2A3V100") || model.equals("KB2A5V100")) {
                Log.d(TAG, "num:" + BarCodeReader.getNumberOfReaders());
                // Opens the last reader index, but only when some reader reports facing 1;
                // otherwise no open is attempted and the null check decides the result.
                if (checkCameraFacing()) {
                    int num = BarCodeReader.getNumberOfReaders() - 1;
                    mBarCodeReader = BarCodeReader.open(num, mContext);
                }
                Log.d(TAG, "num000:" + BarCodeReader.getNumberOfReaders());
            }

            // Any path that did not open a reader ends here, reporting failure without touching
            // state.
            if (mBarCodeReader == null) {
                if (DEBUG) {
                    Log.d(TAG, "open failed");
                }
                return false;
            }

            // Decode results reach onDecodeComplete only after this registration. Setting idle
            // here lets the first doStart begin a decode.
            mBarCodeReader.setDecodeCallback(this);
            state = STATE_IDLE;
            if (DEBUG) {
                Log.d(TAG, "open");
            }
            // Each start-up write goes through doSetParam, so a NumberFormatException in one
            // yields -1 and the rest still run; their return values are not checked.
            doSetParam(22, 0);
            doSetParam(0x2CC, 1);
            doSetParam(0x2FC, 0);
            doSetParam(7, 1);
            doSetParam(9, 1);
            return true;
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, "open excp:" + e);
            }
            // Any exception while opening, including one from the parameter writes, is reported as
            // failure instead of propagating.
            return false;
        }
    }

    @Override
    public boolean doClose() {
        // Stops an active decode before releasing the reader. An exception from either call is
        // swallowed and the field is cleared either way, so closing always returns true and leaves
        // state idle.
        if (mBarCodeReader != null) {
            try {
                if (state == STATE_DECODE) {
                    mBarCodeReader.stopDecode();
                }
                mBarCodeReader.release();
            } catch (Exception e) {
                mBarCodeReader = null;
            }
            mBarCodeReader = null;
        }

        state = STATE_IDLE;
        return true;
    }

    @Override
    public void doStart() {
        // Does nothing unless idle with an open reader, so a second doStart during a decode does
        // not restart it. State is set to decode before startDecode runs, and an exception from
        // startDecode is only logged.
        if (state == STATE_IDLE && mBarCodeReader != null) {
            state = STATE_DECODE;

            try {
                mBarCodeReader.startDecode();
            } catch (Exception e) {
                Log.e(TAG, "excp:" + e);
            }
        }
    }

    @Override
    public void doStop() {
        // Can be called when no decode is running: stopDecode runs only in the decode state, and
        // state returns to idle whenever a reader exists.
        if (mBarCodeReader != null) {
            if (state == STATE_DECODE) {
                try {
                    mBarCodeReader.stopDecode();
                } catch (Exception e) {
                    Log.e(TAG, "excp:" + e);
                }
            }
            state = STATE_IDLE;
        }
    }

    /**
     * Only NumberFormatException is turned into -1. Other exceptions reach the caller, such as the
     * NullPointerException from a call made before doOpen.
     */
    public int doGetParam(int param) {
        try {
            return mBarCodeReader.getNumParameter(param);
        } catch (NumberFormatException e) {
            Log.d(TAG, "get param Exception:" + e);
            return -1;
        }
    }

    /**
     * Returns the reader's own result for the write, or -1 on NumberFormatException. Other
     * exceptions propagate, which is why doOpen wraps its writes in a catch.
     */
    public int doSetParam(int param, int val) {
        try {
            return mBarCodeReader.setParameter(param, val);
        } catch (NumberFormatException e) {
            Log.d(TAG, "set param Exception:" + e);
            return -1;
        }

    }

    /**
     * A positive length means data was decoded, -1 means cancelled and 0 means timed out, as the
     * logs below record. Whatever the length, state ends idle so doStart can run again.
     */
    @Override
    public void onDecodeComplete(int symbology,
                                 int length,
                                 byte[] data,
                                 BarCodeReader reader) {
        byte[] OutBuffer = null;

        if (length > 0) {
            // Segments are joined in order. Example: data {x, 2, h, h, 3, A, B, C, h, h, 1, D}
            // gives count 2, then length 3 read at index 4 copies ABC, then length 1 read at index
            // 10 copies D, giving ABCD. A count byte above 127 reads as negative, so no segment is
            // copied.
            if (symbology == 0x99) {
                // Multi-part data: data[1] is the segment count; each segment has a
                // 2-byte header, a length byte and then its bytes
                int segCount = data.length > 1 ? data[1] : 0;
                int CurPos = 2, OutPos = 0;
                // Sized to the whole input, which the joined segments cannot exceed; copyOf below
                // trims it to the bytes actually written.
                OutBuffer = new byte[data.length];
                while (segCount-- > 0) {
                    int SrcOff = CurPos + 2;
                    // Stops at a header cut off by the end of data, or at a segment that would run
                    // past either buffer, and keeps the segments copied so far.
                    if (SrcOff >= data.length) {
                        break;
                    }
                    int segLength = data[SrcOff] & 0xff;
                    SrcOff++;
                    if (segLength < 0 || segLength > data.length - SrcOff
                            || segLength > OutBuffer.length - OutPos) {
                        break;
                    }
                    System.arraycopy(data, SrcOff, OutBuffer, OutPos, segLength);
                    CurPos = SrcOff + segLength;
                    OutPos += segLength;
                }
                OutBuffer = Arrays.copyOf(OutBuffer, OutPos);
            } else {
                // Copies exactly length bytes, so any bytes of data beyond the reported length are
                // dropped.
                OutBuffer = new byte[length];
                System.arraycopy(data, 0, OutBuffer, 0, length);
            }

            // Results are delivered only when a listener is set, and stopDecode is issued right
            // after delivery.
            if (mListener != null) {
                mListener.onScanResults(OutBuffer);
                mBarCodeReader.stopDecode();
            }
        } else if (length == -1) {
            if (DEBUG) {
                Log.d(TAG, "decode cancelled");
            }
        } else if (length == 0) {
            Log.d(TAG, "decode timed out");
        }
        state = STATE_IDLE;
    }

    /**
     * Events and errors are only logged; they do not change state.
     */
    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        Log.d("013", "event:" + event);
    }

    @Override
    public void onError(int error, BarCodeReader reader) {
        Log.d("013", " onError:" + error);
    }

    static {
        // Runs once, when the class is initialised. It chooses the decoder library by SDK level:
        // one for KitKat and later, one for Jelly Bean MR2, and one for anything older. A load
        // failure is logged and swallowed, so class initialisation still completes.
        try {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                System.loadLibrary("barcodereader44");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                System.loadLibrary("barcodereader43");
            } else {
                System.loadLibrary("barcodereader");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("013", "eeeeee111");
        }
    }

    @Override
    public boolean setParams(int p1, int p2) {
        doSetParam(p1, p2);
        return false;
    }

    @Override
    public int getParams(int p) {
        doGetParam(p);
        return 0;
    }

    @Override
    public boolean IsSofeScanner() {
        return true;
    }

}
