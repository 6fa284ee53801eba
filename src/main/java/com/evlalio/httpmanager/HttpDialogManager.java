/*
 * Keeps one process-wide HttpDialogManager and one LoadingDialog, both created lazily by
 * instance(). The dialog is built from the first Context passed and reused on every later call.
 */
package com.evlalio.httpmanager;

import android.content.Context;

import com.evlalio.view.LoadingDialog;

public class HttpDialogManager{

	
	private static HttpDialogManager httpDialogMgr;
	private static LoadingDialog loadDialog;
	
	private HttpDialogManager(){	}
	
	public static HttpDialogManager instance(Context context){
		if(httpDialogMgr == null){
			httpDialogMgr = new HttpDialogManager();
		}
		if(loadDialog == null){
			loadDialog = LoadingDialog.createDialog(context);
		}
		return httpDialogMgr;
	}
	
	

}
