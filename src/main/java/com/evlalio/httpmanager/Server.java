/*
 * Sends HTTP requests over HttpURLConnection and returns the response body as a UTF-8 string.
 * Every request goes through open, which applies the 10 s connect and 30 s read timeouts, turns
 * off caching, and adds a User-Agent built from the package name. Every reply goes through
 * readResponse, which rejects anything other than 200. doPost and doGet turn an IOException into a
 * logged null, while doHttpsGet lets it propagate. The timeouts and readResponse are
 * package-private so FileUpload can reuse them.
 */
package com.evlalio.httpmanager;

import android.content.Context;

import com.evlalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

/**
 * 执行网络请求，返回服务器响应的文本
 */
public class Server {
	private static final String TAG = Server.class.getSimpleName();
	static final int CONNECT_TIMEOUT = 10 * 1000;
	static final int READ_TIMEOUT = 30 * 1000;

	private String userAgent;

	public Server(Context context) {
		// Example: a package named com.example.app gives the User-Agent "com.example.app
		// (Android)".
		userAgent = context.getPackageName() + " (Android)";
	}

	/**
	 * POST 表单（application/x-www-form-urlencoded，UTF-8）
	 * 
	 * @return 响应内容，失败返回null
	 */
	public String doPost(String url, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (NameValuePair p : params) {
					// An & goes only between pairs. For example, [a=1, b=null] encodes as
					// "a=1&b=".
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
					if (p.getValue() != null)
						body.append(URLEncoder.encode(p.getValue(), "UTF-8"));
				}
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The Content-Length comes from the UTF-8 byte count, not the character count. It must
			// be set before getOutputStream.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			return readResponse(conn);
		} catch (IOException e) {
			Log.d(TAG, "doPost " + url + " : " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * GET 请求
	 * 
	 * @return 响应内容，失败返回null
	 */
	public String doGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("GET");
			return readResponse(conn);
		} catch (IOException e) {
			Log.d(TAG, "doGet " + url + " : " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * HTTPS GET 请求
	 */
	public String doHttpsGet(String url) throws IOException {
		// For a non-https url this cast throws ClassCastException, not IOException.
		HttpsURLConnection conn = (HttpsURLConnection) open(url);
		try {
			conn.setRequestMethod("GET");
			return readResponse(conn);
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", userAgent);
		return conn;
	}

	/**
	 * 读取响应内容（UTF-8），非200时抛出IOException
	 */
	static String readResponse(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any status other than 200 becomes an IOException, which doPost and doGet then turn into
		// null.
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + code);
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bos.write(buf, 0, n);
			// The bytes are collected first and decoded once, so a multi-byte character split
			// across reads stays intact.
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
