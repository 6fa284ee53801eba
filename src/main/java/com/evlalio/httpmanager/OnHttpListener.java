package com.evlalio.httpmanager;

/**
 * 网络请求后的监听器
 */
public interface OnHttpListener {

	/**
	 * 网络请求成功后执行
	 * 
	 * @param tag
	 *            执行该请求的 INT ID
	 * @param resultInfo
	 *            服务器返回的相应结果
	 */
	public void onResponse(int tag, String resultInfo);

	/**
	 * 网络请求失败
	 * 
	 * @param error
	 *            请求过程出现的异常信息
	 * @param httpStatus
	 *            请求状态码
	 * @param tag
	 *            执行该请求的 INT ID
	 */
	public void onFailed(String error, int httpStatus, int tag);

}
