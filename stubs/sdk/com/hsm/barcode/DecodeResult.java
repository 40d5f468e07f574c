/*
 * Stand-in for the Honeywell scan engine SDK's com.hsm.barcode.DecodeResult (device SDK, not
 * served). Only what HoneywellScanner uses.
 */
package com.hsm.barcode;

public class DecodeResult {
    public byte[] byteBarcodeData = new byte[0];
}
