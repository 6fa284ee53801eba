/*
 * Shows one order's details from a JSON extra and offers the step its status allows: buying,
 * booking or changing an appointment, or going back. initView parses the extra into the shared
 * map, fills the views, picks the button label from status, payType and isAppoint, and draws the
 * service code as a QR image. onOtherClick repeats that branching to act on the button, and the
 * shop row opens the product page. Booking goes through a reusable date-time popup whose confirm
 * sends BookOrder, and a successful reply for tag 180 closes the screen with RESULT_OK.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;
import com.evlalio.zxing.encode.QRCodeEncoder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：订单详情<br>
 */
public class OrderInfoActivity extends BaseActivity {
	private TextView orderName, orderPrice, orderNo, orderTime, serCode,
			codeState, tips;
	private CircleImageView civ;
	private ImageView img;
	private Button btn;
	/**
	 * Filled once in initView from the objs extra and read again on every click.
	 */
	private Map<String, Object> map;
	/**
	 * Status string from the map; "1", "2" and "3" get their own branches and any other value
	 * takes the final one.
	 */
	private String status = "0";
	private PopupWindow datePopup;
	/**
	 * Parts of the chosen appointment time as text, shared by the popup's pickers, its title and
	 * its confirm button.
	 */
	private String year, mon, day, hour, min;
	/**
	 * JSON built in initView and handed to PayActivity as its objs extra.
	 */
	String order = "";

