/*
 * Shows either a logged-in header (portrait and account) or login/register entries, along with two
 * ticket counts and an unread-message dot, and routes menu taps to other screens. Login state is
 * read from Util.getOwnerId, where an empty id means logged out. The header is redrawn from
 * Global.ownerInfo on every resume. On resume, httpMgr requests the counts and the unread number;
 * onResponse fills them in, and the failure paths show a message or hide the dot. Logging out
 * clears the Global session fields and the cached login.
 */
package com.evlalio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evlalio.carkit.ConcernActivity;
import com.evlalio.carkit.GarageActivity;
import com.evlalio.carkit.HbYhqActivity;
import com.evlalio.carkit.LoginActivity;
import com.evlalio.carkit.OrderActivity1;
import com.evlalio.carkit.R;
import com.evlalio.carkit.RegisterActivity;
import com.evlalio.carkit.SetActivity;
import com.evlalio.carkit.UserInfoActivity;
import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 *
 */
public class UserFragment extends BaseFragment {
	/**
	 * The photo header and the info menu item share this request code. Both open UserInfoActivity
	 * for a result.
	 */
	private static final int REQUEST_USER_INFO = 1;

	View photoLayout, unloginLayout, msgDot, exit;
	CircleImageView photo;
	TextView phone, hbTx, yhqTx;

	ImageLoader imgLoader;

	@Override
	public int setContent() {
		return R.layout.fragment_user;
	}

