/*
 * Runs a two-step phone check used for registration, for "find" and for "rebound". The first tap
 * of the next button sends a code to the entered number. The same EditText is then reused for the
 * six-digit code, which is validated before moving to LoginActivity or calling Rebound. isRegister
 * marks which step is active, number keeps the phone from step one, and a background TimeThread
 * drives a 45-second resend countdown on the UI thread.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	private TextView tv_tips,tv_txt,tv_get,tv_next;
	private EditText et;
	private String type;
	private String number;
	/**
	 * This is true while the field holds the phone number. It becomes false once a code has been
	 * sent and is never set back to true.
	 */
	private boolean isRegister = true;
	private String code;
	private TimeThread timeThread;

	@Override
	public int setContent() {
		return R.layout.activity_get_code;
	}

	@Override
	public void setTop() {
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		tv_tips=(TextView)findViewById(R.id.get_code_txt1);
		tv_txt=(TextView)findViewById(R.id.get_code_txt2);
		tv_get=(TextView)findViewById(R.id.get_code_get_tv);
		tv_next = (TextView)findViewById(R.id.get_code_next);
		et = (EditText)findViewById(R.id.get_code_et);
		
		// type must be present in the launching Intent. Any value other than "find" or "rebound"
		// is treated as registration.
		type=getIntent().getStringExtra("type");
		if(type.equals("find")){
			top_center.setText(getString(R.string.register_top_title2));
		}else if(type.equals("rebound")){
			top_center.setText("重新绑定手机");
		}else{
			top_center.setText(getString(R.string.register_top_title));	
		}
		tv_tips.setVisibility(View.GONE);
		tv_txt.setText(getStringForId(R.string.phone_number));
		tv_get.setVisibility(View.GONE);
		et.setHint(R.string.et_hint);
		// Weight 3 lets the field fill the row while the resend button is hidden. After a code is
		// sent the weight drops to 2 to make room for that button.
		et.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,3));
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Next is enabled for a valid mobile number, or, in the code step, for exactly six
				// characters. Otherwise its listener is removed, so taps do nothing.
				if(Util.isMobilePhone(s.toString()) || (!isRegister&&et.getText().length()==6)){
					tv_next.setBackgroundResource(R.drawable.shape_btn_f70);
					et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					tv_next.setOnClickListener(RegisterActivity.this);
				}else{
					tv_next.setOnClickListener(null);
					tv_next.setBackgroundResource(R.drawable.shape_btn_gray);
					et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		tv_next.setBackgroundResource(R.drawable.shape_btn_gray);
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
		switch (v.getId()) {
		case R.id.get_code_get_tv:
			if(type.equals("find")){
				// Resend uses the number saved in the first step, not the current field text,
				// which by then holds the code.
				httpMgr.SendFindPwdCode(number);
			}else if(type.equals("rebound")){
				httpMgr.SendReboundCode(number);
			}else{
				httpMgr.SendRegisterCode(number);
			}
			break;
		case R.id.get_code_next:
			Log.d(TAG, "click the next");
			if(isRegister){
				number = et.getText().toString();
				if(type.equals("find")){
					httpMgr.SendFindPwdCode(number);
				}else if(type.equals("rebound")){
					et.setFocusable(true);
					httpMgr.SendReboundCode(number);
				}else{
					httpMgr.SendRegisterCode(number);
				}
			}else{
				code = et.getText().toString();
				httpMgr.ValidateAuthCode(number, code);
			}
			// The button is disabled right after a request so repeated taps cannot send
			// duplicates. The failure paths in onResponse and onFailed turn it back on.
			tv_next.setOnClickListener(null);
			tv_next.setBackgroundResource(R.drawable.shape_btn_gray);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		String rCode="";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			// Tags 108, 176 and 184 are handled alike as a successful send and switch the screen
			// to the code step. 109 follows a correct code, and 185 clears Global.ownerInfo and
			// sends the user to log in again.
			if (rCode.equals("0000")) {
				switch (tag) {
				case 108:
					//短信验证码发送成功
					isRegister = false;
					String tips = String.format(getStringForId(R.string.register_tips), number);
					tv_tips.setText(tips);
					tv_tips.setVisibility(View.VISIBLE);
					et.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,2));
					tv_get.setVisibility(View.VISIBLE);
					tv_txt.setText(getStringForId(R.string.code_number));
					et.setHint(R.string.et_hint2);
					et.setText("");
					tv_get.setOnClickListener(null);// 倒计时中不可重发
					// Each successful send starts a fresh countdown thread. The resend button gets
					// its listener back only when that countdown ends.
					timeThread = new TimeThread();
					timeThread.start();
					return;
				case 176:
				case 184:
					//短信验证码发送成功
					isRegister = false;
					String tip = String.format(getStringForId(R.string.register_tips), number);
					tv_tips.setText(tip);
					tv_tips.setVisibility(View.VISIBLE);
					et.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,2));
					tv_get.setVisibility(View.VISIBLE);
					tv_txt.setText(getStringForId(R.string.code_number));
					et.setHint(R.string.et_hint2);
					et.setText("");
					tv_get.setOnClickListener(null);// 倒计时中不可重发
					timeThread = new TimeThread();
					timeThread.start();
					return;
				case 109:
					//短信验证码正确,带上获取到的验证码、电话号码
					if(type.equals("rebound")){
						// For rebinding, the validated number and code go straight to Rebound,
						// whose success is handled as tag 185. Other types hand both values to
						// LoginActivity.
						httpMgr.Rebound(number, Util.getOwnerId(this, false),code);
					}else{//login
						Intent intent  = new Intent(this, LoginActivity.class);
						intent.putExtra("type", type);
						intent.putExtra("isLogin", false);
						intent.putExtra("number", number);
						intent.putExtra("code", code);
						startActivity(intent);
						finish();
					}
					return;
				case 185:
					Global.ownerInfo=null;
					Log.makeToast(this, "修改绑定成功");
					Intent intent  = new Intent(this, LoginActivity.class);
					intent.putExtra("isLogin", true);
					intent.putExtra("type", "login");
					startActivity(intent);
					finish();
					return;
				default:
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is reached on a non-"0000" code or a parse error. Every known tag turns the next
		// button back on and shows the message for rCode, so the user can retry.
		switch (tag) {
		case 108:
			tv_next.setBackgroundResource(R.drawable.shape_btn_f70);
			tv_next.setOnClickListener(this);
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 109:
			tv_next.setBackgroundResource(R.drawable.shape_btn_f70);
			tv_next.setOnClickListener(this);
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 176:
		case 184:
		case 185:
			tv_next.setBackgroundResource(R.drawable.shape_btn_f70);
			tv_next.setOnClickListener(this);
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Any transport failure, whatever its tag, turns the next button back on and shows the
		// generic message.
		tv_next.setBackgroundResource(R.drawable.shape_btn_f70);
		tv_next.setOnClickListener(this);
		Log.makeToast(this, ResultCode.getFailedMsg(""));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timeThread != null) {
			// The interrupt makes the pending sleep throw, which ends the countdown loop so no
			// further ticks are posted.
			timeThread.interrupt();
		}
	}

	private class TimeThread extends Thread{
		@Override
		public void run() {
			try {
				int i = 0;
				// This posts ticks 0 through 45, one per second, then one more with i equal to 46
				// after the loop.
				for(i=0;i<=45;i++){
					runOnUiThread(new CountdownTick(i));
					sleep(1000);
				}
				runOnUiThread(new CountdownTick(i));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	class CountdownTick implements Runnable{
		private int time=0;
		public CountdownTick(int t) {
			time = t;
		}
		@Override
		public void run() {
			// 45 - time is the number of seconds left: tick 0 shows 45 and tick 45 shows 0. Only
			// the final tick 46 gives -1, which restores the label and reattaches the click
			// listener.
			if(45-time>=0){
				tv_get.setText(String.format(getStringForId(R.string.re_get_code),45-time));
			}else{
				tv_get.setText(getStringForId(R.string.get_code));
				tv_get.setOnClickListener(RegisterActivity.this);
			}
		}
	}
}
