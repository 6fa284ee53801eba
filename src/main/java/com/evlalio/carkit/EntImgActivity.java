/*
 * Shows a grid of enterprise environment images built from a JSON object passed in the "objs"
 * extra. initView converts the JSON to a map and collects the non-empty values of keys img1 to
 * img10 into list, which the adapter serves. Tapping a cell opens ImageViewActivity with that
 * image path, the whole map, and the cell's screen position and size, with the default transition
 * turned off.
 */
package com.evlalio.carkit;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EntImgActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private GridView gv;
	private ImageLoader imgLoader;
	/**
	 * Holds image paths without the host part; Global.imgUrl is prefixed only when a cell is
	 * drawn.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * Kept after parsing so a tap can forward the full map to the next screen.
	 */
	Map<String, Object> entExpandInfo;

	@Override
	public int setContent() {
		return R.layout.activity_ent_img;
	}

	@Override
	public void setTop() {
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		top_center.setText("企业环境");
	}

	@Override
	public void initView() {
		gv = (GridView) findViewById(R.id.ent_img_gv);
		imgLoader = new ImageLoader(this, R.drawable.icon);
		String objs = getIntent().getStringExtra("objs");
		try {
			JSONObject json;
			json = new JSONObject(objs);
			entExpandInfo = Util.json2Map(json);
			// Runs for i from 1 to 10 inclusive, so at most ten images; values equal to the empty
			// string are skipped, keeping list free of blank cells.
			for (int i = 1; i < 11; i++) {
				if (!Util.getMapString(entExpandInfo, "img" + i).equals("")) {
					list.add(Util.getMapString(entExpandInfo, "img" + i));
				}
			}
		} catch (JSONException e) {
			// On malformed JSON the list keeps whatever was added before the failure, and the grid
			// is still set up, possibly empty.
			e.printStackTrace();
		}
		MyAdapter adapter = new MyAdapter();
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
	}

	@Override
	public void onResponse(int tag, String objs) {
	}

	@Override
	public void onFailed(String message, int status, int tag) {
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is never reused, so scrolling
			// recreates cells.
			ImageView img = new ImageView(EntImgActivity.this);
			// Each cell is a quarter of the screen width; with Global.widthVal 1080 it is 265
			// pixels wide and 270 high.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(Global.widthVal / 4 - 5, Global.widthVal / 4);
			img.setLayoutParams(lp);
			img.setPadding(10, 10, 10, 10);
			imgLoader.DisplayImage(Global.imgUrl + getItem(position), img, 0, 0, false);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			return img;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(EntImgActivity.this, ImageViewActivity.class);
		intent.putExtra("img", ((MyAdapter) parent.getAdapter()).getItem(position).toString());
		// The map travels as a Serializable extra, which is why it is passed as a HashMap.
		intent.putExtra("data", (HashMap<String, Object>) entExpandInfo);
		// The tapped cell's on-screen origin and size are passed along as locationX, locationY,
		// width and height.
		int[] startingLocation = new int[2];
		view.getLocationOnScreen(startingLocation);
		intent.putExtra("locationX", startingLocation[0]);
		intent.putExtra("locationY", startingLocation[1]);
		intent.putExtra("width", view.getWidth());
		intent.putExtra("height", view.getHeight());
		startActivity(intent);
		// Zero resources turn off the default activity animation for this switch.
		overridePendingTransition(0, 0);
	}
}
