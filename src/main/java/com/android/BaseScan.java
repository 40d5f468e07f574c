/*
 * Abstract base for scanner back ends that holds the Context and the ScanCallBack for subclasses
 * to report results through.
 */
package com.android;

import android.content.Context;

public abstract  class BaseScan implements ScanListener{
	protected ScanCallBack mListener = null;
	protected Context mContext;
	public BaseScan(Context mContext) {
		this.mContext = mContext;
	}
	
	@Override
	public void setListener(ScanCallBack listener) {
		mListener = listener;
	}

	@Override
	abstract public boolean doOpen();
	
	@Override
	abstract public boolean doClose();

	@Override
	abstract public void doStart();

	@Override
	abstract public void doStop();

	@Override
	abstract public boolean IsSofeScanner();

	
}
