/*
 * Stand-in for the Honeywell scan engine SDK's com.hsm.barcode.DecoderException, which ships with
 * the device and is not served by any registry. Only what HoneywellScanner uses.
 */
package com.hsm.barcode;

public class DecoderException extends Exception {
    public DecoderException(String message) {
        super(message);
    }
}
