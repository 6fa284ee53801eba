/*
 * Abstract base for list fragments: onCreateView creates an HttpManager with the fragment as its
 * listener and an ImageLoader, inflates a layout holding a LoadListView that reports load events
 * back to the fragment, then calls init. Page visits are reported to Baidu's StatService in
 * onResume and onPause.
 */
package com.evlalio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baidu.mobstat.StatService;
import com.evlalio.carkit.R;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.ImageLoader;
import com.evlalio.view.LoadListView;

/**
 * Fragment基类 <br>
 * <b>功能描述 Fragment基类</b>
 */
public abstract class LoadListViewBaseFragment extends Fragment implements
        OnHttpListener, LoadListView.OnLoadListener, AdapterView.OnItemClickListener {
    /**
     * HttpManager对象
     */
    public HttpManager httpMgr;

    /**
     * LoadListView对象
     */
    public LoadListView lv;

    /**
     * ImageLoader对象
     */
    public ImageLoader imgLoader;

    /**
     * init runs last, after httpMgr, imgLoader and lv are assigned, so a subclass can use them
     * there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        httpMgr = new HttpManager(getActivity());
        httpMgr.setListener(this);
        imgLoader = new ImageLoader(getActivity(), R.drawable.ic_launcher);
        View view = inflater.inflate(R.layout.listview_content, null);
        lv = (LoadListView) view.findViewById(R.id.fragment_listview);
        lv.setOnLoadListener(this);
        init();
        return view;
    }

    /**
     * Subclass setup hook, called once per onCreateView.
     */
    public abstract void init();

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);// 统计Fragment页面
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);// 统计Fragment页面
    }
}
