package com.calrotec.sysscan.etc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receptor per a les dades de codi de barres enviades via broadcast.
 */
public class BarcodeDataReceiver extends BroadcastReceiver
{
	// Definició de constants per a la lògica de broadcast
	public static final String  ACTION_RECEIVE_BARCODE  = "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION";
	public static final String 	EXTRA_BARCODE_DATA		= "DATA";
	private static final String TAG						= "BarcodeDataReceiver";

	private final BarcodeListener listener;

	public BarcodeDataReceiver(BarcodeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || !ACTION_RECEIVE_BARCODE.equals(intent.getAction()))
			return;

		if (intent.hasExtra(EXTRA_BARCODE_DATA))
		{
			String barcodeValue = intent.getStringExtra(EXTRA_BARCODE_DATA);

			if (barcodeValue != null && listener != null)
			{
				Log.d(TAG, "Enviant dades al listener: " + barcodeValue);
				listener.onBarcodeScanned(barcodeValue);
			}
			else if (barcodeValue == null)
			{
				Log.w(TAG, "Dades del codi de barres són null.");
			}
			else
			{
				Log.w(TAG, "Listener no configurat en el BarcodeDataReceiver.");
			}
		}
		else
		{
			Log.w(TAG, "Broadcast rebut sense l'extra esperat: " + EXTRA_BARCODE_DATA);
		}
	}

	/**
	 * Interfície de callback per gestionar les dades rebudes.
	 */
	public interface BarcodeListener
	{
		void onBarcodeScanned(String barcodeValue);
	}
}
