/*
 * Shows a paged list of people fetched with GetMastersByEnt for the entId passed in the launching
 * Intent, ten rows per page. initView, onLoad and onRefresh each send the request with the current
 * pageNum. onResponse parses the entMasterList array. It replaces the rows on page 1 and appends
 * them on later pages, then advances pageNum, so pageNum names the next page to ask for. The list
 * field is shared with MyAdapter, which draws each row with a photo, a name, intro lines and a
 * remark panel that folds open and shut.
 */
package com.evlalio.carkit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class TeamActivity extends BaseActivity implements LoadListView.OnLoadListener {

    private LoadListView lv;

    /**
     * Page to request next. It starts at 1, initView and onRefresh reset it to 1, and it is
     * incremented only after a non-empty page arrives.
     */
    private int pageNum = 1;
    /**
     * Rows per page. A page with fewer rows than this tells the list there is nothing more to
     * load.
     */
    private int pageSize = 10;
    private MyAdapter adapter;
    /**
     * Rows behind the adapter. It stays null until the first page arrives, and getCount treats
     * null as zero rows.
     */
    private List<Map<String, Object>> list;

    @Override
    public int setContent() {
        return R.layout.activity_team;
    }

    @Override
    public void setTop() {
        top_center.setText(getStringForId(R.string.team_top_title));
        top_left_img.setImageResource(R.drawable.ic_back_arrow);

    }

    private ImageLoader imgLoader;

    @Override
    public void initView() {
        imgLoader = new ImageLoader(this, R.drawable.icon);

        lv = (LoadListView) findViewById(R.id.team_show_listview);
        adapter = new MyAdapter();
        lv.setAdapter(adapter);
        lv.setOnLoadListener(this);

        // Reset so the first reply counts as page 1 and replaces list rather than appending to it.
        pageNum = 1;
        httpMgr.GetMastersByEnt(getIntent().getStringExtra("entId"), pageNum + "", pageSize + "");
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
        String rCode = "";
        try {
            JSONObject json = new JSONObject(objs);
            rCode = json.getString("resultCode");
            // Only a resultCode of "0000" is read as data. Any other code, or a JSONException,
            // falls through to the failure toast below with rCode as read, which stays empty if
            // parsing failed before it.
            if (rCode.equals("0000")) {

                switch (tag) {
                    case 163:
                        // Ends the list's loading state before the page is examined, so an empty
                        // reply also releases it.
                        lv.loadComplete();
                        List<Map<String, Object>> l = Util.jsonArray2List(json.getJSONArray("entMasterList"));
                        // An empty page ends paging and returns before pageNum is touched; an
                        // empty page 1 still replaces the old rows.
                        if (l == null || l.isEmpty()) {
                            lv.haveNoMore();
                            if (pageNum == 1) {
                                list = l;
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        }
                        // A short page is still shown but marks the end. With pageSize 10, a page
                        // of 7 rows is appended and paging stops.
                        if (l.size() < pageSize) {
                            lv.haveNoMore();
                        }

                        // Page 1 replaces the old rows, which is how onRefresh clears the list;
                        // later pages are appended.
                        if (pageNum == 1) {
                            list = l;
                        } else {
                            list.addAll(l);
                        }
                        adapter.notifyDataSetChanged();
                        // Advanced only here, after rows were added, so an empty or failed reply
                        // leaves the same page to be asked for again.
                        pageNum++;
                        break;
                    default:
                        break;
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on a non-"0000" resultCode or a parse error. The toast text comes from
        // ResultCode for the code read.
        switch (tag) {
            case 163:
                lv.loadComplete();
                Log.makeToast(this, ResultCode.getFailedMsg(rCode));

                break;
            default:
                break;
        }
    }

    @Override
    public void onFailed(String message, int status, int tag) {
        switch (tag) {
            case 163:
                lv.loadComplete();
                Log.makeToast(this, ResultCode.getFailedMsg(""));
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoad() {
        // Asks for pageNum as the last successful page left it, without resetting it.
        httpMgr.GetMastersByEnt(getIntent().getStringExtra("entId"), pageNum + "", pageSize + "");
    }

    @Override
    public void onRefresh() {
        pageNum = 1;
        httpMgr.GetMastersByEnt(getIntent().getStringExtra("entId"), pageNum + "", pageSize + "");
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Labels indexed directly by the numeric workKind field. Index 0 is an empty label, and
         * the array has 13 entries, 0 through 12.
         */
        String[] workkind = {"", "汽车维修工", "抛光工", "钣金工", "喷漆/调漆工", "轮胎工", "洗车工", "贴膜技师", "装潢技师", "音响技师", "美容技师", "改装技师",
                "电器技师"};

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Inflated with no parent, so the root layout parameters of the item layout are
                // not applied here.
                convertView = LayoutInflater.from(TeamActivity.this).inflate(R.layout.team_show_item, null);

                holder = new ViewHolder();
                holder.civ = (CircleImageView) convertView.findViewById(R.id.team_show_item_img);
                holder.tv_name = (TextView) convertView.findViewById(R.id.team_show_item_name);
                holder.tv_introduce = (TextView) convertView.findViewById(R.id.team_show_item_introduce);
                holder.tv_specialty = (TextView) convertView.findViewById(R.id.team_show_item_specialty);
                holder.img_arrow = (ImageView) convertView.findViewById(R.id.team_show_item_arrow);
                holder.rl_body = (RelativeLayout) convertView.findViewById(R.id.team_show_item_body);
                holder.tv_body = (TextView) convertView.findViewById(R.id.team_show_item_body_txt);

                // The holder is stored on the recycled view, so later binds skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> map = getItem(position);
            // Scales a 90-pixel size drawn for a 1080x1920 screen. On 720x1280 this gives
            // 720*90/1080 = 60 wide by 1280*90/1920 = 60 high.
            holder.civ.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080, Global.heightVal * 90 / 1920));
            imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(map, "img"), holder.civ, 0, 0, false);
            holder.tv_name.setText(Util.getMapString(map, "masterName"));
            // workKind is read as a number string, parsed, and used as the index into workkind;
            // for example "3" picks the fourth label.
            String work = workkind[Integer.parseInt(Util.getMapNumString(map, "workKind"))];

            holder.tv_introduce.setText(String.format(getString(R.string.team_introduce), work, Util.getMapString(map, "age"),
                    Util.getMapString(map, "workAge")));
            holder.tv_specialty.setText(String.format(getString(R.string.team_specialty), Util.getMapString(map, "skill")));
            holder.tv_body.setText(Util.getMapString(map, "remark"));

            // A new listener is set on each bind and captures this holder, so the arrow folds the
            // remark panel of whichever row the view is showing. The arrow icon changes to match.
            holder.img_arrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (holder.rl_body.getVisibility() == View.GONE) {
                        holder.rl_body.setVisibility(View.VISIBLE);
                        holder.img_arrow.setImageResource(R.drawable.ic_up_arrow);
                    } else {
                        holder.rl_body.setVisibility(View.GONE);
                        holder.img_arrow.setImageResource(R.drawable.ic_down_arrow1);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            CircleImageView civ;
            TextView tv_name;
            TextView tv_introduce;
            TextView tv_specialty;
            ImageView img_arrow;
            RelativeLayout rl_body;
            TextView tv_body;
        }
    }

}
