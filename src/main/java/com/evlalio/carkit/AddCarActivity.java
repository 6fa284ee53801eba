/*
 * Lets the user pick a car in three steps (brand, then series, then model) on one screen, where
 * the field current selects which level initView draws and which list MyAdapter reads. Each level
 * first tries HttpCache under a key built from the parent id, and requests the server only when
 * nothing usable is cached. onResponse stores each reply in the cache as its raw JSON string and
 * redraws the level. Item clicks move one level down, while the back arrow and the Back key move
 * one level up and clear that level's data. Picking a model opens CarInfoActivity with default
 * details, and a RESULT_OK from it closes this screen with RESULT_OK too.
 */
package com.evlalio.carkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.MyCursor;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.util.WidthHeightSet;
import com.evlalio.view.MyLetterListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCarActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private ListView brand_lv,model_lv;
	//索引列表
	private MyLetterListView mllv;
	private MyAdapter adapter;
	//用于对ListView中的数据按首字母顺序进行分类
	private AlphabetIndexer indexer;
	//品牌首字母范围
	private String[] keyword={"A","B","C","D","E","F","G","H","I","J","K","L","M"
			,"N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
	/**
	 * Each list is replaced whole by its converter or set to null on back navigation; MyAdapter
	 * counts a null list as empty.
	 */
	private List<Map<String, Object>> brandList=new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> seriesList=new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> modelList=new ArrayList<Map<String,Object>>();
	/**
	 * Model data for the chosen series, mapping each group key to a JSON array string of models;
	 * modelKeys holds the same keys, sorted.
	 */
	private Map<String, Object> modelMap=new HashMap<String, Object>();
	private String[] modelKeys;
	private ImageLoader imgLoader;
	private LinearLayout model_layout;
	
	/**
	 * Values for current; BRAND is the starting level.
	 */
	private final int BRAND=1,SERIES=2,MODEL=3;
	//当前是品牌还是车系还是型号列表
	private int current=BRAND;
	//品牌id，系列id
	private int carBrandId=1,carSeriesId=1;
	//当前选中的型号分组
	private String key="";
	//车系名，品牌图片
	private String carSeriesName="",img="";
	//缓存
	private HttpCache cache;
	
	@Override
	public int setContent() {
		return R.layout.activity_addcar;
	}

	/**
	 * Besides the top bar, this creates the cache and the image loader and finds the brand list
	 * and the letter bar, all of which initView uses. The right-hand label depends on the register
	 * extra, but either label closes the screen.
	 */
	@Override
	public void setTop() {
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		if(getIntent().getBooleanExtra("register", false))
			top_right_txt.setText(getStringForId(R.string.car_info_top_right));
		else
			top_right_txt.setText(getStringForId(R.string.cancel));
		cache=new HttpCache();
		imgLoader=new ImageLoader(this, R.drawable.ic_launcher);
		mllv=(MyLetterListView) findViewById(R.id.add_car_brand_mllv);
		brand_lv=(ListView) findViewById(R.id.add_car_brand_lv);
	}

	@Override
	public void initView() {
		try{
			//如果是品牌列表
			if(current==BRAND){
				findViewById(R.id.add_car_model_layout).setVisibility(View.GONE);
				mllv.setVisibility(View.VISIBLE);
				findViewById(R.id.add_car_layout).setVisibility(View.VISIBLE);
				top_center.setText(getStringForId(R.string.add_car_brand_title));
				// brandMap2List gives null when nothing is cached; null or empty sends a request
				// whose reply reaches onResponse under tag 112.
				brandList=brandMap2List(cache.getCacheForMap("QueryTopCarBrand", true, this));
				if(brandList==null||brandList.isEmpty())
					httpMgr.QueryTopCarBrand();
				else
					initBrandSeries();
			}
			else if(current==SERIES){
				findViewById(R.id.add_car_model_layout).setVisibility(View.GONE);
				findViewById(R.id.add_car_layout).setVisibility(View.VISIBLE);
				top_center.setText(getStringForId(R.string.add_car_series_title));
				mllv.setVisibility(View.GONE);
				// The cache key carries the brand id, so each brand's series are cached
				// separately.
				seriesList=seriesMap2List(cache.getCacheForMap("QuerySeriesByTopBrand"+carBrandId, true, this));
				if(seriesList==null||seriesList.isEmpty())
					idsMgr().QuerySeriesByTopBrand(carBrandId);
				else 
					initBrandSeries();
			}
			else{
				top_center.setText(getStringForId(R.string.add_car_model_title));
				findViewById(R.id.add_car_model_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.add_car_layout).setVisibility(View.GONE);
				((TextView) findViewById(R.id.add_car_model_key)).setText(carSeriesName);
				model_layout=(LinearLayout) findViewById(R.id.add_car_model_left_layout);
				// The group column takes a fifth of Global.widthVal, e.g. 216 px when it is 1080.
				model_layout.setLayoutParams(new FrameLayout.LayoutParams(Global.widthVal/5, LayoutParams.WRAP_CONTENT));
				model_lv=(ListView) findViewById(R.id.add_car_model_lv);
				// Models are cached per series id, just as series are cached per brand id.
				modelMap=cache.getCacheForMap("QueryModelBySeries"+carSeriesId, true, this);
				if(modelMap==null||modelMap.isEmpty())
					idsMgr().QueryModelBySeries(carSeriesId);
				else{
					initModel();
				}
			}
		}catch(JSONException e){
			// A cached value that fails to parse falls back to a fresh request at the brand and
			// series levels.
			e.printStackTrace();
		if(current==BRAND){
			httpMgr.QueryTopCarBrand();
		}
		else if(current==SERIES){
			idsMgr().QuerySeriesByTopBrand(carBrandId);
		}
		}
	}
	
	/**
	 * A manager for one series or model request: its reply or failure is handled only while the
	 * brand and series it was sent for are still the chosen ones, so a late reply is never cached
	 * or shown under a brand or series picked after it.
	 */
	private HttpManager idsMgr(){
		// The ids are copied now, so the listener compares the ids at send time with those current
		// at reply time.
		final int brandId=carBrandId,seriesId=carSeriesId;
		HttpManager mgr=new HttpManager(this);
		mgr.setListener(new OnHttpListener() {
			@Override
			public void onResponse(int tag, String objs) {
				if(brandId==carBrandId&&seriesId==carSeriesId)
					AddCarActivity.this.onResponse(tag, objs);
			}

			@Override
			public void onFailed(String message, int status, int tag) {
				if(brandId==carBrandId&&seriesId==carSeriesId)
					AddCarActivity.this.onFailed(message, status, tag);
			}
		});
		return mgr;
	}

	/**
	 * Collects modelMap's keys into modelKeys, sorts them in natural string order, then builds the
	 * group column and the list. Callers reach here only with a non-empty map, which initModelLeft
	 * needs when it picks its default key.
	 */
	private void initModel(){
		if(modelMap==null||modelMap.isEmpty()){
			model_layout.removeAllViews();
			model_lv.setVisibility(View.GONE);
		}
		else{
			model_lv.setVisibility(View.VISIBLE);
		}
		Iterator<String> iterator = modelMap.keySet().iterator();
		int size=0;
		List<String> list=new ArrayList<String>();
        while (iterator.hasNext()) {
            String entry=iterator.next();
            size++;
            list.add(entry);
        }
        modelKeys=new String[size];
        list.toArray(modelKeys);
        try{
        	Arrays.sort(modelKeys);
        }catch(ClassCastException e){
        	e.printStackTrace();
        }
        initModelLeft();
	}
	
	/**
	 * Rebuilds the group column from scratch on each call, highest sorted key at the top, with the
	 * selected key on a white background and a 1 px line after each entry, then loads that key's
	 * models into modelList. Example: keys [2015, 2016] with an empty key select 2016 and show
	 * 2016 above 2015.
	 */
	private void initModelLeft(){
		model_layout.removeAllViews();
		if(key.equals(""))
			key=modelKeys[modelKeys.length-1];
		int padding=WidthHeightSet.dip2px(this, 15);
		for(int i=(modelKeys.length)-1;i>=0;i--){
			String temp=modelKeys[i];
			TextView keyText=new TextView(this);
			keyText.setText(temp);
			keyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			// The tag carries the group key that onOtherClick reads back on a click.
			keyText.setTag(temp);
			keyText.setGravity(Gravity.CENTER);
			keyText.setOnClickListener(this);
			if(temp.equals(key))
				keyText.setBackgroundColor(Color.WHITE);
			keyText.setTextColor(getResources().getColor(R.color.color_tab_gray));
			keyText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			keyText.setPadding(padding, padding, padding, padding);
			model_layout.addView(keyText);
			//添加横线
			View view=new View(this);
			view.setBackgroundColor(getResources().getColor(R.color.homepage_line));
			view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			model_layout.addView(view);
		}
		try{
			// The group's value is parsed from its string form; a parse error leaves modelList
			// null, which getCount reports as an empty list.
			modelList=Util.jsonArray2List(new JSONArray(modelMap.get(key).toString()));
		}catch(JSONException e){
			e.printStackTrace();
			modelList=null;
		}
		initModelLV();
	}
	
	private void initModelLV(){
		// A new adapter is set each time so the model list redraws from the fresh modelList.
		adapter=new MyAdapter(this);
		model_lv.setAdapter(adapter);
		model_lv.setOnItemClickListener(this);
	}
	
	/**
	 * Shared by the brand and series levels: installs a fresh adapter over whichever list current
	 * selects, and wires item clicks and the letter bar. The indexer is always built over
	 * brandList, so letter jumps match only the brand list; the bar is hidden at the series level.
	 */
	private void initBrandSeries(){
		adapter=new MyAdapter(this);
		brand_lv.setAdapter(adapter);
		/**品牌列表的右边 索引条**/
        indexer=adapter.alphabetIndexer;
        brand_lv.setOnItemClickListener(this);
        mllv.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(int selectionIndex, String sectionLetter,int state) {
            	// The letter bar jumps the list to the first brand of the touched letter. STATE_DOWN
            	// and STATE_MOVE both jump; other states are ignored.
            	int position=indexer.getPositionForSection(selectionIndex);
                switch (state) {
                case MyLetterListView.STATE_DOWN:
                    brand_lv.setSelection(position);
                    break;
                case MyLetterListView.STATE_MOVE:
                    brand_lv.setSelection(position);
                    break;
              }
            }
        });
        brand_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
 
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
            }
        });
	}
	
	

	/**
	 * One adapter serves all three levels; each method checks current to pick brandList,
	 * seriesList or modelList, so current must be changed before a new adapter is set.
	 */
	class MyAdapter extends BaseAdapter implements SectionIndexer {
		private LayoutInflater mInflater;
		public AlphabetIndexer alphabetIndexer;
		private Context mContext;
 
		public MyAdapter(Context mC) {
			mInflater = LayoutInflater.from(mC);
			// The indexer reads the current brandList through MyCursor, with the A to Z alphabet
			// as its sections.
			alphabetIndexer = new AlphabetIndexer(new MyCursor(brandList),
					0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			mContext = mC;
		}
 
		@Override
		public int getCount() {
			int size=0;
			if(current==BRAND){
				if(brandList!=null)
					size=brandList.size();
			}
			else if(current==SERIES){
				if(seriesList!=null)
					size=seriesList.size();
			}
			else{
				if(modelList!=null)
					size=modelList.size();
			}
			return size;
		}
		
		@Override
		public Map<String, Object> getItem(int position) {
			Map<String, Object> map;
			// No null check here: rows are only asked for below getCount, which is zero for a null
			// list.
			if(current==BRAND)
				map=brandList.get(position);
			else if(current==SERIES)
				map=seriesList.get(position);
			else
				map=modelList.get(position);
			return map;
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getPositionForSection(int selectionIndex) {
			return alphabetIndexer.getPositionForSection(selectionIndex);
		}
 
		@Override
		public int getSectionForPosition(int position) {
			return alphabetIndexer.getSectionForPosition(position);
		}
				
		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled, and the holder keeps the looked-up children so findViewById runs
			// once per row view.
			if(convertView==null){
				vh=new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.add_car_brand_item, null);
				vh.img=(ImageView) convertView.findViewById(R.id.add_car_brand_item_img);
				vh.arrow=(ImageView) convertView.findViewById(R.id.add_car_brand_item_arrow);
				vh.key=(TextView) convertView.findViewById(R.id.add_car_brand_item_key);
				vh.name=(TextView) convertView.findViewById(R.id.add_car_brand_item_name);
				convertView.setTag(vh);
			}
			else
				vh=(ViewHolder) convertView.getTag();
			Map<String, Object> map=getItem(position);
			// Icon size scales from a 90 px design at 1080x1920; for example, widthVal 720 and
			// heightVal 1280 give 60x60 px.
			vh.img.setLayoutParams(new RelativeLayout.LayoutParams(
					(Global.widthVal*90/1080), (Global.heightVal*90/1920)));
			if(current==BRAND){
				vh.arrow.setVisibility(View.GONE);
				imgLoader.DisplayImage("http://"+map.get("img").toString(), vh.img, 0, 0, false);
				vh.name.setText(map.get("carBrandName").toString());
				vh.key.setText(map.get("initial").toString());
				int section = getSectionForPosition(position);
				//是否是组的第一个元素 是的话显示首字母为组的索引条 防止重复显示
				if(position == getPositionForSection(section) || position==0) {
					vh.key.setVisibility(View.VISIBLE);
				} else {
					vh.key.setVisibility(View.GONE);
				}
			}
			else if(current==SERIES){
				vh.img.setVisibility(View.GONE);
				vh.arrow.setVisibility(View.GONE);
				vh.name.setText(map.get("carSeriesName").toString());
				vh.key.setText(map.get("initial").toString());
				// Series rows carry the initial added by seriesMap2List. A header shows on the
				// first row and wherever the initial differs from the row above; initials A, A, B
				// show headers on rows 0 and 2.
				if(position==0)
					vh.key.setVisibility(View.VISIBLE);
				else{
					Map<String, Object> lastMap=getItem(position-1);
					if(lastMap.get("initial").toString().equals(getItem(position).get("initial").toString()))
						vh.key.setVisibility(View.GONE);
					else
						vh.key.setVisibility(View.VISIBLE);
				}
			}
			else{
				// Model rows show only the name and an arrow.
				vh.key.setVisibility(View.GONE);
				vh.img.setVisibility(View.GONE);
				vh.arrow.setVisibility(View.VISIBLE);
				vh.name.setText(map.get("modelName").toString());
			}
			return convertView;
		}
		
		class ViewHolder{
			public ImageView img,arrow;
			public TextView key,name;
		}
	}

	/**
	 * Steps up one level. Clearing seriesList or modelMap and resetting key means the next visit
	 * to that level reloads from cache or server and falls back to the default group.
	 */
	@Override
	public void onTopLeftClick() {
		if(current==BRAND)
			finish();
		else if(current==SERIES){
			current=BRAND;
			seriesList=null;
			initView();
		}
		else{
			current=SERIES;
			modelMap=null;
			key="";
			initView();
		}
	}

	@Override
	public void onTopRightClick() {
		finish();
	}

	/**
	 * Reached from the group entries, whose tag is their key; the column and the list are rebuilt
	 * for that group.
	 */
	@Override
	public void onOtherClick(View v) {
		key=v.getTag().toString();
		initModelLeft();
	}

	/**
	 * Flattens the letter-keyed brand map into one list in A to Z order; a letter that is missing
	 * or holds the text null or an empty string adds nothing. Example: {B:[x], A:[y,z]} yields y,
	 * z, x. Returns null for a null map and throws JSONException when a letter's value is not a
	 * JSON array.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> brandMap2List(Map<String, Object> map) throws JSONException{
		List<Map<String, Object>> list=null;
		if(map==null)
			list=null;
		else{
			list=new ArrayList<Map<String,Object>>();
			for(String temp:keyword){
				String js="";
				if(map.get(temp)==null)
					js="";
				else
					js=map.get(temp).toString();
				if(!js.equals("null")&&!js.equals(""))
					list.addAll(Util.jsonArray2List(new JSONArray(js)));
			}
		}
		return list;
	}
	
	/**
	 * Flattens the series map, tagging each series with its map key under initial so getView can
	 * draw group headers; the order follows the map's key iteration. Returns null for a null map.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> seriesMap2List(Map<String, Object> map) throws JSONException{
		List<Map<String, Object>> list=null;
		if(map==null)
			list=null;
		else{
			list=new ArrayList<Map<String,Object>>();
			Iterator<String> iterator = map.keySet().iterator();
	        while (iterator.hasNext()) {
	            String initial=iterator.next();
	            List<Map<String, Object>> l=Util.jsonArray2List(new JSONArray(map.get(initial).toString()));
	            for(Map<String, Object> ma:l){
	            	ma.put("initial", initial);
	            }
	            list.addAll(l);
	        }
		}
		return list;
	}

	/**
	 * On resultCode 0000 the tag picks the level: 112 for brands, 113 for series, 114 for models.
	 * Each reply is converted, cached as its raw JSON string, and drawn only if non-empty. The
	 * return keeps successes from reaching the toast below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(int tag, String objs) {
		String rCode="";
		try{
			JSONObject json=new JSONObject(objs);
			rCode=json.getString("resultCode");
			if(rCode.equals("0000")){
				switch(tag){
				case 112:
					brandList=brandMap2List(Util.json2Map(json.getJSONObject("carBrandMap")));
					cache.setCache("QueryTopCarBrand", json.getString("carBrandMap"), this);
					if(brandList!=null&&!brandList.isEmpty())
						initBrandSeries();
					break;
				case 113:
					seriesList=seriesMap2List(Util.json2Map(json.getJSONObject("carSeriesMap")));
					// The cache key uses the current ids, since idsMgr has already dropped replies
					// for ids no longer chosen.
					cache.setCache("QuerySeriesByTopBrand"+carBrandId, json.getString("carSeriesMap"),this);
		            if(seriesList!=null&&!seriesList.isEmpty())
		            	initBrandSeries();
					break;
				case 114:
					modelMap=Util.json2Map(json.getJSONObject("carModelMap"));
					cache.setCache("QueryModelBySeries"+carSeriesId, json.getString("carModelMap"), this);
					if(modelMap!=null&&!modelMap.isEmpty())
						initModel();
					break;
				}
				return;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		// Reached on a code other than 0000 or on a parse error; rCode stays empty if the error
		// came before it was read.
		switch(tag){
		case 112:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 113:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		case 114:
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	/**
	 * Transport failures show the message getFailedMsg gives for an empty code; message and status
	 * are not shown.
	 */
	@Override
	public void onFailed(String message, int status, int tag) {
		switch(tag){
		case 112:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		case 113:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		case 114:
			Log.makeToast(this, ResultCode.getFailedMsg(""));
			break;
		}
	}

	/**
	 * Moves down a level, saving what later steps need: the brand image for CarInfoActivity, and
	 * the series id and name for the model level.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> map=(Map<String, Object>) parent.getAdapter().getItem(position);
		if(current==BRAND){
			current=SERIES;
			img=map.get("img").toString();
			carBrandId=Integer.parseInt(map.get("carBrandId").toString());
			initView();
		}
		else if(current==SERIES){
			current=MODEL;
			carSeriesId=Integer.parseInt(map.get("carSeriesId").toString());
			carSeriesName=map.get("carSeriesName").toString();
			initView();
		}
		else{
			// A model pick opens CarInfoActivity as a new car, with carId -1, empty mileage and
			// the default province as the plate prefix.
			Intent intent=new Intent(this, CarInfoActivity.class);
			intent.putExtra("carModelId", map.get("carModelId").toString());
			intent.putExtra("modelName", map.get("modelName").toString());
			intent.putExtra("img", img);
			intent.putExtra("carSeriesName", carSeriesName);
			intent.putExtra("isAdd", true);
			intent.putExtra("mileage", "");
			intent.putExtra("carNo",getStringForId(R.string.default_province));
			Calendar c=Calendar.getInstance();
			// Calendar.MONTH starts at 0, hence the +1; March gives 03 between the year and month
			// labels.
			intent.putExtra("buytime", c.get(Calendar.YEAR)+getStringForId(R.string.year)+String.format("%02d", (c.get(Calendar.MONTH)+1))+getStringForId(R.string.month));
			intent.putExtra("carId", "-1");
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Any RESULT_OK from the car screen ends this screen with RESULT_OK too, whatever the request
	 * code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps up one level like the top-left arrow; other keys get the default handling.
		if(keyCode!=KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// Only the down action moves a level.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			if(current==BRAND)
				finish();
			else if(current==SERIES){
				current=BRAND;
				seriesList=null;
				initView();
			}
			else{
				current=SERIES;
				modelMap=null;
				key="";
				initView();
			}
		}
		// Back is always consumed, so the default handling never runs; the screen closes only
		// through finish at the brand level.
		return true;
	}
}
