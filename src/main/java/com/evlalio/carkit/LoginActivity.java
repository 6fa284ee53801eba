/*
 * Drives one screen that either logs in with a phone number and password or, when started with
 * isLogin false, takes one value typed twice for a register, password-recovery or rebind step.
 * setTop reads the intent extras and initView then chooses hints, input types and visible links
 * from isLogin and the "type" extra, so setTop must run before initView. A confirm click checks
 * the two fields and passes the request to httpMgr. The reply comes back in onResponse keyed by
 * tag, where a successful login or register puts the owner info in Global and in the HttpCache
 * under "Login". Failures are shown as toasts.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextWatcher {
	private EditText et_acc, et_pwd;
	private TextView tv_btn_confirm;
	private TextView tv_register, tv_findPWD;

	/**
	 * Defaults to true, so a launch without the extra behaves as a plain login.
	 */
	private boolean isLogin = true;
	private String type;// 标记换绑、找回密码或注册
	private HttpCache cache;
	/**
	 * In the non-login modes, code and account come from the launching intent and are sent with
	 * the request. password is set on confirm, and both it and account are saved with the owner
	 * info.
	 */
	private String code, account, password;

	@Override
	public int setContent() {
		return R.layout.activity_login;
	}

	@Override
	public void setTop() {
		isLogin = getIntent().getBooleanExtra("isLogin", true);
		if (isLogin) {
			top_center.setText(getStringForId(R.string.login_top_title));
		} else {
			top_center.setText(getStringForId(R.string.login_top_title2));
			// These extras are read only in the non-login modes. In login mode, account is filled
			// from the field on confirm.
			code = getIntent().getStringExtra("code");
			account = getIntent().getStringExtra("number");
		}
		// Only login mode shows the back arrow. onTopLeftClick and onKeyDown likewise call finish
		// only in login mode.
		if (isLogin) {
			top_left_img.setImageResource(R.drawable.ic_back_arrow);
		}
	}

	@Override
	public void initView() {
		cache = new HttpCache();

		et_acc = (EditText) findViewById(R.id.login_account_et);
		et_pwd = (EditText) findViewById(R.id.login_pwd_et);
		tv_btn_confirm = (TextView) findViewById(R.id.login_btn);
		tv_register = (TextView) findViewById(R.id.login_register);
		tv_findPWD = (TextView) findViewById(R.id.login_find_pwd);

		type = getIntent().getStringExtra("type");
		// In these modes both fields hold the same value typed twice, which is why they get
		// matching hints and input types.
		if (!isLogin) {//注册、找回密码、换绑时的账户和密码
			if (!type.equals("rebound")) {
				et_acc.setHint(R.string.login_acc_hint2);
				et_pwd.setHint(R.string.login_pwd_hint2);
				// Register and recovery mask both fields as password text.
				et_acc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				((TextView) findViewById(R.id.login_account_txt)).setText(getStringForId(R.string.login_acc2));
				((TextView) findViewById(R.id.login_pwd_txt)).setText(getStringForId(R.string.login_pwd2));
			} else {
				et_acc.setHint(R.string.login_acc_hint3);
				et_pwd.setHint(R.string.login_pwd_hint3);
				// Rebind uses numeric input for both fields because the value is a phone number
				// that Util.isMobilePhone checks later.
				et_acc.setInputType(InputType.TYPE_CLASS_NUMBER);
				et_pwd.setInputType(InputType.TYPE_CLASS_NUMBER);
				((TextView) findViewById(R.id.login_account_txt)).setText(getStringForId(R.string.login_acc3));
				((TextView) findViewById(R.id.login_pwd_txt)).setText(getStringForId(R.string.login_pwd3));
			}
			tv_btn_confirm.setText(getStringForId(R.string.login_login2));
			tv_register.setVisibility(View.INVISIBLE);
			tv_findPWD.setVisibility(View.INVISIBLE);
		} else {//登录时的账户和密码
			et_acc.setHint(R.string.login_acc_hint);
			et_pwd.setHint(R.string.login_pwd_hint);
			((TextView) findViewById(R.id.login_account_txt)).setText(getStringForId(R.string.login_acc));
			((TextView) findViewById(R.id.login_pwd_txt)).setText(getStringForId(R.string.login_pwd));
			tv_register.setVisibility(View.VISIBLE);
			tv_findPWD.setVisibility(View.VISIBLE);
			tv_btn_confirm.setText(getStringForId(R.string.login_login));
		}

		// The watcher callbacks below are empty, so this registration has no effect yet.
		et_acc.addTextChangedListener(this);
		et_pwd.addTextChangedListener(this);

		tv_register.setOnClickListener(this);
		tv_findPWD.setOnClickListener(this);
		tv_btn_confirm.setOnClickListener(this);
		tv_btn_confirm.setBackgroundResource(R.drawable.shape_btn_f70);
	}

	@Override
	public void onTopLeftClick() {
		if (isLogin) {
			finish();
		}
	}

	@Override
	public void onTopRightClick() {
	}

	@Override
	public void onOtherClick(View v) {
		switch (v.getId()) {
		case R.id.login_register://注册
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra("type", "register");
			startActivity(intent);
			break;
		case R.id.login_find_pwd://找回密码
			Intent intent1 = new Intent(this, RegisterActivity.class);
			intent1.putExtra("type", "find");
			startActivity(intent1);
			break;
		case R.id.login_btn://登录 注册 找回密码 换绑
			if (isLogin) {
				// In login mode the account must pass Util.isMobilePhone and the password must
				// have at least 6 characters, so "12345" only shows a toast.
				account = et_acc.getText().toString();
				password = et_pwd.getText().toString();
				if (!Util.isMobilePhone(account)) {
					Log.makeToast(this, "无效的手机号");
				} else if (password.length() < 6) {
					Log.makeToast(this, "密码长度不小于6位");
				} else {
					httpMgr.Login(account, password, true);
				}
			} else {
				// The two fields must be equal by equals() before any check that depends on the
				// type.
				String pwd1 = et_acc.getText().toString();
				String pwd2 = et_pwd.getText().toString();
				if (!pwd1.equals(pwd2)) {
					Log.makeToast(this, "两次输入不一致");
				} else {
					password = pwd1;
					if (type.equals("rebound")) {
						if (!Util.isMobilePhone(pwd1)) {
							Log.makeToast(this, "无效的手机号");
						} else {
							// Rebind sends the new phone number, held in password, along with the
							// owner id from Util.getOwnerId and the code from the intent.
							httpMgr.Rebound(password, Util.getOwnerId(this, false), code);
						}
					} else if (type.equals("find")) {
						if (!Util.isPWD(pwd1)) {
							Log.makeToast(this, "应为数字、字母组合不小于6位的密码");
						} else {
							// Recovery and register use the account from the intent, not from a
							// field.
							httpMgr.FindPassword(account, password, code);
						}
					} else {
						// Any type other than "rebound" or "find" is handled as register.
						if (!Util.isPWD(pwd1)) {
							Log.makeToast(this, "应为数字、字母组合不小于6位的密码");
						} else {
							httpMgr.Register(account, password, code);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		// Stays "" if parsing fails before resultCode is read, so the failure toast is then built
		// from ResultCode.getFailedMsg("").
		String rCode = "";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			// Only "0000" takes the success path and returns. Any other code, or a JSONException,
			// falls through to the failure switch at the end.
			if (rCode.equals("0000")) {
				switch (tag) {
				case 107://登录
					Global.isLogin = true;
					setResult(RESULT_OK);//登录成功 返回
					// The ownerInfo object from the reply gets the account and password entered
					// here. It is turned into a map for Global.ownerInfo and also cached as a JSON
					// string under "Login".
					json = json.getJSONObject("ownerInfo");
					json.put("account", account);
					json.put("password", password);
					Global.ownerInfo = Util.json2Map(json);
					cache.setCache("Login", json.toString(), this);
					// 获取默认车
					httpMgr.GetDefaultCarList(Util.getOwnerId(this, false));
					// finish runs right after the default-car request is sent. Tag 144 below is
					// where that reply is handled.
					finish();
					break;
				case 110://注册
					json = json.getJSONObject("ownerInfo");
					json.put("account", account);
					json.put("password", password);
					Global.ownerInfo = Util.json2Map(json);
					cache.setCache("Login", json.toString(), this);
					Intent intent = new Intent(this, AddCarActivity.class);
					intent.putExtra("register", true);
					// A new registration goes on to AddCarActivity with the register flag, and
					// this screen closes.
					startActivityForResult(intent, 1);
					finish();
					break;
				case 175://找回密码
					Log.makeToast(this, "找回密码成功");
					finish();
					break;
				case 185://手机号换绑
					Log.makeToast(this, "修改绑定成功");
					// After a successful rebind this activity is started again in login mode, so
					// the user signs in with the new number.
					Intent intent2 = new Intent(this, LoginActivity.class);
					intent2.putExtra("isLogin", true);
					intent2.putExtra("type", "login");
					startActivity(intent2);
					finish();
					break;
				case 144://获取默认车
					List<Map<String, Object>> carList = Util.jsonArray2List(json.getJSONArray("carList"));
					if (carList != null && !carList.isEmpty()) {
						// Every entry whose isDefault is "1" is assigned, so if several are
						// marked, the last one in the list wins.
						for (Map<String, Object> map : carList) {
							if (map.get("isDefault").toString().equals("1")) {
								Global.defaultCar = map;
							}
						}
					}
					break;
				default:
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On failure only the four request tags show a toast. Any other tag, including 144, fails
		// silently.
		switch (tag) {
		case 107:
		case 110:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 175:
		case 185:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Transport failures always show the message for an empty result code, whatever the tag.
		Log.makeToast(this, ResultCode.getFailedMsg(""));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the non-login modes the back key skips finish here but is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isLogin) {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
