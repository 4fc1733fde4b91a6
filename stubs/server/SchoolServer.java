/*
 * Stand-in for the school's web server at server_url, which can't be had here: a small plain-Java
 * HTTP server on this machine. It serves the files of a folder, gives a client that brings no
 * session of its own a session cookie, and takes the avatar upload (multipart/form-data: roleId,
 * fileName, image) at the upload path, saving the image under the image path by its file name, so
 * that a GET of that path returns the same bytes.
 *
 * Start: java -cp target/classes server.SchoolServer PORT FOLDER UPLOAD_PATH IMG_SAVE_PATH
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchoolServer {

	private static final String SESSION = "JSESSIONID";
	private static final Pattern SESSION_COOKIE = Pattern.compile(SESSION + "=([^;\\s]+)");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpServer server;
	private final File root;
	private final String uploadPath;
	private final String imgSavePath;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public SchoolServer(int port, File root, String uploadPath, String imgSavePath) throws IOException {
		this.root = root;
		this.uploadPath = uploadPath;
		this.imgSavePath = imgSavePath;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher session = SESSION_COOKIE.matcher(cookie == null ? "" : cookie);
		if (!session.find() || !sessions.contains(session.group(1))) {
			String id = UUID.randomUUID().toString();
			sessions.add(id);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
		}
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		int status = 200;
		byte[] answer;
		if (path.equals(uploadPath) && exchange.getRequestMethod().equals("POST")) {
			status = saveUpload(exchange) ? 200 : 400;
			answer = (status == 200 ? "ok" : "no image").getBytes(StandardCharsets.UTF_8);
		} else if (file.isFile()) {
			answer = Files.readAllBytes(file.toPath());
		} else {
			status = 404;
			answer = "not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** Saves the image part under imgSavePath by the fileName field; false when either is missing. */
	private boolean saveUpload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		byte[] image = null;
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
			if (!name.find()) {
				continue;
			}
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, split).contains("filename=")) {
				image = content;
			} else {
				fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		String fileName = fields.get("fileName");
		if (image == null || fileName == null) {
			return false;
		}
		File target = new File(root, imgSavePath + "/" + fileName);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), image);
		return true;
	}

	public static void main(String[] args) throws IOException {
		new SchoolServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]).start();
		System.out.println("school server stand-in on port " + args[0] + ", serving " + args[1]);
	}
}