	@Override
	public void initView(View view, LayoutInflater inflater) {
		imgLoader = new ImageLoader(getActivity(), R.drawable.icon);

		photoLayout = view.findViewById(R.id.user_photo_layout);
		unloginLayout = view.findViewById(R.id.user_photo_layout_unlogin);
		photo = (CircleImageView) view.findViewById(R.id.user_photo);
		phone = (TextView) view.findViewById(R.id.user_phone);
		hbTx = (TextView) view.findViewById(R.id.user_hb_tx);
		yhqTx = (TextView) view.findViewById(R.id.user_yhq_tx);
		msgDot = view.findViewById(R.id.user_menu_msg_dot);
		exit = view.findViewById(R.id.user_exit);

		// Every tappable id is routed to onClick here. Each id must exist in fragment_user, or
		// findViewById returns null and setOnClickListener throws. An id added here also needs a
		// case in the onClick switch.
		int[] clickIds = { R.id.user_photo_layout, R.id.user_unlogin_login, R.id.user_unlogin_register,
				R.id.user_hb, R.id.user_yhq, R.id.user_menu_info, R.id.user_menu_car, R.id.user_menu_comment,
				R.id.user_menu_order, R.id.user_top_set_img, R.id.user_top_set_tx, R.id.user_exit };
		for (int id : clickIds) {
			view.findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header is redrawn before the requests go out, so a login or logout made in another
		// screen shows at once.
		initUserView();
		String ownerId = Util.getOwnerId(getActivity(), false);
		// Logged-out users trigger no requests. initUserView has already reset the counts to 0 and
		// hidden the dot.
		if (!ownerId.equals("")) {
			httpMgr.CountTicketByOwner(ownerId);
			httpMgr.CountAllUnreadMsgByOwner(ownerId);
		}
	}

	/**
	 * 登录/未登录两种状态
	 */
	private void initUserView() {
		if (Util.getOwnerId(getActivity(), false).equals("")) {
			photoLayout.setVisibility(View.GONE);
			unloginLayout.setVisibility(View.VISIBLE);
			exit.setVisibility(View.GONE);
			msgDot.setVisibility(View.GONE);
			// The counts are reset to 0 here because nothing is fetched while logged out.
			hbTx.setText("0");
			yhqTx.setText("0");
		} else {
			unloginLayout.setVisibility(View.GONE);
			photoLayout.setVisibility(View.VISIBLE);
			exit.setVisibility(View.VISIBLE);
			// The portrait path from ownerInfo is appended to Global.imgUrl, which holds only the
			// scheme prefix.
			imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(Global.ownerInfo, "portrait"), photo, 0, 0,
					false);
			// In the logged-in branch the counts and the dot are left alone; onResponse sets them
			// when the replies arrive.
			phone.setText(Util.getMapString(Global.ownerInfo, "account"));
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.user_photo_layout:
			intent = new Intent(getActivity(), UserInfoActivity.class);
			startActivityForResult(intent, REQUEST_USER_INFO);
			break;
		case R.id.user_unlogin_login:
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.user_unlogin_register:
			intent = new Intent(getActivity(), RegisterActivity.class);
			intent.putExtra("type", "register");
			startActivity(intent);
			break;
		case R.id.user_hb:
			// The same screen serves both counters. Type "hb" goes with hbTx (redpackCount) and
			// "yhq" with yhqTx (couponCount).
			intent = new Intent(getActivity(), HbYhqActivity.class);
			intent.putExtra("type", "hb");
			startActivity(intent);
			break;
		case R.id.user_yhq:
			intent = new Intent(getActivity(), HbYhqActivity.class);
			intent.putExtra("type", "yhq");
			startActivity(intent);
			break;
		case R.id.user_menu_info:
			intent = new Intent(getActivity(), UserInfoActivity.class);
			startActivityForResult(intent, REQUEST_USER_INFO);
			break;
		case R.id.user_menu_car:
			intent = new Intent(getActivity(), GarageActivity.class);
			intent.putExtra("flag", 2);
			startActivity(intent);
			break;
		case R.id.user_menu_comment:
			intent = new Intent(getActivity(), ConcernActivity.class);
			startActivity(intent);
			break;
		case R.id.user_menu_order:
			intent = new Intent(getActivity(), OrderActivity1.class);
			startActivity(intent);
			break;
		case R.id.user_top_set_img:
		case R.id.user_top_set_tx:
			intent = new Intent(getActivity(), SetActivity.class);
			startActivity(intent);
			break;
		case R.id.user_exit:
			// The Global session fields and the cached login are both cleared before initUserView
			// redraws the header.
			Global.ownerInfo = null;
			Global.isLogin = false;
			Global.defaultCar = null;
			// An empty body no longer parses, so the "Login" cache reads back as null.
			new HttpCache().setCache("Login", "", getActivity());
			initUserView();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// UserInfoActivity answers RESULT_OK after a new portrait.
		if (requestCode == REQUEST_USER_INFO && resultCode == Activity.RESULT_OK) {
			initUserView();
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		// A reply that arrives after log out is dropped.
		if (Util.getOwnerId(getActivity(), false).equals(""))
			return;
		// rCode starts empty, so a reply that fails to parse is reported with the empty code, the
		// same one onFailed uses.
		String rCode = "";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			// Only "0000" counts as success. Any other code, or a parse error, falls through to
			// the failure switch below.
			if (rCode.equals("0000")) {
				switch (tag) {
				case HttpConstants.COUNTTICKETBYOWNER:
					hbTx.setText(json.getString("redpackCount"));
					yhqTx.setText(json.getString("couponCount"));
					break;
				case HttpConstants.COUNTALLUNREADMSGBYOWNER:
					// The dot shows when there is at least one unread message; 0 hides it.
					msgDot.setVisibility(json.getInt("unreadnum") > 0 ? View.VISIBLE : View.GONE);
					break;
				}
				// Returning here keeps a successful reply from also reaching the failure handling
				// below.
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (tag) {
		case HttpConstants.COUNTTICKETBYOWNER:
			// getActivity is null once the fragment is detached, so no toast is made then.
			if (getActivity() != null)
				Log.makeToast(getActivity(), ResultCode.getFailedMsg(rCode));
			break;
		case HttpConstants.COUNTALLUNREADMSGBYOWNER:
			// A failed unread check hides the dot rather than leaving an old one visible.
			msgDot.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case HttpConstants.COUNTTICKETBYOWNER:
			if (getActivity() != null)
				Log.makeToast(getActivity(), ResultCode.getFailedMsg(""));
			break;
		case HttpConstants.COUNTALLUNREADMSGBYOWNER:
			msgDot.setVisibility(View.GONE);
			break;
		}
	}
}
