/*
 * Builds and sends a service inquiry for a car. The car defaults to the car in Global.defaultCar
 * and can be swapped through GarageActivity. When the "isNeedBrief" extra is not "0", the user
 * must also give a description and at least one photo. Photos come from the gallery or the camera
 * through a bottom popup and are kept in `list`. MyAdapter renders `list` as square tiles followed
 * by one trailing add tile. Submission goes through httpMgr, and replies with tags 148, 149 and
 * 171 come back to onResponse or onFailed, which update the car fields or show a toast and finish.
 */
package com.evlalio.carkit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.MyGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private TextView tv_carName;
	private TextView tv_carNo;
	private TextView tv_distance;
	private TextView tv_btn;
	private CircleImageView civ;
	/**
	 * Starts from the default car and is replaced by the GarageActivity result; submission is
	 * refused while it is null or empty.
	 */
	private String carId;
	private String entSerId;
	private String mileage;
	/**
	 * When this is "0", the description and photo inputs are hidden and submission goes through
	 * the no-picture request.
	 */
	private String isNeedBrief;
	private EditText et_content;
	private ImageLoader imgLoader;
	private MyGridView gv;
	/**
	 * Each entry holds "url", a file path or "" for a camera thumbnail, and "bmp", that thumbnail
	 * or null; new entries go to index 0.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private PopupWindow imgPop;
	private MyAdapter adapter;
	/**
	 * onActivityResult treats codes 1 and 2 as image results and any other successful result as a
	 * car change.
	 */
	private int REQUEST_GET_IMAGE = 1;
	private int REQUEST_MAKE_PHOTO = 2;
	private int REQUEST_CHANGE_CAR = 3;

	private class MyAdapter extends BaseAdapter {

		private int width;
		private int height;

		public MyAdapter() {
			super();
			// Tiles are square, a fifth of the screen width each; with a width of 1080 that is 216
			// by 216.
			height = Global.widthVal / 5;
			width = height;
		}

		@Override
		public int getCount() {
			// One more than the number of images, because the last position is always the add
			// tile.
			return list == null ? 1 : list.size() + 1;
		}

		@Override
		public Map<String, Object> getItem(int position) {
			// The add tile has no backing entry, so callers must not dereference getItem for the
			// last position.
			return position == getCount() - 1 ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = LayoutInflater.from(InquiryActivity.this)
					.inflate(R.layout.upload_img_gv, null);
			ImageView img = (ImageView) v.findViewById(R.id.upload_item_img);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width,
					height);
			img.setLayoutParams(lp);

			if (position == getCount() - 1) {
				img.setImageResource(R.drawable.upload_img);
			} else {
				String url = getItem(position).get("url").toString();
				// Path entries are re-read from disk on every getView, downsampled, then turned
				// upright from their EXIF tag; thumbnail entries use the held bitmap.
				if (!url.equals("")) {
					Bitmap bmp = decodeBMP(new File(url));
					// A decode failure leaves the tile blank rather than showing a stale image.
					if (bmp == null) {
						img.setImageDrawable(null);
					} else {
						img.setImageBitmap(rotateBitmapByDegree(bmp,
								getBitmapDegree(url)));
					}

				} else {
					img.setImageBitmap((Bitmap) getItem(position).get("bmp"));
				}
			}
			return img;
		}

		/**
		 * bitmap缩小
		 */
		private Bitmap decodeBMP(File f) {
			// Stays null if either read throws IOException, which getView shows as a blank tile.
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so no pixels are allocated before the
				// sample size is known.
				o.inJustDecodeBounds = true;
				FileInputStream in = new FileInputStream(f);
				BitmapFactory.decodeStream(in, null, o);
				in.close();

				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;

				// Halves while both halves stay at least the tile size: a 4000x3000 image with
				// 216-pixel tiles halves to 2000x1500, 1000x750 and 500x375 (scale 8), then stops
				// because 375/2 is under 216.
				while (true) {
					if (width_tmp / 2 < width || height_tmp / 2 < height) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				// BitmapFactory samples every scale-th pixel in each direction, so the decoded
				// bitmap is about the size reached by the loop.
				o2.inSampleSize = scale;
				in = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(in, null, o2);
				in.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		/**
		 * 读取图片属性：旋转的角度
		 * 
		 * @param path
		 *            图片绝对路径
		 * @return degree旋转的角度
		 */
		private int getBitmapDegree(String path) {
			// Stays 0 for a missing tag, for flipped or other orientations, and when the file
			// cannot be read.
			int degree = 0;
			try {
				// 从指定路径下读取图片，并获取其EXIF信息
				ExifInterface exifInterface = new ExifInterface(path);
				// 获取图片的旋转信息
				int orientation = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return degree;
		}

		/**
		 * 将bitmap旋转degree角度
		 * 
		 * @param bm
		 *            需要旋转的图片
		 * @param degree
		 *            旋转角度
		 */
		public Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
			// On OutOfMemoryError the unrotated source is returned instead.
			Bitmap returnBm = null;
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			try {
				returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
			}
			if (returnBm == null) {
				returnBm = bm;
			}
			// The identity check keeps the method from recycling the bitmap it is about to return
			// when createBitmap hands back the source itself.
			if (bm != returnBm) {
				bm.recycle();
			}
			return returnBm;
		}

	}

	@Override
	public int setContent() {
		return R.layout.activity_order_price;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.order_price_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {

		imgLoader = new ImageLoader(this, R.drawable.icon);
		civ = (CircleImageView) findViewById(R.id.order_price_car_img);
		tv_carNo = (TextView) findViewById(R.id.order_price_car_no);
		tv_carName = (TextView) findViewById(R.id.order_price_car_name);
		tv_distance = (TextView) findViewById(R.id.order_price_distance);
		et_content = (EditText) findViewById(R.id.order_price_edit);
		gv = (MyGridView) findViewById(R.id.order_price_gv);
		tv_btn = (TextView) findViewById(R.id.order_price_btn);
		entSerId = getIntent().getStringExtra("entSerId");
		carId = Util.getMapString(Global.defaultCar, "carId");
		isNeedBrief = getIntent().getStringExtra("isNeedBrief");
		// Hides the description label, the edit box and the grid together.
		if (isNeedBrief.equals("0")) {
			findViewById(R.id.order_price_txt3).setVisibility(View.GONE);
			et_content.setVisibility(View.GONE);
			gv.setVisibility(View.GONE);
		}
		// Sizes the car image from a 1080x1920 reference: a 720x1280 screen gives 90*720/1080 = 60
		// by 90*1280/1920 = 60.
		civ.setLayoutParams(new LinearLayout.LayoutParams(90 * Global.widthVal / 1080,
				90 * Global.heightVal / 1920));

		imgLoader.DisplayImage(Global.imgUrl
				+ Util.getMapString(Global.defaultCar, "parentBrandImg"), civ,
				0, 0, false);
		tv_carNo.setText(Util.getMapString(Global.defaultCar, "carNo"));
		tv_carName.setText(Util.getMapString(Global.defaultCar, "carSeriesName"));
		mileage = Util.getMapString(Global.defaultCar, "mileage");
		tv_distance.setText(mileage);

		tv_btn.setOnClickListener(this);
		findViewById(R.id.order_price_car).setOnClickListener(this);
		findViewById(R.id.order_price_mileage).setOnClickListener(this);
		adapter = new MyAdapter();
		gv.setAdapter(adapter);

		gv.setOnItemClickListener(this);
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
		case R.id.order_price_btn:
			String content = et_content.getText().toString();
			String distance = tv_distance.getText().toString();

			// Checks run in order (car, mileage, then description and photos), and only the first
			// missing item is reported.
			if (carId == null || carId.equals("")) {
				Log.makeToast(this, "请选择车辆");
			} else if (distance == null || distance.equals("")) {
				Log.makeToast(this, "请填已行驶里程");
			} else {
				
				// The description text is still sent here even though its box is hidden.
				if (isNeedBrief.equals("0")) {
					
					httpMgr.AddInquiryWithNoPic(Util.getOwnerId(this, false),
							entSerId, carId,
							tv_distance.getText().toString(), et_content
							.getText().toString());
					
				} else {
				if (content == null || content.equals("")) {
					Log.makeToast(this, "请填写车况描述");
				} else {
					// Only entries with a file path are uploaded, so camera thumbnails are shown
					// but not sent; with only thumbnails the missing-photo toast appears.
					List<File> fileList = new ArrayList<File>();
					for (Map<String, Object> map : list) {
						if (map.get("url") != null
								&& !map.get("url").toString().equals("")) {
							fileList.add(new File(map.get("url").toString()));
						}
					}

					if (fileList.isEmpty()) {
						Log.makeToast(this, "请上传车况图片");
					} else {
						httpMgr.uploadInquiryImage(
								Util.getOwnerId(this, false), entSerId, carId,
								tv_distance.getText().toString(), et_content
										.getText().toString(), fileList);
					}
				}}
			}
			break;
		// 选择车辆
		case R.id.order_price_car:
			Intent intent = new Intent(this, GarageActivity.class);
			intent.putExtra("flag", 3);
			// The result arrives as REQUEST_CHANGE_CAR with extras carId, parentBrandImg, carNo and
			// carSeriesName.
			startActivityForResult(intent, REQUEST_CHANGE_CAR);
			break;

		// The popup is dismissed even when no picker activity exists.
		case R.id.popup_get_photo:
			try {
				Intent innerIntent = new Intent();
				innerIntent.setType("image/*");
				innerIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(innerIntent, REQUEST_GET_IMAGE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			imgPop.dismiss();
			break;
		case R.id.popup_make_photo:
			try {
				// Without an output location, the camera returns a small bitmap in the "data"
				// extra and no Uri, which onActivityResult handles in its thumbnail branch.
				Intent innerIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				innerIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(innerIntent, REQUEST_MAKE_PHOTO);
			} catch (Exception e) {
				e.printStackTrace();
			}
			imgPop.dismiss();
			break;

		case R.id.popup_cancel:
			imgPop.dismiss();
			break;

		}
	}

	@Override
	public void onResponse(int tag, String objs) {
		// If the reply does not parse, rCode stays empty and the failure toast below is shown.
		String rCode = "";
		try {
			JSONObject json = new JSONObject(objs);
			rCode = json.getString("resultCode");
			// A success reply returns early. Anything else falls through to the toasts below.
			if (rCode.equals("0000")) {
				switch (tag) {
				// Fills the car header from the reply's carInfo.
				case 148:
					Map<String, Object> carInfo = Util.json2Map(json
							.getJSONObject("carInfo"));
					Map<String, Object> serItemInfo = Util.json2Map(json
							.getJSONObject("serItemInfo"));

					imgLoader.DisplayImage(
							Global.imgUrl + Util.getMapString(carInfo, "parentBrandImg"), civ, 0, 0,
							false);
					tv_carNo.setText(Util.getMapString(carInfo, "carNo"));
					tv_carName.setText(Util.getMapString(carInfo, "carSeriesName"));
					tv_distance.setText(Util.getMapString(carInfo, "mileage"));
					
					// Hides the edit box and grid but leaves the isNeedBrief field and the label
					// unchanged.
					if (Util.getMapString(serItemInfo, "isNeedBrief").equals("0")) {
						et_content.setVisibility(View.GONE);
						gv.setVisibility(View.GONE);
					}	
					
					return;
				// Both submission requests finish the screen on success.
				case 149:
				case 171:
					Log.makeToast(this, "提交成功");
					finish();
					return;

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached for every non-success code and every parse failure.
		switch (tag) {
		case 148:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 171:
		case 149:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;

		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		switch (tag) {
		case 148:
			// The message and status are not shown; the toast always uses the empty result code.
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;

		case 171:
		case 149:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_GET_IMAGE
					|| requestCode == REQUEST_MAKE_PHOTO) {

				// A gallery pick returns a content Uri, which is resolved to a file path through
				// the MediaStore DATA column so it can be decoded and uploaded.
				Uri selectedImage = data.getData();
				Map<String, Object> map = new HashMap<String, Object>();
				if (selectedImage != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// A Uri with no file path behind it (no cursor, no row or no DATA value) adds
					// nothing, since only files can be shown and uploaded.
					if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0
							|| cursor.isNull(cursor.getColumnIndex(filePathColumn[0]))) {
						if (cursor != null)
							cursor.close();
						return;
					}
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					Log.d(TAG, picturePath);
					map.put("url", picturePath);
					map.put("bmp", null);
					// Inserting at 0 shows the newest photo first and keeps the add tile last.
					list.add(0, map);
					cursor.close();
				} else {
					// No Uri means a camera thumbnail, taken from the extras.
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						Bitmap bmp = (Bitmap) bundle.getParcelable("data");
						if (bmp != null) {
							map.put("url", "");
							map.put("bmp", bmp);
							list.add(0, map);
						}

					}
				}
				adapter.notifyDataSetChanged();
			} else {
				// Car change: the image, number and series name update, but the mileage shown is
				// kept.
				carId = data.getStringExtra("carId");

				imgLoader.DisplayImage(Global.imgUrl
						+ data.getStringExtra("parentBrandImg"), civ, 0, 0, false);
				tv_carNo.setText(data.getStringExtra("carNo"));
				tv_carName.setText(data.getStringExtra("carSeriesName"));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the add tile (position equal to the image count) opens the popup; tapping an image
		// does nothing.
		if (list == null || list.size() == position) {
			showPopup();
		}
	}

	private void showPopup() {
		// The popup and its click wiring are built once and reused on later taps.
		if (imgPop == null) {

			View popupView = LayoutInflater.from(InquiryActivity.this)
					.inflate(R.layout.upload_img_popup, null);
			imgPop = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable lets PopupWindow close on outside touches.
			imgPop.setBackgroundDrawable(new BitmapDrawable());
			imgPop.setOutsideTouchable(true);
			popupView.findViewById(R.id.popup_get_photo).setOnClickListener(this);
			popupView.findViewById(R.id.popup_make_photo).setOnClickListener(this);
			popupView.findViewById(R.id.popup_cancel).setOnClickListener(this);
		}
		imgPop.showAtLocation((View) findViewById(R.id.order_price_content),
				Gravity.BOTTOM, 0, 0);
	}

}
