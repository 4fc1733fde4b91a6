/*
 * Sends one multipart/form-data POST over a plain socket and reports whether the status line says
 * 200. The whole body is built in memory first, text fields and then the file, so its exact byte
 * length can go into Content-Length before anything is written.
 */
package com.teltenor.edu.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/**
 * 通过 socket 以 multipart/form-data 提交表单和文件
 */
public class SocketHttpRequester {

	/**
	 * Each part opens with "--" and this boundary; the body ends with "--", the boundary and "--".
	 */
	private static final String BOUNDARY = "---------------------------7da2137580612";

	/**
	 * 提交表单，服务器返回 200 时为 true
	 */
	public static boolean post(String path, Map<String, String> params,
			FormFile file) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each field becomes its own part: a name header, a blank line, then the value, all as
		// UTF-8 bytes; with no params only the file part is sent.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			body.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + file.getParameterName()
				+ "\"; filename=\"" + file.getFileName() + "\"\r\n"
				+ "Content-Type: " + file.getContentType() + "\r\n\r\n").getBytes("UTF-8"));
		// The whole file is read into memory; a read failure propagates to the caller before any
		// connection is made.
		body.write(Files.readAllBytes(file.getFile().toPath()));
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

		URL url = new URL(path);
		int port = url.getPort() == -1 ? 80 : url.getPort();
		Socket socket = new Socket(url.getHost(), port);
		try {
			OutputStream out = socket.getOutputStream();
			// getFile gives the path with its query; Connection: close lets the server end the
			// connection after its reply.
			out.write(("POST " + url.getFile() + " HTTP/1.1\r\n"
					+ "Host: " + url.getHost() + ":" + port + "\r\n"
					+ "Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n"
					+ "Content-Length: " + body.size() + "\r\n"
					+ "Connection: close\r\n\r\n").getBytes("UTF-8"));
			body.writeTo(out);
			out.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "UTF-8"));
			String statusLine = reader.readLine();
			// Only the status line is read. "HTTP/1.1 200 OK" gives true, "HTTP/1.1 500 Error"
			// false, and "HTTP/1.1 2000" false because \b needs a non-word character or the end
			// after 200; null means the server closed without replying.
			return statusLine != null && statusLine.matches("HTTP/\\S+ 200\\b.*");
		} finally {
			// Closed on every path; exceptions from connecting, writing or reading still
			// propagate.
			socket.close();
		}
	}
}
