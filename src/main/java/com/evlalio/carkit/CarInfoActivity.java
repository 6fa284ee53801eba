/*
 * Edits one car's record (model id, car number, mileage and purchase month) and sends it to the
 * server, as a new car or as an update of carId depending on the isAdd extra. initView copies the
 * intent extras into fields and views. Two wheel popups, each built on first use, write the number
 * prefix and the purchase month straight into their TextViews, and the save click reads those
 * views back rather than the fields. The save button loses its listener while a request is out and
 * gets it back in onResponse or onFailed on every outcome except success, which finishes with
 * RESULT_OK.
 */
package com.evlalio.carkit;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;

import java.util.Calendar;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfoActivity extends BaseActivity implements TextWatcher {

	/**
	 * Chooses AddNewCar over UpdateCar on save; when false, both popups preselect the existing car
	 * number and purchase month.
	 */
	private boolean isAdd = false;
	private ImageLoader imgLoader;
	private ImageView img_brand;
	private LinearLayout buytime_layout, carNo_layout;
	private EditText et_distance, et_number;
	private TextView tv_series, tv_model, tv_buytime, tv_carNo_province, tv_btn;

	private PopupWindow datePopup, carNoPopup;

	/**
	 * Initial values from the intent; save sends carModelId and carId but reads number, mileage
	 * and date from the views, so edits are never written back into carNo, mileage or buytime.
	 */
	private String carModelId = "";
	private String buytime = "";
	private String mileage = "";
	private String carNo = "";
	private String carId = "";

	@Override
	public int setContent() {
		return R.layout.activity_car_info;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.car_info_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		imgLoader = new ImageLoader(this, R.drawable.icon);
		img_brand = (ImageView) findViewById(R.id.car_info_car_img);
		tv_series = (TextView) findViewById(R.id.car_info_car_name);
		tv_model = (TextView) findViewById(R.id.car_info_car_info);
		tv_buytime = (TextView) findViewById(R.id.car_info_buy_date);
		tv_carNo_province = (TextView) findViewById(R.id.car_info_car_no_province);
		tv_btn = (TextView) findViewById(R.id.car_info_save);
		et_number = (EditText) findViewById(R.id.car_info_no);
		et_distance = (EditText) findViewById(R.id.car_info_distance);
		buytime_layout = (LinearLayout) findViewById(R.id.car_info_buy_date_layout);
		carNo_layout = (LinearLayout) findViewById(R.id.car_info_car_no_layout);

		buytime_layout.setOnClickListener(this);
		carNo_layout.setOnClickListener(this);
		et_number.addTextChangedListener(this);
		et_distance.addTextChangedListener(this);

		tv_btn.setBackgroundResource(R.drawable.shape_btn_f70);
		tv_btn.setOnClickListener(this);

		// The launching intent must carry extras, since the bundle is used without a check.
		Bundle bundle = this.getIntent().getExtras();
		isAdd = bundle.getBoolean("isAdd", false);
		carId = bundle.getString("carId");
		carModelId = bundle.getString("carModelId");
		carNo = bundle.getString("carNo");
		mileage = bundle.getString("mileage");
		buytime = bundle.getString("buytime");
		tv_series.setText(bundle.getString("carSeriesName"));
		tv_model.setText(bundle.getString("modelName"));
		// Scales a 90 px design size to the screen; on a 720x1280 screen this gives 720*90/1080 =
		// 60 by 1280*90/1920 = 60.
		img_brand.setLayoutParams(new RelativeLayout.LayoutParams(
				Global.widthVal * 90 / 1080, Global.heightVal * 90 / 1920));
		imgLoader.DisplayImage(Global.imgUrl + bundle.getString("img"),
				img_brand, 0, 0, false);

		// carNo is read as a two-character prefix, one separator character, then the number from
		// index 3 on; buytime must start with yyyy-MM. These substrings also run in add mode, so
		// the extras must be present and long enough either way or substring throws.
		tv_carNo_province.setText(carNo.substring(0, 2));
		et_number.setText(carNo.substring(3));
		et_distance.setText(mileage);
		// A buytime of "2014-03-15" shows as "2014" + year label + "03" + month label, the same
		// shape the date wheel writes.
		tv_buytime.setText(buytime.substring(0, 4) + getStringForId(R.string.year) + buytime.substring(5, 7)
				+ getStringForId(R.string.month));
	}

	@Override
	public void onTopLeftClick() {
		finish();
	}

	@Override
	public void onTopRightClick() {
		// Returns RESULT_OK to the caller without sending any request.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onOtherClick(View v) {
		switch (v.getId()) {
		case R.id.car_info_save:
			// Checks run in order and stop at the first failure with a toast; the number must be
			// exactly five characters long.
			if (et_number.getText().toString() == null
					|| et_number.getText().toString().equals("")
					|| et_number.getText().toString().length() != 5) {
				Log.makeToast(this, "请填写正确车牌号");
				break;
			} else if (et_distance.getText().toString() == null
					|| et_distance.getText().toString().equals("")) {
				Log.makeToast(this, "请填写保养里程");
				break;
			} else if (tv_buytime.getText().toString() == null
					|| tv_buytime.getText().toString().equals("")) {
				Log.makeToast(this, "请选择购买时间");
				break;
			}
			// Detaching the listener blocks a second submission while this one is out.
			tv_btn.setOnClickListener(null);
			if (isAdd) {
				// The label date is turned back into yyyy-MM-dd by replacing both labels with "-"
				// and appending day "01", so "2014" + year + "03" + month becomes "2014-03-01";
				// the number is sent as prefix + "-" + number.
				httpMgr.AddNewCar(Util.getOwnerId(this, false), carModelId,
						tv_carNo_province.getText().toString() + "-"
								+ et_number.getText().toString(), et_distance
								.getText().toString(), tv_buytime.getText()
								.toString()
								.replace(getStringForId(R.string.year), "-")
								.replace(getStringForId(R.string.month), "-")
								+ "01");
			} else {
				httpMgr.UpdateCar(
						Util.getOwnerId(this, false),
						carModelId,
						tv_carNo_province.getText().toString()
								+ "-"
								+ et_number.getText().toString(),
						et_distance.getText().toString(),
						tv_buytime.getText().toString()
								.replace(getStringForId(R.string.year), "-")
								.replace(getStringForId(R.string.month), "-")
								+ "01", carId);
			}
			break;
		case R.id.car_info_car_no_layout:
			showCarNoPopupWindow();
			break;
		case R.id.car_info_buy_date_layout:
			showDatePopupWindow();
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
		// Strips "-" and caps the number at five characters with the cursor at the end: typing
		// "123456" leaves "12345". The setText call fires this method again, but by then the
		// length is 5, so it does not loop. Edits to the distance field also run it.
		String number = et_number.getText().toString().replace("-", "");
		if (number.length() > 5) {
			et_number.setText(number.subSequence(0, 5));
			et_number.setSelection(5);
		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		String rCode = "";
		try {
			rCode = new JSONObject(objs).getString("resultCode");
			// Only "0000" counts as success; any other code, or JSON that fails to parse, falls
			// through to re-enable save and show a toast.
			if (rCode.equals("0000")) {
				switch (tag) {
				case 115:
				case 117:
					setResult(RESULT_OK);
					finish();
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If parsing failed, rCode is still empty here, so getFailedMsg gets "".
		tv_btn.setOnClickListener(this);
		switch (tag) {
		case 115:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 117:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Transport failures always re-enable save and show the message for an empty code.
		tv_btn.setOnClickListener(this);
		switch (tag) {
		case 115:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		case 117:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	private void showDatePopupWindow() {
		// Built once and reused, so the wheel positions persist between showings.
		if (datePopup == null) {
			final Calendar calendar = Calendar.getInstance();
			// Calendar months are 0-based; month here is 1-based, e.g. 5 for May.
			final int month = calendar.get(Calendar.MONTH) + 1;
			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_view2ios, null);
			datePopup = new PopupWindow(view, Global.widthVal * 3 / 4,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Gives the popup a background so that, together with setOutsideTouchable, a touch
			// outside it can dismiss it.
			datePopup.setBackgroundDrawable(new BitmapDrawable());
			datePopup.setOutsideTouchable(true);
			final WheelView left = (WheelView) view
					.findViewById(R.id.wheelview_left);
			left.setTag("left");
			// Year wheel index = year - 1990. For example, 2014 is index 24 and the current year is
			// the last item. The listener treats the last item as the current year.
			left.setAdapter(new NumericWheelAdapter(1990, calendar.get(Calendar.YEAR)));
			left.setLabel(getStringForId(R.string.year));
			final WheelView right = (WheelView) view
					.findViewById(R.id.wheelview_right);
			right.setTag("right");
			NumericWheelAdapter sa = new NumericWheelAdapter(1, 12, "%02d");
			right.setAdapter(sa);
			right.setLabel(getStringForId(R.string.month));
			right.setCyclic(true);
			// Starts at the current year and month; edit mode then moves the wheels to the stored
			// buytime.
			left.setCurrentItem(calendar.get(Calendar.YEAR) - 1990);
			right.setCurrentItem(month - 1);
			if (!isAdd) {
				left.setCurrentItem(Integer.parseInt(buytime.substring(0, 4)) - 1990);
				right.setCurrentItem(Integer.parseInt(buytime.substring(5, 7)) - 1);

			}
			OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					// in the last (current) year, months after the current one are not allowed
					if (left.getCurrentItem() + 1 == left.getAdapter()
							.getItemsCount()) {
						// month is 1-based and the index is 0-based, so with month 5 any index of
						// 5 (June) or above snaps back to index 4 (May).
						if (right.getCurrentItem() >= month) {
							right.setCurrentItem(month - 1);
						}
					}
					// Rebuilds the label as year + label + two-digit month + label, the form that
					// save parses back.
					tv_buytime.setText(left.getTextItem(left.getCurrentItem())
							+ left.getLabel()
							+ right.getTextItem(right.getCurrentItem())
							+ right.getLabel());
					// Same enable rule as the car-number popup; it runs only on wheel changes, not
					// when the text fields are edited.
					if (tv_buytime.getText().toString().equals("")
							|| et_distance.getText().toString().equals("")
							|| et_number.getText().toString().equals("")
							|| et_number.getText().toString().length() != 5) {
						tv_btn.setBackgroundResource(R.drawable.shape_btn_gray);
						tv_btn.setOnClickListener(null);
					} else {
						tv_btn.setBackgroundResource(R.drawable.shape_btn_f70);
						tv_btn.setOnClickListener(CarInfoActivity.this);
					}
				}
			};
			left.addChangingListener(wheelListener);
			right.addChangingListener(wheelListener);
		}
		// A popup three quarters of the screen wide, shifted right by one eighth, leaves equal
		// margins when the anchor starts at the left edge.
		datePopup.showAsDropDown(buytime_layout, Global.widthVal / 8, 0);
	}

	private void showCarNoPopupWindow() {
		// Built once and reused, like the date popup.
		if (carNoPopup == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_view2ios, null);
			carNoPopup = new PopupWindow(view, Global.widthVal * 3 / 4,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			carNoPopup.setBackgroundDrawable(new BitmapDrawable());
			carNoPopup.setOutsideTouchable(true);
			final WheelView left = (WheelView) view
					.findViewById(R.id.wheelview_left);
			left.setTag("left");
			ArrayWheelAdapter<String> pa = new ArrayWheelAdapter<String>(
					Global.province);
			left.setAdapter(pa);

			final WheelView right = (WheelView) view
					.findViewById(R.id.wheelview_right);
			right.setTag("right");
			ArrayWheelAdapter<String> a2zPa = new ArrayWheelAdapter<String>(
					Global.A2Z);
			right.setAdapter(a2zPa);
			OnWheelChangedListener carNoListener = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					// The prefix is the chosen Global.province entry followed by the chosen
					// Global.A2Z entry.
					tv_carNo_province.setText(left.getTextItem(left
							.getCurrentItem())
							+ right.getTextItem(right.getCurrentItem()));
					if (tv_buytime.getText().toString().equals("")
							|| et_distance.getText().toString().equals("")
							|| et_number.getText().toString().equals("")
							|| et_number.getText().toString().length() != 5) {
						tv_btn.setBackgroundResource(R.drawable.shape_btn_gray);
						tv_btn.setOnClickListener(null);
					} else {
						tv_btn.setBackgroundResource(R.drawable.shape_btn_f70);
						tv_btn.setOnClickListener(CarInfoActivity.this);
					}
				}
			};
			left.addChangingListener(carNoListener);
			right.addChangingListener(carNoListener);
			// Edit mode preselects by matching carNo's first character against Global.province and
			// its second against Global.A2Z; with no match, a wheel keeps its default item.
			if (!isAdd) {
				for (int i = 0; i < Global.province.length; i++) {
					if (carNo.substring(0, 1).equals(Global.province[i])) {
						left.setCurrentItem(i);
					}
				}

				for (int i = 0; i < Global.A2Z.length; i++) {
					if (carNo.substring(1, 2).equals(Global.A2Z[i])) {
						right.setCurrentItem(i);
					}
				}
			}
		}
		carNoPopup.showAsDropDown(carNo_layout, Global.widthVal / 8, 0);
	}
}
