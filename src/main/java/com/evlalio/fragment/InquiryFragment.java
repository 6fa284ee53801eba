/*
 * Shows the owner's service inquiries as a paged list and lets each row drive follow-up requests:
 * view a quotation, pay for a replied inquiry, remind the merchant, delete, open the merchant or
 * the service, or dial a phone number. initView sends the first page query, and onLoad and
 * onRefresh fetch later or first pages through the inherited httpMgr. Every server reply comes
 * back through onResponse, keyed by a numeric tag, which updates the shared list and pageNum,
 * opens PayActivity, shows a toast or builds the quotation popup. Row views carry ids or phone
 * numbers in their tags so click handlers know what to act on.
 */
package com.evlalio.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.carkit.MarketInfoActivity;
import com.evlalio.carkit.MerchandiseActivity;
import com.evlalio.carkit.PayActivity;
import com.evlalio.carkit.R;
import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;
import com.evlalio.view.LoadListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryFragment extends BaseFragment implements LoadListView.OnLoadListener {

    /**
     * Paged list view; onResponse and onFailed call loadComplete on it to end a load, and
     * haveNoMore once the last page is reached.
     */
    private LoadListView lv;
    /**
     * Rows shown by MyAdapter, one map per inquiry; page 1 replaces it and later pages append to
     * it, and the adapter reads this field directly, so a reassignment is picked up.
     */
    private List<Map<String, Object>> list;
    private MyAdapter adapter;
    private ImageLoader imgLoader;
    /**
     * Next page to request, starting at 1; onResponse advances it after each successful list reply
     * and onRefresh resets it.
     */
    private int pageNum = 1;
    /**
     * Rows per request; a reply shorter than this marks the last page.
     */
    private int pageSize = 8;

    @Override
    public int setContent() {
        return R.layout.fragment_price;
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        imgLoader = new ImageLoader(getActivity(), R.drawable.icon);
        lv = (LoadListView) view.findViewById(R.id.price_listview);
        lv.setOnLoadListener(this);
        list = new ArrayList<Map<String, Object>>();
        adapter = new MyAdapter();
        // Reset to 1 so a recreated view starts from the first page and the first reply replaces
        // rather than appends.
        pageNum = 1;
        // Without an owner id no query is sent here and the list stays empty.
        if (!Util.getOwnerId(getActivity(), false).equals("")) {
            httpMgr.QueryAllInquiry(Util.getOwnerId(getActivity(), false),
                    pageNum + "", pageSize + "", true);
        }
        lv.setAdapter(adapter);
    }

    @SuppressWarnings("deprecation")
    private void showPopupWindow(JSONObject json) throws JSONException {
        final View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.inquiry_win, null);
        int padding = Util.getPadding(getActivity());
        final PopupWindow popup = new PopupWindow(view, Global.widthVal,
                Global.heightVal);
        // Focusable so the popup receives touches and the back key.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(0x33000000));//点击外部PopupWindow消失
        popup.setOutsideTouchable(true);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.inquiry_win_content);
        // The content box is inset by padding on each side and takes 5/7 of the screen height;
        // e.g. heightVal 1920 gives 9600/7 = 1371 after integer division.
        rl.setLayoutParams(new LinearLayout.LayoutParams(
                Global.widthVal - padding * 2, Global.heightVal * 5 / 7));
        TextView manhourprice = (TextView) view.findViewById(R.id.inquiry_win_manhourprice);
        TextView manhourdiscount = (TextView) view.findViewById(R.id.inquiry_win_manhourdiscount);
        TextView serName = (TextView) view.findViewById(R.id.inquiry_win_sername);
        TextView manhour = (TextView) view.findViewById(R.id.inquiry_win_manhour);
        TextView manhoursum = (TextView) view.findViewById(R.id.inquiry_win_manhoursum);
        TextView manhoursumcount = (TextView) view.findViewById(R.id.inquiry_win_manhoursumcount);
        TextView partssum = (TextView) view.findViewById(R.id.inquiry_win_partssum);
        TextView pricesum = (TextView) view.findViewById(R.id.inquiry_win_pricesum);
        serName.setText(json.getString("entSerName"));
        Map<String, Object> map = Util.json2Map(json.getJSONObject("inquiryPriceInfo"));
        manhourprice.setText(getActivity().getString(R.string.find_money) + Util.getMapNumString(map, "manHourPrice"));
        manhourdiscount.setText(Util.getMapString(map, "manHourDiscount"));
        manhour.setText(Util.getMapString(map, "manHour"));
        manhoursum.setText(getActivity().getString(R.string.find_money) + Util.getMapNumString(map, "manHourSum"));
        manhoursumcount.setText(getActivity().getString(R.string.find_money) + Util.getMapNumString(map, "manHourSum"));
        partssum.setText(getActivity().getString(R.string.find_money) + Util.getMapNumString(map, "partsSum"));
        // The grand total is computed here rather than read from the reply: both numeric strings
        // are parsed as floats and added, e.g. "120" and "35.5" give 155.5, which is appended as
        // text.
        pricesum.setText(getActivity().getString(R.string.find_money) + (Float.parseFloat(Util.getMapNumString(map, "manHourSum"))
                + Float.parseFloat(Util.getMapNumString(map, "partsSum"))));
        view.findViewById(R.id.inquiry_win_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
        // Local list for the parts; it hides the lv field inside this method.
        ListView lv = (ListView) view.findViewById(R.id.inquiry_win_lv);
        InquiryWinAdapter adapter = new InquiryWinAdapter(Util.jsonArray2List(json.getJSONArray("inquiryPartsInfoList")));
        lv.setAdapter(adapter);
        // Anchored through the parent of the parts list and centered, so offsets 0,0 place it in
        // the middle of the window.
        popup.showAtLocation((View) lv.getParent(), Gravity.CENTER, 0, 0);
    }

    /**
     * Adapter over the parts rows of one quotation; a null list shows zero rows.
     */
    private class InquiryWinAdapter extends BaseAdapter {

        List<Map<String, Object>> list;

        public InquiryWinAdapter(List<Map<String, Object>> l) {
            list = l;
        }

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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for every position, so no holder is kept.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.inquiry_win_item, null);
            TextView txt1 = (TextView) view.findViewById(R.id.inquiry_win_item1);
            TextView txt2 = (TextView) view.findViewById(R.id.inquiry_win_item2);
            TextView txt3 = (TextView) view.findViewById(R.id.inquiry_win_item3);
            Map<String, Object> map = getItem(position);
            txt1.setText(Util.getMapString(map, "partsName"));
            txt2.setText(Util.getMapString(map, "partsNum")
                    + Util.getMapString(map, "partsUnit"));
            txt3.setText(getActivity().getString(R.string.find_money) + Util.getMapNumString(map, "partsAmt"));
            return view;
        }

    }

    /**
     * Fragment-wide click handler for views wired to it in MyAdapter.getView; each view's tag
     * holds the id or phone number set there during binding.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.price_list_item1:
                Intent intent1 = new Intent(getActivity(), MerchandiseActivity.class);
                intent1.putExtra("type", "ser");
                intent1.putExtra("id", v.getTag().toString());
                startActivity(intent1);
                break;
            case R.id.price_list_item2:
                Intent intent5 = new Intent(getActivity(), MarketInfoActivity.class);
                intent5.putExtra("entId", v.getTag().toString());
                startActivity(intent5);
                break;
            case R.id.price_list_item_phone:
            case R.id.price_list_item_call:
                // ACTION_CALL places the call directly instead of opening the dialer, which needs
                // the CALL_PHONE permission.
                Intent intent3 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + v.getTag().toString()));
                startActivity(intent3);
                break;
        }
    }

    /**
     * Adapter over the fragment's list field; because it reads the field on each call, a list
     * reassigned in onResponse shows after notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Rows are recycled: a row is inflated and its child views cached in a ViewHolder
            // stored as its tag only when convertView is null, so every view below must be set
            // again for each position or stale values from another row remain.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.price_list_item, null);
                vh.rl_price = (RelativeLayout) convertView
                        .findViewById(R.id.price_list_item1);
                vh.rl_market = (RelativeLayout) convertView
                        .findViewById(R.id.price_list_item2);
                vh.img_call = (ImageView) convertView
                        .findViewById(R.id.price_list_item_call);
                vh.tv_phone = (TextView) convertView
                        .findViewById(R.id.price_list_item_phone);
                vh.tv_remind = (TextView) convertView
                        .findViewById(R.id.price_list_item_btn);
                vh.tv_cancel = (TextView) convertView
                        .findViewById(R.id.price_list_item_btn2);
                vh.civ = (CircleImageView) convertView
                        .findViewById(R.id.price_market_img);
                vh.tv_serName = (TextView) convertView
                        .findViewById(R.id.price_list_item_name);
                vh.tv_serPrice = (TextView) convertView
                        .findViewById(R.id.price_list_item_prices);
                vh.tv_txt = (TextView) convertView
                        .findViewById(R.id.price_list_item_txt1);
                vh.tv_price = (TextView) convertView
                        .findViewById(R.id.price_list_item_price);
                vh.tv_entName = (TextView) convertView
                        .findViewById(R.id.price_list_item_market);
                vh.tv_address = (TextView) convertView
                        .findViewById(R.id.price_list_item_loc);
                vh.rating = (RatingBar) convertView
                        .findViewById(R.id.price_list_rating);
                vh.tv_comment = (TextView) convertView
                        .findViewById(R.id.price_list_item_comment);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final Map<String, Object> map = getItem(position);
            // Scales a 90 px box on a 1080x1920 reference to the screen; e.g. a width of 720 gives
            // 720*90/1080 = 60.
            vh.civ
                    .setLayoutParams(new RelativeLayout.LayoutParams(
                            Global.widthVal * 90 / 1080, Global.heightVal * 90
                            / 1920));
            imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(map, "logo"),
                    vh.civ, 90, 70, true);
            vh.tv_phone.setText(Util.getMapString(map, "phone"));
            // The phone number is stored on both the text and the call icon so the fragment's
            // onClick can dial from either.
            vh.tv_phone.setTag(Util.getMapString(map, "phone"));
            vh.img_call.setTag(Util.getMapString(map, "phone"));
            // priceBrief is appended in parentheses only when non-empty, e.g. name "Wash" with
            // brief "small" shows "Wash(small)".
            if (Util.getMapString(map, "priceBrief").equals("")) {
                vh.tv_serName.setText(Util.getMapString(map, "serItemName"));
            } else {
                vh.tv_serName.setText(Util.getMapString(map, "serItemName") + "("
                        + Util.getMapString(map, "priceBrief") + ")");
            }
            vh.tv_serPrice.setText(getActivity().getString(R.string.find_money)
                    + Util.getMapString(map, "lowPrice") + "-"
                    + Util.getMapString(map, "highPrice"));
            vh.tv_entName.setText(Util.getMapString(map, "entName"));
            vh.tv_address.setText(Util.getMapString(map, "address"));
            vh.rating.setRating(Float.parseFloat(Util.getMapNumString(map, "scoreValue")));
            vh.tv_comment.setText(Util.getMapString(map, "goodScoreNum"));
            // A new listener per bind captures this row's map, so the price area and both buttons
            // act on the row currently shown even after recycling.
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.price_list_item1:
                            // Only a replied inquiry has a quotation; the request uses the
                            // serInquiryId tag set on rl_price below, and its reply arrives as tag
                            // 155.
                            if (Util.getMapString(map, "isReply").equals("1")) {
                                httpMgr.QueryQuotation(Util.getOwnerId(getActivity(), false), v.getTag().toString());
                            }
                            break;
                        case R.id.price_list_item_btn:
                            // On a replied inquiry the button means pay and creates an order,
                            // whose reply (tag 156) opens PayActivity; otherwise it means remind
                            // and re-notifies the merchant (tag 174).
                            if (Util.getMapString(map, "isReply").equals("1")) {
                                httpMgr.CreateOrder(Util.getOwnerId(getActivity(), false),
                                        Util.getMapString(map, "entId"), Util.getMapString(map, "carId")
                                        , Util.getMapString(map, "entSerId"),
                                        "1", "",
                                        Util.getMapString(map, "serInquiryId"));
                            } else {
                                httpMgr.RenoticeEnt(Util.getOwnerId(getActivity(), false), Util.getMapString(map, "serInquiryId"));
                            }
                            break;
                        case R.id.price_list_item_btn2:
                            // A successful delete (tag 186) reloads page 1 through onRefresh.
                            httpMgr.DeleteInquiry(
                                    Util.getOwnerId(getActivity(), false),
                                    Util.getMapString(map, "serInquiryId"));
                            break;
                    }
                }
            };
            // Reset to VISIBLE because a recycled row may still be INVISIBLE from an earlier
            // not-replied row; the else branch hides it again when needed.
            vh.tv_remind.setVisibility(View.VISIBLE);
            vh.tv_remind.setOnClickListener(click);
            vh.tv_cancel.setOnClickListener(click);
            // isReply "1" styles the button as pay and shows the reply price; any other value
            // styles it as remind, hides tv_txt and shows the waiting text.
            if (Util.getMapString(map, "isReply").equals("1")) {
                vh.tv_remind.setTextColor(getActivity().getResources().getColor(
                        R.color.color_tab));
                vh.tv_remind.setBackgroundResource(R.drawable.shape_tx_btn_f70);
                vh.tv_remind.setText(getActivity().getString(R.string.pay));
                vh.tv_txt.setVisibility(View.VISIBLE);
                vh.tv_txt.setText(getActivity().getString(R.string.inquiry_txt2));
                vh.tv_price
                        .setText(getActivity().getString(R.string.find_money)
                                + Util.getMapNumString(map, "repyPrice"));
            } else {
                double time = System.currentTimeMillis()
                        - Double.parseDouble(Util.getMapNumString(map, "remindTime"));
                // time > 0 keeps the button hidden when remindTime lies in the future. Otherwise
                // it appears only once Util.getTimeHours reaches 24.
                if (time > 0 && Util.getTimeHours(time) >= 24) {
                    vh.tv_remind.setVisibility(View.VISIBLE);
                } else {
                    vh.tv_remind.setVisibility(View.INVISIBLE);
                }
                vh.tv_remind.setTextColor(getActivity().getResources().getColor(R.color.color_tab_gray));
                vh.tv_remind.setBackgroundResource(R.drawable.shape_tx_btn);
                vh.tv_remind.setText(getActivity().getString(R.string.remind));
                vh.tv_txt.setVisibility(View.GONE);
                vh.tv_price.setText(getActivity().getString(R.string.inquiry_txt3));
            }
            // Tags read later by the click handlers: serInquiryId for the quotation query, entId
            // for MarketInfoActivity.
            vh.rl_price.setTag(Util.getMapString(map, "serInquiryId"));
            vh.rl_market.setTag(Util.getMapString(map, "entId"));
            vh.rl_price.setOnClickListener(click);
            // Merchant area, call icon and phone text go to the fragment's onClick, while the
            // price area uses the row listener.
            vh.rl_market.setOnClickListener(InquiryFragment.this);
            vh.img_call.setOnClickListener(InquiryFragment.this);
            vh.tv_phone.setOnClickListener(InquiryFragment.this);
            return convertView;
        }

        /**
         * Cached child views of one recycled row, stored as that row's tag.
         */
        private class ViewHolder {
            RelativeLayout rl_price;
            RelativeLayout rl_market;
            ImageView img_call;
            TextView tv_phone;
            TextView tv_remind;
            TextView tv_cancel;
            CircleImageView civ;
            TextView tv_serName;
            TextView tv_serPrice;
            TextView tv_txt;
            TextView tv_price;
            TextView tv_entName;
            TextView tv_address;
            RatingBar rating;
            TextView tv_comment;
        }
    }

    @Override
    public void onResponse(int tag, String objs) {
        String rCode = "";
        try {
            JSONObject json = new JSONObject(objs);
            rCode = json.getString("resultCode");
            if (rCode.equals("0000")) {
                switch (tag) {
                    case 150: // query all inquiries
                        // Ends the loading state first, so it ends even when the reply has no
                        // rows.
                        lv.loadComplete();
                        List<Map<String, Object>> l = Util.jsonArray2List(json
                                .getJSONArray("inquiryWithEntList"));
                        // Fewer rows than pageSize means this was the last page; e.g. 8 rows keeps
                        // loading enabled, 3 rows calls haveNoMore.
                        if (l == null || l.isEmpty() || l.size() < pageSize) {
                            lv.haveNoMore();
                        }
                        // Page 1, from initView or onRefresh, replaces the list; later pages
                        // append.
                        if (pageNum == 1) {
                            list = l;
                        } else {
                            list.addAll(l);
                        }
                        // Advanced only on success, so a failed load asks for the same page again
                        // on the next onLoad; e.g. a first reply of 8 rows sets pageNum to 2 and
                        // onLoad then requests page 2.
                        pageNum++;
                        adapter.notifyDataSetChanged();
                        break;
                    case 156: // create order
                        Intent intent4 = new Intent(getActivity(), PayActivity.class);
                        intent4.putExtra("objs", objs);
                        intent4.putExtra("ticketId", "");
                        startActivity(intent4);
                        break;
                    case 174: // remind merchant
                        Log.makeToast(getActivity(), "提醒已发送成功");
                        break;
                    case 155: // query quotation
                        showPopupWindow(json);
                        break;
                    case 186: // delete inquiry
                        onRefresh();
                        break;
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Failure path for non-success codes and parse errors; only the list query and the
        // reminder react here.
        switch (tag) {
            case 150:
                lv.loadComplete();
                break;
            case 174:
                Log.makeToast(getActivity(), ResultCode.getFailedMsg(rCode));
                break;
        }
    }

    @Override
    public void onFailed(String message, int status, int tag) {
        switch (tag) {
            case 150:
                lv.loadComplete();
                break;
            case 174:
                Log.makeToast(getActivity(), "提醒失败！");
                break;
            case 186:
                Log.makeToast(getActivity(), ResultCode.getFailedMsg(""));
                break;
        }
    }

    @Override
    public void onLoad() {
        httpMgr.QueryAllInquiry(Util.getOwnerId(getActivity(), false),
                pageNum + "", pageSize + "", true);
    }

    @Override
    public void onRefresh() {
        pageNum = 1;
        httpMgr.QueryAllInquiry(Util.getOwnerId(getActivity(), false),
                pageNum + "", pageSize + "", true);
    }
}
