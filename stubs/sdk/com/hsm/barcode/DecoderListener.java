/*
 * Stand-in for the Honeywell scan engine SDK's com.hsm.barcode.DecoderListener (device SDK, not
 * served). Only what HoneywellScanner implements.
 */
package com.hsm.barcode;

public interface DecoderListener {
    boolean onKeepGoingCallback();

    boolean onMultiReadCallback();
}
