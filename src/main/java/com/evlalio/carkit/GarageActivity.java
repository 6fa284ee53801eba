/*
 * Shows the owner's cars in a paged list and acts on a tapped car according to the flag extra.
 * onResume asks for login when there is no owner, loads the first page when nothing is loaded yet,
 * and attaches click listeners once cars exist. Server responses arrive in onResponse keyed by
 * tag: 111 delivers a page of cars, 116 reloads from page one, 145 clears the default car and
 * closes. pageNum is shared by onLoad, onRefresh and the page handler, and advances only after a
 * page succeeds.
 */
package com.evlalio.carkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.LoadListView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		LoadListView.OnLoadListener {
	private LoadListView lv;
	private List<Map<String, Object>> carList;
	/**
	 * A flag of 3 also hides the top right button.
	 */
	private int flag = 1;// 1设为默认车辆，2查看/修改车辆信息，其他回传所选车辆
	MyAdapter adapter;
	private ImageLoader imgLoader;
	/**
	 * Next page to request; for example after page 1 succeeds it becomes 2, so onLoad fetches the
	 * second page.
	 */
	private int pageNum = 1;
	/**
	 * A page shorter than this many rows marks the end of the list.
	 */
	private int pageSize = 12;

	@Override
	public int setContent() {
		return R.layout.activity_garage;
	}

	@Override
	public void setTop() {
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		top_center.setText(getStringForId(R.string.garage_top_title));
		top_right_txt.setText(getStringForId(R.string.garage_top_right));
	}

	@Override
	public void initView() {
		flag = getIntent().getIntExtra("flag", flag);
		imgLoader = new ImageLoader(this, R.drawable.icon);
		lv = (LoadListView) findViewById(R.id.garage_listview);
		lv.setOnLoadListener(this);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		if (flag == 3) {
			top_right_txt.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without owner info nothing is requested and only the login dialog is shown.
		if (Global.ownerInfo == null) {
			Util.showLoginDialog(this, true);
		} else {
			if (carList == null) {
				httpMgr.GetCarList(Util.getOwnerId(this, true), pageNum, pageSize);
			} else {
				// Listeners are attached only when at least one car exists, and are set again on
				// each resume.
				if (!carList.isEmpty()) {
					lv.setOnItemClickListener(this);
					lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							// List positions count header views, so they are subtracted before
							// indexing the adapter.
							Map<String, Object> map = adapter.getItem(position - lv.getHeaderViewsCount());
							showDeleteDialog(GarageActivity.this, Util.getMapString(map, "carId"));
							return true;
						}
					});
				}
			}
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		// Starts empty so that a response that fails to parse still reaches the failure toasts
		// below with an empty code.
		String rCode = "";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			if (rCode.equals("0000")) {
				switch (tag) {
				case 111:
					lv.loadComplete();
					List<Map<String, Object>> cars = Util.jsonArray2List(json.getJSONArray("carList"));
					// Fewer rows than pageSize, or none, tells the list that no further page
					// exists; for example 5 cars on a page of 12 ends paging.
					if (cars == null || cars.isEmpty() || cars.size() < pageSize) {
						lv.haveNoMore();
					}
					// Page 1 replaces the list, which also covers a refresh; later pages append.
					if (pageNum == 1) {
						carList = cars;
					} else {
						carList.addAll(cars);
					}
					if (carList != null) {
						// Running onResume again attaches the item listeners now that a list is
						// loaded.
						onResume();
					}
					++pageNum;
					adapter.notifyDataSetChanged();
					return;
				case 116:
					pageNum = 1;
					// Resetting pageNum first makes the reply replace the list instead of
					// appending to it.
					httpMgr.GetCarList(Util.getOwnerId(this, false), pageNum, pageSize);
					return;
				case 145:
					Global.defaultCar = null;
					finish();
					return;
				default:
					return;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Reached when resultCode is not "0000" or parsing failed; each tag shows the message for
		// the code.
		switch (tag) {
		case 111:
			lv.loadComplete();
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 116:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 145:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 111:
			// Network failure also ends the list's loading state so it can load again.
			lv.loadComplete();
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		case 116:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		case 145:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	@Override
	public void onTopLeftClick() {
		// The caller receives RESULT_CANCELED, meaning no car was chosen.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onTopRightClick() {
		Intent intent = new Intent(GarageActivity.this, AddCarActivity.class);
		intent.putExtra("register", false);
		// Request code 1 is shared with the car info screen; an OK result refreshes the list in
		// onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onOtherClick(View v) {
	}

	/**
	 * show delete dialog
	 */
	void showDeleteDialog(Context context, final String carId) {
		// The positive button is labelled cancel and only closes; the negative button is the one
		// that sends the delete request.
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage("删除车辆信息")
				.setPositiveButton("取消", null).setNegativeButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						httpMgr.DeletCar(Util.getOwnerId(GarageActivity.this, false), carId);
					}
				}).create();
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> map = adapter.getItem(position - lv.getHeaderViewsCount());
		if (flag == 1) {
			httpMgr.SetDefaultCar(Util.getOwnerId(this, true), Util.getMapString(map, "carId"));
		} else if (flag == 2) {
			Intent intent = new Intent(GarageActivity.this, CarInfoActivity.class);
			intent.putExtra("carModelId", Util.getMapString(map, "carModelId"));
			intent.putExtra("modelName", Util.getMapString(map, "modelName"));
			intent.putExtra("img", Util.getMapString(map, "parentBrandImg"));
			intent.putExtra("carSeriesName", Util.getMapString(map, "carSeriesName"));
			intent.putExtra("mileage", Util.getMapString(map, "mileage"));
			intent.putExtra("carNo", Util.getMapString(map, "carNo"));
			intent.putExtra("buytime", Util.getMapString(map, "buytime"));
			intent.putExtra("carId", Util.getMapString(map, "carId"));
			intent.putExtra("isAdd", false);
			startActivityForResult(intent, 1);
		} else {
			// Any flag other than 1 or 2 hands the chosen car's id, number, series name and brand
			// image back to the caller and closes.
			Intent intent = new Intent();
			intent.putExtra("carId", Util.getMapString(map, "carId"));
			intent.putExtra("carNo", Util.getMapString(map, "carNo"));
			intent.putExtra("carSeriesName", Util.getMapString(map, "carSeriesName"));
			intent.putExtra("parentBrandImg", Util.getMapString(map, "parentBrandImg"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private class ViewHolder {
		TextView tv1, tv2, tv3;
		CircleImageView civ;
		ImageView img;
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return carList == null ? 0 : carList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return carList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(GarageActivity.this).inflate(R.layout.garage_item, null);
				vh.civ = (CircleImageView) convertView.findViewById(R.id.market_layout_img);
				vh.tv1 = (TextView) convertView.findViewById(R.id.market_layout_tx1);
				vh.tv2 = (TextView) convertView.findViewById(R.id.market_layout_tx2);
				vh.tv3 = (TextView) convertView.findViewById(R.id.market_layout_tx3);
				vh.img = (ImageView) convertView.findViewById(R.id.market_layout_arrow);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = getItem(position);
			vh.civ.setType(true);
			// Sizes the brand icon from 90 pixels on a 1080 by 1920 reference; on a 720 by 1280
			// screen it becomes 60 by 60.
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(Global.widthVal * 90 / 1080,
					Global.heightVal * 90 / 1920);
			vh.civ.setLayoutParams(rp);
			imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(map, "parentBrandImg"), vh.civ, 0, 0, false);
			vh.tv1.setText(Util.getMapString(map, "carNo"));
			vh.tv2.setText(Util.getMapString(map, "carBrandName") + "  " + Util.getMapString(map, "carSeriesName"));
			vh.tv3.setText(getStringForId(R.string.homepage_car_tips2) + " " + Util.getMapString(map, "mileage"));
			vh.tv3.setVisibility(View.VISIBLE);
			vh.img.setVisibility(View.VISIBLE);
			vh.tv2.setTextColor(getResources().getColor(R.color.find_org_loc));
			vh.tv3.setTextColor(getResources().getColor(R.color.find_org_loc));
			return convertView;
		}
	}

	@Override
	public void onLoad() {
		// Uses the current pageNum, which the last successful page response already advanced.
		httpMgr.GetCarList(Util.getOwnerId(this, true), pageNum, pageSize);
	}

	@Override
	public void onRefresh() {
		// Starting again from page 1 makes the response replace the whole list.
		pageNum = 1;
		httpMgr.GetCarList(Util.getOwnerId(this, true), pageNum, pageSize);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code returning RESULT_OK reloads the list from the first page.
		if (resultCode == RESULT_OK) {
			onRefresh();
		}
	}
}