	@Override
	public int setContent() {
		return R.layout.activity_order_info;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.order_info_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		civ = (CircleImageView) findViewById(R.id.market_layout_img);
		orderName = (TextView) findViewById(R.id.market_layout_tx1);
		orderPrice = (TextView) findViewById(R.id.market_layout_tx2);
		orderNo = (TextView) findViewById(R.id.order_info_no);
		orderTime = (TextView) findViewById(R.id.order_info_time);
		serCode = (TextView) findViewById(R.id.order_info_code);
		codeState = (TextView) findViewById(R.id.order_info_use);
		tips = (TextView) findViewById(R.id.order_info_txt4);
		img = (ImageView) findViewById(R.id.order_info_qrcode);
		btn = (Button) findViewById(R.id.order_info_btn);

		Intent i = getIntent();
		String objs = i.getStringExtra("objs");
		try {
			map = Util.json2Map(new JSONObject(objs));
			JSONObject json = new JSONObject();
			// Both entries are built from the same flat map, so they hold identical fields.
			json.put("orderInfo", new JSONObject(Util.map2JsonString(map)));
			json.put("entInfo", new JSONObject(Util.map2JsonString(map)));
			status = Util.getMapString(map, "status");
			if (status.equals("1")) {
				// Payment methods are attached only for status 1 with a payType other than 1, the
				// one case in which the button opens PayActivity.
				if (!Util.getMapString(map, "payType").equals("1")) {
					String payString = i.getStringExtra("payMethodList");
					json.put("payMethodList", new JSONArray(payString));
				}
			}
			order = json.toString();

			ImageLoader imgLoader = new ImageLoader(this, R.drawable.icon);
			civ.setLayoutParams(new RelativeLayout.LayoutParams(
					Global.widthVal * 90 / 1080, Global.heightVal * 90 / 1920));
			imgLoader.DisplayImage(
					Global.imgUrl + Util.getMapString(map, "logo"), civ, 0, 0,
					false);
			orderName.setText(Util.getMapString(map, "orderName"));
			orderPrice.setText(getString(R.string.find_money)
					+ Util.getMapString(map, "orderAmt"));
			orderNo.setText(Util.getMapString(map, "serOrderId"));
			// orderTime is read as epoch milliseconds and shown in the device's default time zone
			// as yyyy-MM-dd HH:mm.
			Date date = new Date(
					Long.parseLong(Util.getMapNumString(map, "orderTime")));
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			orderTime.setText(f.format(date));
			serCode.setText(Util.getMapString(map, "serCode"));

			// Status 1 hides three views, among them the QR and code containers; with payType 1
			// the label switches from buying to booking, and isAppoint "0" versus any other value
			// chooses a new booking or a change.
			if (status.equals("1")) {
				codeState.setText("请购买");
				btn.setText("立即购买");
				findViewById(R.id.order_info_txt3).setVisibility(View.GONE);
				findViewById(R.id.order_info_qrcode_content).setVisibility(
						View.GONE);
				findViewById(R.id.order_info_code_content).setVisibility(
						View.GONE);
				if (Util.getMapString(map, "payType").equals("1")) {
					if (Util.getMapString(map, "isAppoint").equals("0")) {
						btn.setText("立即预约");
					} else {
						btn.setText("更改预约");
					}
				}
			} else if (status.equals("2")) {
				codeState.setText("未使用");
				if (Util.getMapString(map, "isAppoint").equals("0")) {
					btn.setText("立即预约");
				} else {
					btn.setText("更改预约");
				}
			} else if (status.equals("3")) {
				codeState.setText("已使用");
				btn.setText("返回");
			} else {
				codeState.setText("已作废");
				btn.setText("返回");
			}

			btn.setOnClickListener(this);
			findViewById(R.id.order_info_market).setOnClickListener(this);
			findViewById(R.id.order_info_arrow).setOnClickListener(this);

			// This intent is never started; it only carries the encode type, the service code as
			// data and the QR format into QRCodeEncoder, along with a size of half the screen
			// width.
			Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", Util.getMapString(map, "serCode"));
			intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());

			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(this, intent,
					Global.widthVal / 2, false);
			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
			if (bitmap != null) {
				img.setLayoutParams(new LinearLayout.LayoutParams(
						Global.widthVal / 2, Global.widthVal / 2));
				img.setImageBitmap(bitmap);
			} else {
				tips.setText("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WriterException e) {
			e.printStackTrace();
		}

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
		case R.id.order_info_btn:
			// These branches mirror the labels chosen in initView, so a label change there needs
			// the matching action here.
			if (status.equals("1")) {
				if (Util.getMapString(map, "payType").equals("1")) {
					if (Util.getMapString(map, "isAppoint").equals("0")) {
						Calendar c = Calendar.getInstance();
						// With no appointment yet the popup starts at the current time as
						// yyyy-MM-dd HH:mm:00; Calendar months start at 0, so month index 2
						// becomes 3 and is padded to "03".
						String d = c.get(Calendar.YEAR) + "-"
								+ set2String(c.get(Calendar.MONTH) + 1) + "-"
								+ set2String(c.get(Calendar.DAY_OF_MONTH)) + " "
								+ set2String(c.get(Calendar.HOUR_OF_DAY)) + ":"
								+ set2String(c.get(Calendar.MINUTE)) + ":00";
						showDatePopup(Util.getMapString(map, "serOrderId"), d);
					} else {
						// An existing appointTime must follow the same fixed layout and be at
						// least 16 characters long, because showDatePopup slices it by position.
						showDatePopup(Util.getMapString(map, "serOrderId"),
								Util.getMapString(map, "appointTime"));
					}
				} else {
					// Payment gets the JSON prepared in initView and an empty ticketId.
					Intent i = new Intent(this, PayActivity.class);
					i.putExtra("objs", order);
					i.putExtra("ticketId", "");
					startActivity(i);
				}
			} else if (status.equals("2")) {
				if (Util.getMapString(map, "isAppoint").equals("0")) {
					Calendar c = Calendar.getInstance();
					// Same current-time default as in the status 1 branch.
					String d = c.get(Calendar.YEAR) + "-"
							+ set2String(c.get(Calendar.MONTH) + 1) + "-"
							+ set2String(c.get(Calendar.DAY_OF_MONTH)) + " "
							+ set2String(c.get(Calendar.HOUR_OF_DAY)) + ":"
							+ set2String(c.get(Calendar.MINUTE)) + ":00";
					showDatePopup(Util.getMapString(map, "serOrderId"), d);
				} else {
					showDatePopup(Util.getMapString(map, "serOrderId"),
							Util.getMapString(map, "appointTime"));
				}
			} else if (status.equals("3")) {
				finish();
			} else {
				finish();
			}
			break;
		case R.id.order_info_market:
		case R.id.order_info_arrow:
			// The id is picked by priority: a non-empty carProductId gives type 3, otherwise a
			// non-empty entPackId gives type 2, otherwise entSerId with type 1.
			Intent i = new Intent(this, MerchandiseActivity.class);
			i.putExtra("entId", Util.getMapString(map, "entId"));
			if (!Util.getMapString(map, "carProductId").equals("")) {
				i.putExtra("id", Util.getMapString(map, "carProductId"));
				i.putExtra("type", "3");
			} else if (!Util.getMapString(map, "entPackId").equals("")) {
				i.putExtra("id", Util.getMapString(map, "entPackId"));
				i.putExtra("type", "2");
			} else {
				i.putExtra("id", Util.getMapString(map, "entSerId"));
				i.putExtra("type", "1");
			}
			startActivity(i);
			break;

		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		try {
			// Tag 180 is the only request handled: "0000" returns RESULT_OK to the caller and
			// closes, another code shows its mapped message, and a body without a parseable
			// resultCode falls through to the generic message.
			String rCode = new JSONObject(objs).getString("resultCode");
			if (rCode.equals("0000")) {
				switch (tag) {
				case 180:
					setResult(RESULT_OK);
					finish();
					break;
				}
				return;
			}else {
				switch (tag) {
				case 180:
					Log.makeToast(this, ResultCode.getFailedMsg(rCode));
					break;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch (tag) {
		case 180:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}

	}

	@Override
	public void onFailed(String message, int status, int tag) {
		// Every failed request shows the generic message, whatever its tag.
		Log.makeToast(this, ResultCode.getFailedMsg(""));
	}

	/**
	 * 弹出选择时间的popup
	 * 
	 * @param d
	 * 
	 */
	private void showDatePopup(final String serOrderId, String d) {
		// The popup is built only on the first call; later calls just show it again, so their d
		// and serOrderId are not applied and the pickers keep their last values.
		if (datePopup == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.ser_popup_datetime, null);
			datePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// A background, together with outside touch and focus, lets a tap outside or the back
			// key dismiss the popup.
			datePopup.setBackgroundDrawable(new BitmapDrawable());
			datePopup.setOutsideTouchable(true);
			datePopup.setFocusable(true);
			final TextView title = (TextView) view
					.findViewById(R.id.ser_popup_text);
			title.setText(d);
			DatePicker date = (DatePicker) view.findViewById(R.id.ser_popup_date);
			TimePicker time = (TimePicker) view.findViewById(R.id.ser_popup_time);
			time.setIs24HourView(true);
			
			// Fixed positions in yyyy-MM-dd HH:mm: year 0-4, month 5-7, day 8-10, hour 11-13,
			// minute 14-16; the fields keep the padded text.
			year=d.substring(0, 4);
			mon=d.substring(5, 7);
			day=d.substring(8, 10);
			hour=d.substring(11, 13);
			min=d.substring(14, 16);
			// The time picker starts at the parsed time too, so a change of one field keeps the other.
			time.setCurrentHour(Integer.parseInt(hour));
			time.setCurrentMinute(Integer.parseInt(min));
			// DatePicker months start at 0, so the parsed month is lowered by one here and raised
			// again in the listener.
			date.init(Integer.parseInt(year), Integer.parseInt(mon)-1, Integer.parseInt(day),
					new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int y, int m,
								int d) {
							// The year is kept unpadded while month and day are padded, which
							// matches the four-digit year and two-digit fields parsed above.
							year = y + "";
							mon = set2String(m + 1);
							day = set2String(d);
							title.setText(year + "-" + mon + "-" + day + " "
									+ hour + ":" + min + ":00");
						}
					});
			
			time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
						@Override
						public void onTimeChanged(TimePicker view, int h, int m) {
							// Padding keeps the HH:mm layout in the title and the request, so hour
							// 9 and minute 5 become 09:05.
							hour = set2String(h);
							min = set2String(m);
							title.setText(year + "-" + mon + "-" + day + " "
									+ hour + ":" + min + ":00");
						}
					});
			TextView confirm = (TextView) view
					.findViewById(R.id.ser_popup_confirm);
			TextView cancel = (TextView) view
					.findViewById(R.id.ser_popup_cancel);
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.ser_popup_confirm:
						// The request sends the shared fields as yyyy-MM-dd HH:mm:00 with seconds
						// always zero, for the serOrderId captured when the popup was first built.
						datePopup.dismiss();
						httpMgr.BookOrder(Util.getOwnerId(OrderInfoActivity.this,
								false), serOrderId, year + "-" + mon + "-"
								+ day + " " + hour + ":" + min + ":00");
						break;
					case R.id.ser_popup_cancel:
						datePopup.dismiss();
						break;
					}
				}
			};
			confirm.setOnClickListener(click);
			cancel.setOnClickListener(click);
		}
		// Shown centred over the order content view on every call, whether or not the popup was
		// just built.
		datePopup.showAtLocation((View) findViewById(R.id.order_info_content),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * 把int的0~9前面加0
	 * 
	 * @param num
	 * @return
	 */
	private String set2String(int num) {
		// Used for month, day, hour and minute, so 7 gives "07" while 12 stays "12".
		return num >= 10 ? "" + num : "0" + num;
	}
}
