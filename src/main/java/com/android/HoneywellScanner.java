/*
 * Adapts a com.hsm.barcode Decoder to ScanListener. doOpen connects the library, starts a polling
 * thread and enables a set of symbologies. doStart only raises a volatile flag, which the thread
 * consumes to run one decode and pass non-empty data to the listener. doClose ends the thread's
 * loop and disconnects.
 */
package com.android;

import android.content.Context;
import android.util.Log;

import com.hsm.barcode.DecodeResult;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.DecoderListener;
import com.hsm.barcode.SymbologyConfig;

public class HoneywellScanner extends BaseScan implements DecoderListener{
	public static final int        BARCODE_TIMEOUT     = 9;
	public static final int        BARCODE_READ        = 10;

	private Decoder mDecoder = null;
	private volatile boolean bRunThread = false;
	private volatile boolean bDecodeStatus = false;
	public HoneywellScanner(Context context) {
		super(context);
		// Opens the decoder on the highest camera index.
		mDecoder = Decoder.open( Decoder.getNumberOfCameras() - 1, mContext );
	}


	@Override
	public boolean doOpen() {
		try {
			mDecoder.connectDecoderLibrary();
			bDecodeStatus = false;
			bRunThread = true;
			// The thread is started before the symbologies are configured, so it may already be
			// polling while they are being set.
			new Thread( new DecodeScan(this) ).start();
			mDecoder.enableSymbology(100);
			SetSymbologyConfig(9);
			SetSymbologyConfig(22);
			SetSymbologyConfig(19);
			SetSymbologyConfig(20);
			SetSymbologyConfig(1);
			SetSymbologyConfig(2);
			SetSymbologyConfig(4);
			SetSymbologyConfig(11);
			SetSymbologyConfig(10);
			SetSymbologyConfig(16);

		} catch (DecoderException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean doClose() {
		// When the decoder was never opened, or is already closed, this returns false and skips
		// the disconnect.
		if(!bRunThread)
			return false;
		try {
			bRunThread = false;
			doStop();
			mDecoder.disconnectDecoderLibrary();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void doStart() {
		// Ignored until doOpen has started the thread.
		if(!bRunThread)
			return;
		bDecodeStatus = true;
	}

	@Override
	public void doStop() {
		// Clearing the flag first keeps the thread from starting a decode that has not yet begun.
		bDecodeStatus = false;
		try {
			mDecoder.stopScanning();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean IsSofeScanner() {

		return true;
	}

	@Override
	public int getParams(int param) {

		return 0;
	}

	@Override
	public boolean setParams(int param, int value) {
		return false;
	}

	@Override
	public boolean onKeepGoingCallback() {
		return false;
	}

	@Override
	public boolean onMultiReadCallback() {
		return false;
	}
	
	/**
	 * Reads the current config for the symbology and sets the bits in it before writing it back,
	 * leaving its other settings unchanged.
	 */
	void  SetSymbologyConfig(int symval) {
		SymbologyConfig symconfig = new SymbologyConfig(symval);
		try {
			mDecoder.getSymbologyConfig(symconfig);
			symconfig.Flags |= 4;
			symconfig.Mask |= 1; // 使能该码类
			mDecoder.setSymbologyConfig(symconfig);
		} catch (DecoderException e) {
			e.printStackTrace();
		}
	}
	
	public class DecodeScan implements Runnable {
		private HoneywellScanner mManager;
		private int   mTimeout      = 10000;
		private       DecodeResult mDecResult    = null;

		public DecodeScan(HoneywellScanner manager) {
			mManager = manager;
			mDecResult = new DecodeResult();
		}

		@Override
		public void run() {
			while(bRunThread) {
				try {
					// Polls the flag every 50 ms.
					Thread.sleep(50);

					if (bDecodeStatus) {
						// The flag is cleared before the blocking call, so one doStart gives one
						// decode attempt.
						bDecodeStatus = false;
						// A DecoderException here skips the report, and the loop keeps running.
						mManager.mDecoder.waitForDecodeTwo(mTimeout, mDecResult);
						mDecResult.byteBarcodeData = mManager.mDecoder.getBarcodeByteData();
						
						if(mListener != null){
							// Empty data is not reported, and in that case doStop is not called.
							if(mDecResult.byteBarcodeData.length > 0){
								mListener.onScanResults(mDecResult.byteBarcodeData);
								doStop();
							}
						}
					}

				} catch (DecoderException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("012", "run exit  ");
		}

	}

}
