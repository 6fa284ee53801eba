/*
 * Shows a paged list of either red packets ("hb") or coupons ("yhq") as two tabs, optionally
 * limited to one merchant, and lets the user claim an item. onCreate reads the tab, merchant id
 * and service id from the launching Intent, and getHttpData asks HttpManager for one page. Replies
 * arrive in onResponse by tag, which replaces or extends that tab's list, advances its page
 * counter and rebuilds the adapter. The shared tip view loads the next page of the visible tab. A
 * successful claim reloads page one of the visible tab and sets RESULT_OK.
 */
package com.evlalio.carkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.MyGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHbYhqActivity extends Activity implements OnClickListener,OnHttpListener{

	//hb yhq
	private String type="hb";//hb 红包, yhq 优惠券
	private TextView tv_hb,tv_yhq,tv_load;
	private MyGridView gridview;
	private MyAdapter adapter;
	/**
	 * entId can be overwritten with null from the Intent; getHttpData treats null, empty and "0"
	 * alike as no merchant filter.
	 */
	private String entId="0",entSerId="";
	/**
	 * Each counter holds the next page to request: it starts at 1 and is bumped only after a
	 * successful page reply.
	 */
	private int hbPageNum=1,yhqPageNum=1,pageSize=10;
	private List<Map<String,Object>> couponList=new ArrayList<Map<String,Object>>();//优惠券数组
	private List<Map<String,Object>> redpackList=new ArrayList<Map<String,Object>>();//红包数组
	private HttpManager httpMgr;
	private ImageView img_back;
	private ImageLoader imgLoader;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_get_hb_yhq);

		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
		imgLoader=new ImageLoader(this, R.drawable.icon);
		
		gridview=(MyGridView) findViewById(R.id.get_hb_yhq_gridview);
		tv_hb=(TextView) findViewById(R.id.hb_yhq_top_hb);
		tv_yhq=(TextView) findViewById(R.id.hb_yhq_top_yhq);
		tv_load=(TextView) findViewById(R.id.get_hb_yhq_tips);
		tv_load.setOnClickListener(this);
		findViewById(R.id.hb_yhq_top_back).setOnClickListener(this);
		tv_hb.setOnClickListener(this);
		tv_yhq.setOnClickListener(this);
		//动态变量赋值
		type=getIntent().getStringExtra("type");
		entId=getIntent().getStringExtra("entId");
		entSerId=getIntent().getStringExtra("entSerId");
		// Any type other than "hb" opens the coupon tab. The selected tab gets its background
		// cleared and white text, while the other gets the outlined shape.
		if(type.equals("hb")){//红包
			tv_hb.setBackgroundResource(0);
			tv_hb.setTextColor(getResources().getColor(R.color.white));
			tv_yhq.setBackgroundResource(R.drawable.shape_hb_yhq3);
			tv_yhq.setTextColor(getResources().getColor(R.color.homepage_car));
			hbPageNum=1;
			getHttpData(hbPageNum,"2");
		}else {//优惠券
			tv_yhq.setBackgroundResource(0);
			tv_yhq.setTextColor(getResources().getColor(R.color.white));
			tv_hb.setBackgroundResource(R.drawable.shape_hb_yhq2);
			tv_hb.setTextColor(getResources().getColor(R.color.homepage_car));
			yhqPageNum=1;
			getHttpData(yhqPageNum,"1");
		}
	}
	
	@Override
	public void onClick(View v) {
		final Intent intent;
		switch (v.getId()) {
		case R.id.hb_yhq_top_back:
			finish();
			break;
		case R.id.hb_yhq_top_hb:
			type="hb";
			tv_hb.setBackgroundResource(0);
			tv_hb.setTextColor(getResources().getColor(R.color.white));
			tv_yhq.setBackgroundResource(R.drawable.shape_hb_yhq3);
			tv_yhq.setTextColor(getResources().getColor(R.color.homepage_car));
			// Each tab keeps its own list and page counter. Switching reuses a loaded list and
			// fetches only when the list is empty.
			// The tip is shared: it offers more again unless this tab's last page came back short.
			tv_load.setText(redpackList!=null&&redpackList.size()<(hbPageNum-1)*pageSize?"没有更多了！":getString(R.string.load_more));
			// Example: after two red packet pages hbPageNum is 3, so the threshold is (3-1)*10 =
			// 20. With 17 items 17 < 20 means the last page was short, so "no more" is shown and
			// the click is removed. With 20 items it still offers more. At page 1 the threshold is
			// 0, so it always offers more.
			tv_load.setOnClickListener(redpackList!=null&&redpackList.size()<(hbPageNum-1)*pageSize?null:this);
			if(redpackList==null||redpackList.isEmpty()){
				getHttpData(hbPageNum,"2");
			}else {
				adapter=new MyAdapter(redpackList,true);
				gridview.setAdapter(adapter);
			}
			break;
		case R.id.hb_yhq_top_yhq:
			type="yhq";
			tv_yhq.setBackgroundResource(0);
			tv_yhq.setTextColor(getResources().getColor(R.color.white));
			tv_hb.setBackgroundResource(R.drawable.shape_hb_yhq2);
			tv_hb.setTextColor(getResources().getColor(R.color.homepage_car));
			tv_load.setText(couponList!=null&&couponList.size()<(yhqPageNum-1)*pageSize?"没有更多了":getString(R.string.load_more));
			tv_load.setOnClickListener(couponList!=null&&couponList.size()<(yhqPageNum-1)*pageSize?null:this);
			if(couponList==null||couponList.isEmpty()){
				getHttpData(yhqPageNum,"1");
			}else{
				adapter=new MyAdapter(couponList,false);
				gridview.setAdapter(adapter);
			}
			break;
		case R.id.get_hb_yhq_tips:
			// The counter already points past the loaded pages, so this fetches the next unloaded
			// page of the visible tab.
			if(type.equals("hb")){
				getHttpData(hbPageNum,"2");
			}else{
				getHttpData(yhqPageNum,"1");
			}
			break;
		// The row's left area carries the item's entId as its tag, which is set in getView.
		case R.id.get_hb_yhq_item1:
			intent=new Intent(GetHbYhqActivity.this,MarketInfoActivity.class);
			intent.putExtra("entId", v.getTag().toString());
			startActivity(intent);
			break;
		// Without stored owner info the user is sent to login instead. Otherwise the right area's
		// tag, a ticketTypeId, is claimed for the current owner.
		case R.id.get_hb_yhq_item2:
			//领取红包还是优惠券
			if(Global.ownerInfo==null||Global.ownerInfo.isEmpty())
				startActivity(new Intent(GetHbYhqActivity.this,LoginActivity.class));
			 else
				httpMgr.GetTicket(v.getTag().toString(), Util.getOwnerId(this,false));
			break;
		}
	}
	
	//获取数据
	private void getHttpData(int pageNum,String ticketType){
		// With no owner id no request is sent at all, so the list stays as it is and no callback
		// follows.
		if(!Util.getOwnerId(this,false).equals("")){
			String memberId = Util.getOwnerId(this,false);
			// A usable entId switches to the merchant-scoped search, which also passes entSerId.
			if(entId==null||entId.equals("")||entId.equals("0")){
				//查询红包 //1、优惠券，2、红包
				httpMgr.SearchTicket(ticketType, memberId, pageNum+"", pageSize+"",true);
			}else{
				//查询商家红包
				httpMgr.SearchTicketByEnt(entId, memberId, ticketType, entSerId,pageNum+"", pageSize+"",true);
			}
		}
	}
	
	@Override
	public void onResponse(int tag, String objs) {
		// rCode starts empty so that a JSON failure before resultCode is read still gives the
		// failure toast below a value.
		String rCode = "";
		try {
			JSONObject json=new JSONObject(objs);
			rCode=json.getString("resultCode");
			if(rCode.equals("0000")){
				switch (tag) {
				case 126://查询红包
				case 141:
					List<Map<String,Object>> l=Util.jsonArray2List(json.getJSONArray("tickectList"));
					// The decision uses the counter, not the requested page: at 1 the reply
					// replaces the list (initial load or refresh after a claim), and later pages
					// append.
					if(hbPageNum==1)
						redpackList=l;
					else if(l!=null&&!l.isEmpty())
						redpackList.addAll(l);
					//加载更多判断
					if(l==null||pageSize>l.size()){//红包
						// A page shorter than pageSize, e.g. 7 < 10, or a missing array ends
						// paging for this tab. The tip is shared, so tab switching re-derives it
						// in onClick.
						tv_load.setText("没有更多了！");
						tv_load.setOnClickListener(null);
					}
					
					adapter=new MyAdapter(redpackList,true);
					gridview.setAdapter(adapter);
					// The counter moves only after a successful reply. A failed request therefore
					// retries the same page on the next tap.
					hbPageNum++;
					return;
				case 127://查询优惠券
				case 142:
					List<Map<String,Object>> l2=Util.jsonArray2List(json.getJSONArray("tickectList"));
					if(yhqPageNum==1)
						couponList=l2;
					else if(l2!=null&&!l2.isEmpty())
						couponList.addAll(l2);
					//加载更多判断
					if(l2==null||pageSize>l2.size()){//优惠券
						tv_load.setText("没有更多了");
						tv_load.setOnClickListener(null);
					}
					
					adapter=new MyAdapter(couponList,false);
					gridview.setAdapter(adapter);
					yhqPageNum++;
					return;
				// After a claim the visible tab restarts at page 1, so the reply replaces its list
				// with fresh server data.
				case 128:
					if(type.equals("hb")){
						hbPageNum=1;
						getHttpData(hbPageNum,"2");
					}else{
						yhqPageNum=1;
						getHttpData(yhqPageNum,"1");
					}
					// The caller receives RESULT_OK when this screen finishes, signalling that at
					// least one item was claimed.
					setResult(RESULT_OK);
					return;
				default:
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when resultCode is not "0000" or the JSON could not be parsed. Only a
		// failed claim shows a message here.
		switch (tag) {
		case 128://领取优惠券
			Log.makeToast(this, ResultCode.getFailedMsg(rCode));
			break;
		}
	}

	/**
	 * Caches one row's views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		CircleImageView civ;
		TextView tv_name,tv_ent,tv_distance,tv_price;
		RelativeLayout rl1,rl2;
	}
	
	private class MyAdapter extends BaseAdapter{

		/**
		 * Selects the red packet layout variant over the coupon variant for every row.
		 */
		private boolean isHB=true;
		private List<Map<String,Object>> list;
		
		public MyAdapter(List<Map<String,Object>> l,boolean hb){
			list=l;
			isHB=hb;
		}
		
		@Override
		public int getCount() {
			return list==null?0:list.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Android passes back an earlier row as convertView. Every field below is then set
			// again, because it may still show another item.
			if(convertView==null){
				convertView=LayoutInflater.from(GetHbYhqActivity.this).inflate(R.layout.get_hb_yhq_item, null);
				vh=new ViewHolder();
				vh.civ=(CircleImageView) convertView.findViewById(R.id.get_hb_yhq_item_market);
				vh.tv_name=(TextView) convertView.findViewById(R.id.get_hb_yhq_item_name);
				vh.tv_ent=(TextView) convertView.findViewById(R.id.get_hb_yhq_item_ent);
				vh.tv_distance=(TextView) convertView.findViewById(R.id.get_hb_yhq_item_distance);
				vh.tv_price=(TextView) convertView.findViewById(R.id.get_hb_yhq_item_price);
				vh.rl1=(RelativeLayout) convertView.findViewById(R.id.get_hb_yhq_item1);
				vh.rl2=(RelativeLayout) convertView.findViewById(R.id.get_hb_yhq_item2);
				convertView.setTag(vh);
			}else
				vh=(ViewHolder) convertView.getTag();
			Map<String,Object> map=getItem(position);
			
			// Scales a 90 px design size from a 1080x1920 layout. For example, a 720 px wide
			// screen gives 720*90/1080 = 60 px, using integer division.
			vh.civ.setLayoutParams(new RelativeLayout.LayoutParams(Global.widthVal*90/1080, Global.heightVal*90/1920));
			imgLoader.DisplayImage(Global.imgUrl+Util.getMapString(map, "logo"), vh.civ, 0, 0, false);
			vh.tv_name.setText(Util.getMapString(map, "entName"));
			vh.tv_price.setText(getString(R.string.find_money)+Util.getMapNumString(map, "ticketAmt"));
			vh.tv_distance.setText("距离:"+Util.gps2mString(Global.latitude, Global.longitude,
					Double.parseDouble(Util.getMapNumString(map, "latitude")),
					Double.parseDouble(Util.getMapNumString(map, "longitude"))));
			// Both branches set tv_ent's visibility and rl2's background, since a recycled row may
			// come from the other mode.
			if(isHB){
				vh.tv_ent.setVisibility(View.GONE);
				vh.rl2.setBackgroundResource(R.drawable.get_hb_item);
			}else{
				vh.rl2.setBackgroundResource(R.drawable.get_yhq_item);
				vh.tv_name.setText(Util.getMapString(map, "ticketName"));
				vh.tv_ent.setText(Util.getMapString(map, "entName"));
				vh.tv_ent.setVisibility(View.VISIBLE);
			}
			// These tags carry the ids that onClick reads: entId opens the merchant page, and
			// ticketTypeId is claimed.
			vh.rl1.setTag(Util.getMapString(map, "entId"));
			vh.rl2.setTag(Util.getMapString(map, "ticketTypeId"));
			vh.rl1.setOnClickListener(GetHbYhqActivity.this);
			vh.rl2.setOnClickListener(GetHbYhqActivity.this);
			return convertView;
		}
		
	}

	@Override
	public void onFailed(String s, int status, int tag) {
		// Every failure, whatever its tag, shows the generic message for an empty result code.
		Log.makeToast(this, ResultCode.getFailedMsg(""));
		switch (tag) {
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume and onPause are paired per activity so the statistics library can
		// measure time on this page.
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
