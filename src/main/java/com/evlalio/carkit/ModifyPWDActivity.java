/*
 * Change-password screen. One watcher is attached to all three fields. The button is colored and
 * given a click listener only while the old password and both new entries have at least six
 * characters and the two new entries match. A click repeats that check and sends ModifyPassword
 * with the owner id, the new password and the old one. A tag 183 success clears Global.ownerInfo
 * and replaces this screen with LoginActivity.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPWDActivity extends BaseActivity implements TextWatcher{
	private EditText	oldPWD,newPWD1,newPWD2;
	private TextView btn;
	
	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		try {
			JSONObject jb = new JSONObject(objs);
			rCode = jb.getString("resultCode");
			if(rCode.equals("0000")){
				switch(tag){
				case 183:
					Log.makeToast(ModifyPWDActivity.this, "修改成功");
					// The stored owner is cleared before LoginActivity opens with isLogin and type
					// "login". finish removes this screen so Back does not return to it.
					Global.ownerInfo = null;
					Intent intent = new Intent(ModifyPWDActivity.this,LoginActivity.class);
					intent.putExtra("isLogin", true);
					intent.putExtra("type", "login");
					startActivity(intent);
					finish();
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch(tag){
		case 183:
			Log.makeToast(ModifyPWDActivity.this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Only tag 183 produces a toast.
		switch(tag){
		case 183:
			Log.makeToast(ModifyPWDActivity.this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	@Override
	public int setContent() {
		return R.layout.activity_modify_pwd;
	}

	@Override
	public void setTop() {
		top_center.setText("修改密码");
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		oldPWD = (EditText)findViewById(R.id.modify_old_pwd);
		newPWD1 = (EditText)findViewById(R.id.modify_new_pwd1);
		newPWD2 = (EditText)findViewById(R.id.modify_new_pwd2);		
		btn = (TextView)findViewById(R.id.modify_btn);
		oldPWD.addTextChangedListener(this);
		newPWD1.addTextChangedListener(this);
		newPWD2.addTextChangedListener(this);
	}

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {
		
	}

	@Override
	public void onOtherClick(View v) {
		switch(v.getId()){
		case R.id.modify_btn:
			String old = oldPWD.getText().toString();
			String pwd1 = newPWD1.getText().toString(), pwd2 = newPWD2.getText()
					.toString();
			// Repeats the enable rule from onTextChanged, so nothing is sent for a five-character
			// old password or for new entries "abcdef" and "abcdeg". The new HttpManager reports
			// to this activity, so its reply arrives in onResponse or onFailed.
			if (old.length() >= 6 && pwd1.length() >= 6 && pwd2.length() >= 6 && pwd1.equals(pwd2)) {
				HttpManager hm = new HttpManager(ModifyPWDActivity.this);
				hm.setListener(ModifyPWDActivity.this);
				hm.ModifyPassword(Util.getOwnerId(ModifyPWDActivity.this,false), pwd1, old);
			}
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String old = oldPWD.getText().toString();
		String pwd1 = newPWD1.getText().toString(), pwd2 = newPWD2.getText()
				.toString();
		if (old.length() >= 6 && pwd1.length() >= 6 && pwd2.length() >= 6 && pwd1.equals(pwd2)) {
			btn.setTextColor(Color.WHITE);
			btn.setBackgroundResource(R.drawable.shape_btn_f70);
			btn.setOnClickListener(this);
		} else {
			btn.setTextColor(getResources().getColor(R.color.color_tab_gray));
			btn.setBackgroundResource(R.drawable.shape_btn_gray);
			btn.setOnClickListener(null);	
		}
	}

}
