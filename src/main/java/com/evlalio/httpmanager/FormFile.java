package com.evlalio.httpmanager;

import java.io.File;

/**
 * 上传的文件：文件名、内容（字节或文件）、表单字段名、内容类型
 */
public class FormFile {
	private String fileName;
	private byte[] data;
	private File file;
	private String parameterName;
	private String contentType = "application/octet-stream";

	public FormFile(String fileName, byte[] data, String parameterName, String contentType) {
		this.fileName = fileName;
		this.data = data;
		this.parameterName = parameterName;
		if (contentType != null)
			this.contentType = contentType;
	}

	public FormFile(File file, String parameterName, String contentType) {
		this.fileName = file.getName();
		this.file = file;
		this.parameterName = parameterName;
		if (contentType != null)
			this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
