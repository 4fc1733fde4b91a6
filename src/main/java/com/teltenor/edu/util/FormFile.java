/*
 * Value holder, with no setters, for one file part of a multipart upload: the form field name, the
 * file name sent to the server, the file whose bytes are sent and its content type.
 */
package com.teltenor.edu.util;

import java.io.File;

/**
 * 上传的文件：表单中的参数名、文件名与内容类型
 */
public class FormFile {
	private String fileName;
	private File file;
	private String parameterName;
	private String contentType;

	public FormFile(String fileName, File file, String parameterName,
			String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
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
