/*
 * Wraps the device's BarcodeControll scanner, which it opens, closes, starts and stops. It turns
 * each decoded buffer into a BARCODE_READ message carrying the code as a String and sends it to
 * the shared static handler.
 */
package com.calrotec.sysscan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.BarcodeControll;

public class HardwareControll implements BarcodeControll.DecodeCallback {

    static final int BARCODE_READ = BarcodeControll.BARCODE_READ;
    /**
     * MainActivity sets it to its handler. While it is null, scan results are dropped.
     */
    static Handler m_handler;
    private BarcodeControll barcodeControll;

    HardwareControll(Context context){
        //激光模块
        barcodeControll = new BarcodeControll(context);
        barcodeControll.setListener(this);
    }

    void Open(){
        barcodeControll.Barcode_open();
    }

    void Close(){
        barcodeControll.Barcode_Close();
    }

    void scan_start(){
        barcodeControll.Barcode_StartScan();
    }

    void scan_stop(){
        barcodeControll.Barcode_StopScan();
    }

    @Override
    public void onScanResults(byte[] buffer)
    {
        if(m_handler!=null && buffer!=null) {
            Message msg = new Message();
            msg.what = BARCODE_READ;
            // The bytes are decoded with the platform's default charset.
            msg.obj = new String(buffer);
            m_handler.sendMessage(msg);
        }
    }

}
