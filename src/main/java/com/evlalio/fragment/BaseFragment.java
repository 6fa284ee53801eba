/*
 * Common base for fragments. onCreateView inflates the layout id returned by setContent, builds an
 * HttpManager that reports back to the fragment itself, and then hands the view to initView.
 * Subclasses therefore supply both the click handler and the HTTP callbacks. Resume and pause are
 * forwarded to Baidu StatService for page statistics.
 */
package com.evlalio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;

/**
 * Fragment基类 <br>
 * <b>功能描述 布局由 setContent 给出，httpMgr 在 initView 之前创建</b>
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, OnHttpListener {
	/**
	 * HttpManager对象，以本Fragment为监听器
	 */
	protected HttpManager httpMgr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment system attaches the returned view to the
		// container itself.
		View view = inflater.inflate(setContent(), container, false);
		// A fresh HttpManager is built each time the view is created, so a re-created view
		// replaces the earlier manager.
		httpMgr = new HttpManager(getActivity());
		httpMgr.setListener(this);
		initView(view, inflater);
		return view;
	}

	/**
	 * @return 布局id
	 */
	public abstract int setContent();

	/**
	 * 在 onCreateView 中 httpMgr 创建之后调用
	 */
	public abstract void initView(View view, LayoutInflater inflater);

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
