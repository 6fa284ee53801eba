/*
 * Base for managers that each own one HttpUtils_2, built from the given Context; setListener and
 * addTag only forward to it.
 */
package com.evlalio.httpmanager;

import android.content.Context;

public class BaseManager {

	protected Context context;
	protected HttpUtils_2 httpUtils;

	public BaseManager(Context context) {
		this.context = context;
		httpUtils = new HttpUtils_2(this.context);
	}

	public void setListener(OnHttpListener listener) {
		httpUtils.setHttpListener(listener);
	}

	public void addTag(int tag) {
		httpUtils.addTag(tag);
	}
}
