// Part of the stub server (a stand-in for the app's backend, see StubServer): one decoded request,
// from a url-encoded form or a multipart upload, and the AES scheme both sides share.
package com.evlalio.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Req {

	static final String AES_KEY = "E6v1a2l3i4o5KitA";

	/** An uploaded file part. */
	static final class Part {
		final String fileName;
		final byte[] data;

		Part(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, Part> files = new LinkedHashMap<String, Part>();
	final boolean multipart;

	private Req(boolean multipart) {
		this.multipart = multipart;
	}

	static Req parse(String contentType, InputStream in) throws IOException {
		byte[] body = readAll(in);
		String type = contentType == null ? "" : contentType;
		if (type.toLowerCase().startsWith("multipart/form-data")) {
			Req q = new Req(true);
			q.parseMultipart(body, boundary(type));
			return q;
		}
		Req q = new Req(false);
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			q.fields.put(name, plain(value));
		}
		return q;
	}

	/** A required, non-empty field. */
	String s(String name) {
		String v = fields.get(name);
		if (v == null || v.trim().isEmpty())
			throw new Api.Fail(Api.PRAMETER_NULL);
		return v.trim();
	}

	/** An optional field, "" when absent. */
	String opt(String name) {
		String v = fields.get(name);
		return v == null ? "" : v.trim();
	}

	int num(String name, int def) {
		String v = opt(name);
		if (v.isEmpty())
			return def;
		try {
			return (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new Api.Fail(Api.PRAMETER_ILLEGA);
		}
	}

	double dbl(String name, double def) {
		String v = opt(name);
		if (v.isEmpty())
			return def;
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new Api.Fail(Api.PRAMETER_ILLEGA);
		}
	}

	@Override
	public String toString() {
		Map<String, String> shown = new LinkedHashMap<String, String>(fields);
		for (String k : shown.keySet())
			if (k.toLowerCase().contains("password"))
				shown.put(k, "***");
		return shown + (files.isEmpty() ? "" : " files=" + files.keySet());
	}

	static String encrypt(String text) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The decrypted text, or null when the value is not a ciphertext of this key. */
	static String decrypt(String text) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(text);
			if (data.length == 0 || data.length % 16 != 0)
				return null;
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** A form value in clear: decrypted, or as sent when it does not decrypt. */
	private static String plain(String value) {
		String clear = decrypt(value);
		return clear == null ? value : clear;
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		return c;
	}

	private static String boundary(String contentType) {
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring(9);
				return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
			}
		}
		throw new Api.Fail(Api.PRAMETER_ILLEGA);
	}

	private void parseMultipart(byte[] body, String boundary) throws IOException {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipLineEnd(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			else if (end >= 1 && body[end - 1] == '\n')
				end -= 1;
			addPart(Arrays.copyOfRange(body, start, Math.max(start, end)));
			pos = next;
		}
	}

	private void addPart(byte[] part) throws IOException {
		int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int skip = 4;
		if (split < 0) {
			split = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			skip = 2;
		}
		if (split < 0)
			return;
		String headers = new String(part, 0, split, StandardCharsets.UTF_8);
		byte[] data = Arrays.copyOfRange(part, split + skip, part.length);
		String name = null, fileName = null;
		for (String line : headers.split("\r?\n")) {
			if (!line.toLowerCase().startsWith("content-disposition"))
				continue;
			name = attribute(line, "name");
			fileName = attribute(line, "filename");
		}
		if (name == null)
			return;
		if (fileName != null)
			files.put(name, new Part(fileName, data));
		else
			fields.put(name, plain(new String(data, StandardCharsets.UTF_8)));
	}

	private static String attribute(String header, String key) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.startsWith(key + "=")) {
				String v = p.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r')
			i++;
		if (i < b.length && b[i] == '\n')
			i++;
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
