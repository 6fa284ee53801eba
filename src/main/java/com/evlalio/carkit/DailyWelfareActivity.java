/*
 * Lists the promotions of the business named by the entId extra (promoName per row) from
 * GetEntPromo, twenty per page, with load-more and refresh. pageNum is the next page to request
 * and goes up after each successful response. A response for page 1 binds a new adapter, and later
 * pages only notify it.
 */
package com.evlalio.carkit;

import android.view.View;
import android.widget.SimpleAdapter;

import com.evlalio.util.Util;
import com.evlalio.view.LoadListView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyWelfareActivity extends BaseActivity implements LoadListView.OnLoadListener {

	private int pageNum = 1, pageSize = 20;
	private List<Map<String, Object>> promoList;
	private LoadListView lv;
	private String entId;
	private SimpleAdapter adapter;

	@Override
	public int setContent() {
		return R.layout.activity_daily;
	}

	@Override
	public void setTop() {
		top_center.setText(getStringForId(R.string.daily_comment_top_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		lv = (LoadListView) findViewById(R.id.daily_lv);
		lv.setOnLoadListener(this);
		entId = getIntent().getStringExtra("entId");
		pageNum = 1;
		httpMgr.GetEntPromo(entId, pageNum + "", pageSize + "");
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
		// Called for every response, including failed codes, which are otherwise dropped without a
		// message.
		lv.loadComplete();
		try {
			JSONObject json = new JSONObject(objs);
			if (json.getString("resultCode").equals("0000")) {
				List<Map<String, Object>> list = Util.jsonArray2List(json.getJSONArray("promoList"));
				if (pageNum == 1) {
					promoList = list;
				} else {
					if (list != null && !list.isEmpty()) {
						promoList.addAll(list);
					}
				}
				// A short page ends paging: with pageSize 20, a page of 12 calls haveNoMore.
				if (list == null || list.isEmpty() || list.size() < pageSize) {
					lv.haveNoMore();
				}
				// After the first page pageNum becomes 2 and an adapter is bound; after the second
				// it becomes 3 and only a redraw follows.
				pageNum++;
				// Later pages only redraw the bound adapter, so the list keeps its scroll position.
				if (pageNum > 2) {
					adapter.notifyDataSetChanged();
					return;
				}
				// Page 1 binds a new adapter over its new promoList.
				adapter = new SimpleAdapter(this, promoList, R.layout.daily_item,
						new String[] { "promoName" }, new int[] { R.id.daily_item_txt });
				lv.setAdapter(adapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailed(String message, int status, int tag) {
		lv.loadComplete();
	}

	@Override
	public void onLoad() {
		httpMgr.GetEntPromo(entId, pageNum + "", pageSize + "");
	}

	@Override
	public void onRefresh() {
		// Resetting to 1 makes the next response bind a fresh adapter over the new first page.
		pageNum = 1;
		httpMgr.GetEntPromo(entId, pageNum + "", pageSize + "");
	}
}
