/*
 * Stand-in for the Honeywell scan engine SDK's com.hsm.barcode.SymbologyConfig (device SDK, not
 * served). Only what HoneywellScanner uses.
 */
package com.hsm.barcode;

public class SymbologyConfig {
    public int symID;
    public int Flags;
    public int Mask;

    public SymbologyConfig(int symID) {
        this.symID = symID;
    }
}
