package com.android;

import android.content.Context;
import android.os.SystemProperties;

/**
 * Picks the scanner backend of this device: the SE4XXX engine on the devices whose code
 * MotoSE4XXXScanner knows, else the Honeywell engine.
 */
public class BarcodeScanner {
	private final ScanListener mListener;

	public BarcodeScanner(Context context) {
		String model = SystemProperties.get("persist.idata.device.code", "");
		if (model.equals("KB172V100") || model.equals("BW189V100")
				|| model.equals("KB2A3V100") || model.equals("KB2A5V100")) {
			mListener = new MotoSE4XXXScanner(context);
		} else {
			mListener = new HoneywellScanner(context);
		}
	}

	public ScanListener getListener() {
		return mListener;
	}

	/** The backend follows the device code alone, so nothing here reads this choice. */
	public static void SetHardWareScanner(boolean val) {
	}
}
