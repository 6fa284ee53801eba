/*
 * Settings screen offering a call to a fixed service number, a feedback popup, an image-loading
 * preference, an about page and a version check. The preference is a pair of marks, only one
 * visible at a time, mirrored in Global.loadFor3G4G and persisted through HttpCache under
 * "loadImgTypeCache". Feedback replies come back to onResponse under tag 105 and version-check
 * replies under tag 172. For the version check, the resultCode chooses among an "up to date"
 * toast, an update dialog and a download screen.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Log;
import com.evlalio.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity {
	private TextView version,phone,loadType1,loadType2;
	private PopupWindow collectPopup;
	
	@Override
	public int setContent() {
		return R.layout.activity_set;
	}

	@Override
	public void initView() {
		phone = (TextView)findViewById(R.id.set_server_phone_num);
		version = (TextView)findViewById(R.id.set_check_update_version);
		loadType1 = (TextView)findViewById(R.id.set_load_type_chb1);
		loadType2 = (TextView)findViewById(R.id.set_load_type_chb2);
		findViewById(R.id.set_server_phone).setOnClickListener(this);
		findViewById(R.id.set_suggest).setOnClickListener(this);
		findViewById(R.id.set_check_update).setOnClickListener(this);
		findViewById(R.id.set_about).setOnClickListener(this);
		loadType1.setOnClickListener(this);
		loadType2.setOnClickListener(this);
		version.setText("V1.13");
		phone.setText("4000-123-456");
		// Exactly one of the two marks is visible, matching the current Global.loadFor3G4G value.
		if(Global.loadFor3G4G){
			loadType1.setVisibility(View.VISIBLE);
			loadType2.setVisibility(View.INVISIBLE);
		}else{
			loadType2.setVisibility(View.VISIBLE);
			loadType1.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.set_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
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
		// A new HttpCache is built on every click, but only the two preference cases use it.
		HttpCache cache = new HttpCache();
		switch (v.getId()) {
		case R.id.set_server_phone:
			// Dashes are stripped before building the tel: URI, and ACTION_CALL places the call
			// directly rather than opening a dialer.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+"4000-123-456".replace("-", "")));
			startActivity(intent);
			break;
		case R.id.set_suggest:
			showCollectPopupWindow();
			break;
		case R.id.set_load_type_chb1:
			// Tapping the visible mark flips the setting. The cached JSON, both marks and
			// Global.loadFor3G4G are updated together so they stay in step.
			cache.setCache("loadImgTypeCache", "{\"type\":\"false\"}", this);
			v.setVisibility(View.INVISIBLE);
			loadType2.setVisibility(View.VISIBLE);
			Global.loadFor3G4G=false;
			break;
		case R.id.set_load_type_chb2:
			cache.setCache("loadImgTypeCache", "{\"type\":\"true\"}", this);
			v.setVisibility(View.INVISIBLE);
			loadType1.setVisibility(View.VISIBLE);
			Global.loadFor3G4G=true;
			break;
		case R.id.set_check_update:
			httpMgr.CheckVersion(true);
			break;
		case R.id.set_about:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.set_collect_cancel:
			collectPopup.dismiss();
			break;
		case R.id.set_collect_confirm:
			// The confirm view's tag holds the latest text typed in the popup, kept current by its
			// TextWatcher. An empty tag blocks sending.
			if(v.getTag().toString().equals("")){
				Log.makeToast(this, "请填写意见");
				break;
			}
			// The reply to this feedback request arrives as tag 105.
			httpMgr.AdviceCollect(Global.deviceNo, Global.channelNo, Util.getIMEI(this), Util.getOwnerId(this, false), v.getTag().toString());
			collectPopup.dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 意见反馈弹出框
	 */
	private void showCollectPopupWindow() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.set_collect, null);
		// The popup and its listeners are built only on the first call. Later calls reuse it, so
		// text typed earlier is still in the field.
		if (collectPopup == null) {
			collectPopup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			collectPopup.setBackgroundDrawable(new BitmapDrawable());
			collectPopup.setOutsideTouchable(true);
			collectPopup.setFocusable(true);
			collectPopup.setAnimationStyle(R.style.popwin_anim_style); // 设置动画
			EditText et_content = (EditText) contentView.findViewById(R.id.set_collect_et);
			TextView tv_cancel = (TextView)contentView.findViewById(R.id.set_collect_cancel);
			TextView tv_confirm = (TextView)contentView.findViewById(R.id.set_collect_confirm);
			tv_cancel.setOnClickListener(this);
			tv_confirm.setOnClickListener(this);
			tv_confirm.setTag("");
			et_content.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					tv_confirm.setTag(s.toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		collectPopup.showAtLocation((View) findViewById(R.id.set_content), Gravity.CENTER, 0, 0);//设置layout在PopupWindow中显示的位置
	}

	@Override
	public void onResponse(int tag, String objs) {
		try {
			JSONObject json = new JSONObject(objs);
			String code = json.getString("resultCode");
			if (code.equals("0000")) {
				switch (tag) {
				case 105:
					Log.makeToast(this, "意见反馈成功");
					return;
				case 172:
					Log.makeToast(this, "已经是最新版本了");
					return;
				default:
					return;
				}
			} else if(code.equals("1101")){
				Log.makeToast(this, "已经是最新版本了");
			} else if(code.equals("1102")){
				//alert for update
				json = json.getJSONObject("latestVersion");
				String content =  json.getString("updateContent");
				// The download URL here is Global.imgUrl followed by appPath, and the file name is
				// built around appVer.
				String url = Global.imgUrl+json.getString("appPath");
				String name="YCXCKit"+json.getString("appVer")+".apk";
				Util.updateDialog(this, content, url, name); 
			} else if(code.equals("1100")){
				//下载
				if(Global.isCancel){
					return;
				}
				Global.isCancel = true;
				json = json.getJSONObject("latestVersion");
				Intent intent = new Intent(this, DownloadActivity.class);
				intent.putExtra("url",json.getString("appPath"));
				intent.putExtra("title","新版本下载");
				intent.putExtra("txt","当前版本被禁用，正在下载新版本");
				intent.putExtra("name","YCXCKit"+json.getString("appVer")+".apk");
				intent.putExtra("cancel",true);
				startActivity(intent);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is reached for any non-"0000" code or a parse error. Only a feedback request (tag
		// 105) reports failure here, so the version-check codes handled above add no second toast.
		switch (tag) {
		case 105:
			Log.makeToast(this, "意见反馈失败");
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 105:
			Log.makeToast(this, "意见反馈失败");
			break;
		default:
			break;
		}
	}

}
