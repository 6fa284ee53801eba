/*
 * Builds multipart/form-data POST bodies by hand over HttpURLConnection. Each call opens a
 * connection with a fresh boundary and writes every text parameter as its own part. It then
 * streams the file parts, closes the body with the final boundary, and reads the reply through
 * Server.readResponse. The steps must run in that order, because finish closes the output stream.
 * A non-200 status or any I/O error surfaces as IOException, and the finally block always
 * disconnects.
 */
package com.evlalio.httpmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 上传
 */
public class FileUpload {
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * 多文件上传，文件字段名依次为 file1、file2 ...
	 * 
	 * @param formFile 不使用，调用方传 null
	 * @return 响应内容
	 */
	public static String post(String url, List<File> files, Map<String, String> params, FormFile formFile)
			throws IOException {
		// A random UUID makes a clash with the file bytes unlikely. The same string goes into the
		// Content-Type header and into every part delimiter.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = open(url, boundary);
		try {
			OutputStream out = conn.getOutputStream();
			writeParams(out, boundary, params);
			if (files != null) {
				for (int i = 0; i < files.size(); i++) {
					// Field names are numbered from 1: three files go out as file1, file2 and
					// file3.
					writeFile(out, boundary, "file" + (i + 1), files.get(i));
				}
			}
			finish(out, boundary);
			// The response is read only after finish has written the closing delimiter and closed
			// the body.
			return Server.readResponse(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 单文件上传
	 * 
	 * @param fieldName 文件的表单字段名，如 "portrait"
	 * @param formFile 不使用，调用方传 null
	 * @return 响应内容
	 */
	public static String post(String url, String fieldName, File file, Map<String, String> params, FormFile formFile)
			throws IOException {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = open(url, boundary);
		try {
			OutputStream out = conn.getOutputStream();
			writeParams(out, boundary, params);
			// A null file sends only the text parameters.
			if (file != null)
				writeFile(out, boundary, fieldName, file);
			finish(out, boundary);
			return Server.readResponse(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url, String boundary) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Server.CONNECT_TIMEOUT);
		conn.setReadTimeout(Server.READ_TIMEOUT);
		conn.setDoInput(true);
		// doOutput must be true before getOutputStream is called, or the request cannot carry a
		// body.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		return conn;
	}

	private static void writeParams(OutputStream out, String boundary, Map<String, String> params)
			throws IOException {
		// A null map writes no text parts.
		if (params == null)
			return;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
			sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
			sb.append(LINE_END);
			// A null value is sent as an empty field; appending it directly would send the text
			// "null".
			sb.append(entry.getValue() == null ? "" : entry.getValue()).append(LINE_END);
			out.write(sb.toString().getBytes("UTF-8"));
		}
	}

	private static void writeFile(OutputStream out, String boundary, String fieldName, File file)
			throws IOException {
		writeFileHeader(out, boundary, fieldName, file.getName(), contentType(file.getName()));
		copy(file, out);
		// The CRLF after the file bytes ends the part before the next delimiter.
		out.write(LINE_END.getBytes("UTF-8"));
	}

	private static void copy(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The file is copied in 4096-byte chunks rather than read whole into an array.
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			// The input file is closed even when a write fails.
			in.close();
		}
	}

	private static void writeFileHeader(OutputStream out, String boundary, String fieldName, String fileName,
			String contentType) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"")
				.append(fileName).append("\"").append(LINE_END);
		sb.append("Content-Type: ").append(contentType).append(LINE_END);
		sb.append(LINE_END);
		out.write(sb.toString().getBytes("UTF-8"));
	}

	private static void finish(OutputStream out, String boundary) throws IOException {
		// The closing delimiter has -- on both sides of the boundary. Without it the body has no
		// end marker.
		out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
		out.flush();
		out.close();
	}

	private static String contentType(String fileName) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		// Names the JDK cannot map to a type, such as ones with an unknown extension, fall back to
		// application/octet-stream.
		return type == null ? "application/octet-stream" : type;
	}
}
