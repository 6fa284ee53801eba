/*
 * Shows and edits the profile of the owner whose id Util.getOwnerId returns: nickname, address,
 * gender, account number and portrait. initView requests the owner info, and a successful reply
 * fills the fields. Save, the top-right button, copies name, address and sex into fields and sends
 * ModifyOwnerInfo; a later success reply copies those same fields into Global.ownerInfo and the
 * "Login" cache. The gender choice lives as a code string in the hint of tv_sex, which the load
 * reply or the gender popup sets and save reads. An image picked from the gallery or taken with
 * the camera comes back through onActivityResult as a file path and is uploaded.
 */
package com.evlalio.carkit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.ImageLoader;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Util;
import com.evlalio.view.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
    private CircleImageView civ;
    private TextView tv_sex;
    private EditText et_name;
    private TextView tv_number;
    private EditText et_address;

    @Override
    public int setContent() {
        return R.layout.activity_user_info;
    }

    @Override
    public void setTop() {
        top_center.setText(getStringForId(R.string.user_info_top_title));
        top_left_img.setImageResource(R.drawable.ic_back_arrow);
        top_right_txt.setText(getString(R.string.save));
    }

    private ImageLoader imgLoader;
    private HttpCache cache;

    @Override
    public void initView() {
        imgLoader = new ImageLoader(this, R.drawable.icon);
        // Used by the save and portrait replies to rewrite the "Login" cache entry from
        // Global.ownerInfo.
        cache = new HttpCache();

        httpMgr.GetOwnerInfo(Util.getOwnerId(this, true));

        civ = (CircleImageView) findViewById(R.id.user_info_photo);
        tv_sex = (TextView) findViewById(R.id.user_info_sex);
        et_name = (EditText) findViewById(R.id.user_info_nick);
        tv_number = (TextView) findViewById(R.id.user_info_account);
        et_address = (EditText) findViewById(R.id.user_info_address);
        et_address.setHintTextColor(getResources().getColor(R.color.find_org_loc));
        et_name.setHintTextColor(getResources().getColor(R.color.find_org_loc));

        findViewById(R.id.user_info_gender_layout).setOnClickListener(this);
        findViewById(R.id.user_info_photo_layout).setOnClickListener(this);
        findViewById(R.id.user_info_account_layout).setOnClickListener(this);
        findViewById(R.id.user_info_pwd_layout).setOnClickListener(this);

        // Same scaling as the team list rows: a 90-pixel size drawn for 1080x1920 becomes 60 by 60
        // on a 720x1280 screen.
        civ.setLayoutParams(new LinearLayout.LayoutParams(Global.widthVal * 90 / 1080, Global.heightVal * 90 / 1920));

    }

    /**
     * Values sent by the last save. The save-success reply writes these into Global.ownerInfo, not
     * the current view contents, so edits made after pressing save are not cached.
     */
    private String name;
    private String address;
    private String sex;

    @Override
    public void onTopLeftClick() {
        finish();
    }

    @Override
    public void onTopRightClick() {
        name = et_name.getText().toString();
        address = et_address.getText().toString();
        // The hint, not the text, holds the gender code "0", "1" or "2". The text is only the
        // label shown to the user.
        sex = tv_sex.getHint().toString();

        httpMgr.ModifyOwnerInfo(Util.getOwnerId(this, true), name, address, sex);
    }

    private PopupWindow popup;
    private PopupWindow imgPop;
    /**
     * Request codes for the gallery and the camera. onActivityResult does not check which one came
     * back, so both share one path.
     */
    private int REQUEST_GET_IMAGE = 1;
    private int REQUEST_MAKE_PHOTO = 2;

    @Override
    public void onOtherClick(View v) {
        switch (v.getId()) {
            case R.id.user_info_photo_layout:
                showImgPopup();
                break;
            case R.id.user_info_account_layout:
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("type", "rebound");
                intent.putExtra("account", tv_number.getText().toString());

                startActivity(intent);
                break;
            case R.id.user_info_pwd_layout:
                intent = new Intent(this, ModifyPWDActivity.class);

                startActivity(intent);
                break;
            case R.id.user_info_gender_layout:
                showPopupWindow();
                break;
            case R.id.popup_get_photo: // 从相册获取图片
                try {
                    intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Opens the gallery picker. If no app can handle it, the exception is logged
                    // and the popup still closes.
                    startActivityForResult(intent, REQUEST_GET_IMAGE);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                imgPop.dismiss();
                break;
            case R.id.popup_make_photo: // 从拍照获取图片
                try {
                    // Any exception while starting the camera is logged, and the popup is
                    // dismissed either way.
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_MAKE_PHOTO);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                imgPop.dismiss();
                break;
            case R.id.popup_cancel:
                imgPop.dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResponse(int tag, String objs) {
        String rCode = "";
        try {
            JSONObject json = new JSONObject(objs);
            rCode = json.getString("resultCode");
            // Only "0000" is handled as data. Any other code, or a parse error, drops to the
            // failure toast below.
            if (rCode.equals("0000")) {

                switch (tag) {
                    case 152:
                        Map<String, Object> map = Util.json2Map(json.getJSONObject("ownerInfo"));
                        et_name.setText(Util.getMapString(map, "nickname"));
                        et_address.setText(Util.getMapString(map, "address"));
                        tv_number.setText(Util.getMapString(map, "mobileNo"));
                        // Any gender value other than "1" or "2" is shown as gender0 with code
                        // "0". After a successful load, the hint therefore holds one of the three
                        // codes.
                        if (Util.getMapNumString(map, "gender").equals("1")) {
                            tv_sex.setText(getString(R.string.gender1));
                            tv_sex.setHint("1");
                        } else if (Util.getMapNumString(map, "gender").equals("2")) {
                            tv_sex.setText(getString(R.string.gender2));
                            tv_sex.setHint("2");
                        } else {
                            tv_sex.setText(getString(R.string.gender0));
                            tv_sex.setHint("0");
                        }

                        imgLoader.DisplayImage(Global.imgUrl + Util.getMapString(map, "portrait"), civ, 0, 0, true);

                        break;
                    case 153:
                        // Stores the values captured at save time, then writes the whole owner map
                        // under "Login" so the cache matches.
                        Global.ownerInfo.put("nickname", name);
                        Global.ownerInfo.put("address", address);
                        Global.ownerInfo.put("gender", sex);
                        cache.setCache("Login", Util.map2JsonString(Global.ownerInfo), this);
                        Log.makeToast(this, "资料保存成功");

                        break;
                    case 154:
                        imgLoader.DisplayImage(Global.imgUrl + json.getString("portrait"), civ, 0, 0, true);

                        // The returned portrait path is shown, stored in Global.ownerInfo and
                        // written to the "Login" cache, in the same way as a profile save.
                        Global.ownerInfo.put("portrait", json.getString("portrait"));
                        cache.setCache("Login", Util.map2JsonString(Global.ownerInfo), this);
                        // Sets RESULT_OK for the caller, and it still applies if the screen is
                        // later closed with the back arrow.
                        this.setResult(RESULT_OK);

                        Log.makeToast(this, "头像上传成功");

                        break;
                    default:
                        break;
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on a non-"0000" code or a parse error. All three tags show the ResultCode
        // message for rCode.
        switch (tag) {
            case 152:
                Log.makeToast(this, ResultCode.getFailedMsg(rCode));
                break;
            case 153:
                Log.makeToast(this, ResultCode.getFailedMsg(rCode));
                break;
            case 154:
                Log.makeToast(this, ResultCode.getFailedMsg(rCode));
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailed(String message, int status, int tag) {
        // Every transport failure shows the generic message, whatever the tag.
        Log.makeToast(this, ResultCode.getFailedMsg(""));
        switch (tag) {
            default:
                break;
        }
    }

    private void showPopupWindow2() {
        if (popup == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.find_sort, null);
            popup = new PopupWindow(view, Global.widthVal, LinearLayout.LayoutParams.WRAP_CONTENT);

            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);

            final ListView lv = (ListView) view.findViewById(R.id.find_sort_lv);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.lv_text_item, R.id.lv_item_text,
                    new String[]{getString(R.string.gender0), getString(R.string.gender1), getString(R.string.gender2)});
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 1) {
                        tv_sex.setText(getString(R.string.gender1));
                    } else if (position == 2) {
                        tv_sex.setText(getString(R.string.gender2));
                    } else if (position == 0) {
                        tv_sex.setText(getString(R.string.gender0));
                    }
                    tv_sex.setHint(position + "");
                    popup.dismiss();
                }
            });

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });
        }

        popup.showAsDropDown(tv_sex, 0, 0);
    }

    /**
     * Built once and then reused. Its three rows send clicks to onOtherClick, which opens the
     * gallery or the camera, or only dismisses the popup.
     */
    private void showImgPopup() {
        if (imgPop == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.upload_img_popup, null);
            imgPop = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgPop.setBackgroundDrawable(new BitmapDrawable());
            imgPop.setOutsideTouchable(true);

            view.findViewById(R.id.popup_get_photo).setOnClickListener(this);
            view.findViewById(R.id.popup_make_photo).setOnClickListener(this);
            view.findViewById(R.id.popup_cancel).setOnClickListener(this);
        }

        imgPop.showAtLocation((View) findViewById(R.id.user_info_content), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Builds the gender popup the first time it is needed and shows it under tv_sex; later calls
     * reuse the same window.
     */
    private void showPopupWindow() {
        if (popup == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.upload_img_popup, null);
            popup = new PopupWindow(view, Global.widthVal, LinearLayout.LayoutParams.WRAP_CONTENT);

            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);

            // the image popup layout is reused; its three rows become the gender choices
            TextView tv1 = (TextView) view.findViewById(R.id.popup_get_photo);
            TextView tv2 = (TextView) view.findViewById(R.id.popup_make_photo);
            TextView tv3 = (TextView) view.findViewById(R.id.popup_cancel);
            tv1.setText(getString(R.string.gender0));
            tv2.setText(getString(R.string.gender1));
            tv3.setText(getString(R.string.gender2));

            View.OnClickListener click = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each row writes both the label and the matching code into tv_sex. For
                    // example, the middle row sets the gender1 label and the hint "1", which
                    // onTopRightClick later sends.
                    switch (v.getId()) {
                        case R.id.popup_get_photo:
                            tv_sex.setText(getString(R.string.gender0));
                            tv_sex.setHint("0");
                            popup.dismiss();
                            break;
                        case R.id.popup_make_photo:
                            tv_sex.setText(getString(R.string.gender1));
                            tv_sex.setHint("1");
                            popup.dismiss();
                            break;
                        case R.id.popup_cancel:
                            tv_sex.setText(getString(R.string.gender2));
                            tv_sex.setHint("2");
                            popup.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            };

            tv1.setOnClickListener(click);
            tv2.setOnClickListener(click);
            tv3.setOnClickListener(click);
        }

        popup.showAsDropDown(tv_sex, 0, 0);
    }

    private String number;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled request, or a result with no data, does nothing. A result whose Uri is null
        // is also skipped.
        if (resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Asks the content provider for the file-path column of the picked image.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // No cursor or no row (the image is gone): the pick is ignored.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                Log.d(TAG, picturePath);
                // A document or cloud provider gives no file path: its content is copied to a file.
                if (picturePath == null) {
                    picturePath = copyPicked(selectedImage);
                }
                if (picturePath == null) {
                    cursor.close();
                    return;
                }

                // Uploads the image file for this owner, and only then closes the cursor.
                httpMgr.ModifyOwnerPortrait(Util.getOwnerId(this, true), new File(picturePath));

                cursor.close();
            }

        }

    }

    /** Copies the content of a picked image into the cache folder; null if it cannot be read. */
    private String copyPicked(Uri uri) {
        // The file name is fixed, so each copy overwrites the previous one in the cache folder.
        File file = new File(getCacheDir(), "portrait");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks until read returns -1. Try-with-resources closes both streams,
            // even when an error occurs.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or write error returns null, and onActivityResult then drops the pick.
            return null;
        }
    }

}
