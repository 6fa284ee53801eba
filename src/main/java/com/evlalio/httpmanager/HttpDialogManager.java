package com.evlalio.httpmanager;

import android.content.Context;

import com.evlalio.view.LoadingDialog;

public class HttpDialogManager{

	
	private HttpDialogManager httpDialogMgr;
	private LoadingDialog loadDialog;
	
	private HttpDialogManager(){	}
	
	public HttpDialogManager instance(Context context){
		if(loadDialog == null){
			loadDialog = LoadingDialog.createDialog(context);
		}
		return httpDialogMgr;
	}
	
	

}
