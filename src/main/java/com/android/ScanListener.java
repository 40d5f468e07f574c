package com.android;

/**
 * One scanner backend, as BarcodeControll drives it. BaseScan implements it.
 */
public interface ScanListener {
	void setListener(ScanCallBack listener);

	boolean doOpen();

	boolean doClose();

	void doStart();

	void doStop();

	boolean IsSofeScanner();

	int getParams(int param);

	boolean setParams(int param, int value);
}
