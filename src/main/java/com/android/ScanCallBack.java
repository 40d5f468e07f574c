/*
 * Receives each scan's raw bytes through its one callback method.
 */
package com.android;

public interface ScanCallBack {
    void onScanResults(byte[] data);
}
