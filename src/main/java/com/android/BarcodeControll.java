/*
 * Drives barcode scanning through the ScanListener that BarcodeScanner supplies, and turns its
 * results into DecodeCallback calls. Public calls open, close, start and stop the listener
 * directly, while ScanHandler runs the timed flow as messages on its own thread. In single mode a
 * started scan is stopped after 5 seconds. In continuous mode each START is paired with a 5-second
 * Timer that forces a stop and restarts 200 ms later, and each result stops the scan and restarts
 * it after delaytime. The timer and the mode flags are static, so every instance shares them.
 */
package com.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class BarcodeControll implements ScanCallBack{
	/**
	 * Guards start and stop, so repeated calls do nothing until the opposite call is made.
	 */
	public boolean bScanning = false;
	ScanListener mScan = null;
	int softType = 0;
	String platform_type = "";
	private boolean _open = false;
	private int delaytime = 0;
	private static Timer mTimer;
	/**
	 * Static, so a mode set through one instance is seen by all instances.
	 */
	private static boolean m_continuscan = false;
	/**
	 * Set by START_SCAN_MSG and cleared by STOP_SCAN_MSG, so handler-driven starts and stops
	 * alternate and a duplicate of either message is ignored.
	 */
	private static boolean m_stopScan = false;
	private ScanHandler m_handler = null;
	private static final int START_SCAN_MSG = 100;
	private static final int STOP_SCAN_MSG = 200;
	private static final int RESULT_SCAN_MSG = 300;
	private static final int RESTART_SCAN_MSG = 400;
	private static final int TIMEOUT_MSG = 500;

	public static final int BARCODE_READ = 173;
	static BarcodeScanner scanner;
	DecodeCallback callBack = null;
    public static Handler mHandler;

	public interface DecodeCallback {
		void onScanResults(byte[] barcode);
	}

	/**
	 * ScanHandler is built with no Looper, so it binds to the calling thread's Looper; this
	 * constructor must run on a thread that has one.
	 */
	public BarcodeControll(Context context) {
		scanner = new BarcodeScanner(context);
		mScan = scanner.getListener();
		mScan.setListener(this);
		m_handler = new ScanHandler();
	}

	public void setListener(DecodeCallback list) {
		callBack = list;
	}

	public void Barcode_open() {
		_open = true;
		mScan.doOpen();
	}

	public void Barcode_Close() {
		_open = false;
		m_continuscan = false;
		stopTimer();
		mScan.doClose();
	}

	public void Barcode_StartScan() {
		if (!bScanning) {
			bScanning = true;
			mScan.doStart();
			if (!m_continuscan) {
				// In single mode, TIMEOUT_MSG calls Barcode_StopScan 5000 ms later unless
				// Barcode_StopScan removes it first.
				m_handler.sendEmptyMessageDelayed(TIMEOUT_MSG, 5 * 1000);
			}
		}
	}

	public void Barcode_StopScan() {
		if (bScanning) {
			bScanning = false;
			mScan.doStop();
			if (!m_continuscan) {
				m_handler.removeMessages(TIMEOUT_MSG);
			}
		}
	}

	public boolean isSoftScanner() {
		return mScan.IsSofeScanner();
	}

	public static void SetHardWareScanner(boolean val) {
		BarcodeScanner.SetHardWareScanner(val);
	}

	/**
	 * When the scanner is not open, the mode and delay are stored but nothing starts.
	 */
	public void SetBarcodeContinuousScan(boolean continuscan, int val) {
		m_continuscan = continuscan;
		delaytime = val;
		if (!_open || m_handler == null)
			return;

		if (continuscan)
			m_handler.sendEmptyMessage(RESTART_SCAN_MSG);// start now, then
														// rescan periodically
		else {
			// RESULT_SCAN_MSG stops the running scan, and since m_continuscan is now false no
			// restart follows.
			stopTimer();
			m_handler.sendEmptyMessage(RESULT_SCAN_MSG);
		}
	}

	/**
	 * stopTimer nulls mTimer after cancelling it, so a fresh Timer is created here whenever the
	 * old one was cancelled.
	 */
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so both steps post messages instead of touching the
				// scanner directly.
				sendMessage(STOP_SCAN_MSG);// need stop
				m_handler.sendEmptyMessageDelayed(RESTART_SCAN_MSG, 200);
			}

		}, 5 * 1000);
	}

	private static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/*
	 * By default a scan lasts at most 5 seconds. If a result is read, the
	 * scan is stopped once and the next message restarts it; on timeout the
	 * scan is stopped once.
	 */
	public class ScanHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_SCAN_MSG:
				if (!m_stopScan) {
					m_stopScan = true;
					Barcode_StartScan();
					
				}
				break;
			case STOP_SCAN_MSG:
				if (m_stopScan) {
					m_stopScan = false;
					Barcode_StopScan();
				}
				break;
			// Example: in continuous mode with delaytime 1000, a result stops the scan, and 1000
			// ms later RESTART_SCAN_MSG arms the timer and starts again.
			case RESULT_SCAN_MSG:
				stopTimer();
				m_handler.sendEmptyMessage(STOP_SCAN_MSG);
				if (m_continuscan) {
					m_handler.sendEmptyMessageDelayed(RESTART_SCAN_MSG,
							delaytime);
				}
				break;

			case RESTART_SCAN_MSG:
				startTimer();
				m_handler.sendEmptyMessage(START_SCAN_MSG);
				break;
			case TIMEOUT_MSG:
				Barcode_StopScan();
				break;
			}
		}

	}

	public void sendMessage(int cmd) {
		if (m_handler != null) {
			Message msg = Message.obtain(m_handler, cmd);
			m_handler.sendMessage(msg);
		}
	}

	@Override
	public void onScanResults(byte[] barcode) {
		if (barcode != null) {
			Barcode_StopScan();
			callBack.onScanResults(barcode);
			sendMessage(RESULT_SCAN_MSG);
		}
	}

	/**
	 * Returns two uppercase hex digits per byte for the first len bytes, so len must not exceed
	 * msg.length; for example {0x0A, (byte)0xFF} with len 2 gives "0AFF".
	 */
	public String toHexString(byte[] msg, int len) {
		int tmp;
		StringBuilder sb;
		if (msg == null || msg.length < 1) {
			throw new IllegalArgumentException(
					"this byteArray must not be null or empty");
		}
		sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// Masking makes a negative byte such as -1 read as 255, not as a sign-extended int.
			tmp = msg[i] & 0xff;
			if (tmp < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(tmp));// 转成无符号的16进制的字符串
			if (i != msg.length - 1) {
				sb.append("");
			}
		}
		return (sb.toString().toUpperCase());
	}
}
