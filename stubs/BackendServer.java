/*
 * Stand-in for the app's web backend, which can't be had here. It serves the contract that
 * res/values/strings.xml names (DOMAIN, TEXONOMY, GET_IMAGES, SUB_NODE) from a folder: each
 * subfolder is a category, tids 1, 2, ... in name order, and the files in it are its images.
 *
 *   java stubs/BackendServer.java <folder> [port]      (port 8080 by default, as DOMAIN says)
 *
 * GET /taxonomy, /images (all, ordered by tid), /images/<tid>, and /files/<category>/<file>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class BackendServer {

	private final File folder;
	private final HttpServer server;

	public BackendServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		new BackendServer(new File(args[0]), port);
		System.out.println("Serving " + args[0] + " on http://localhost:" + port + "/");
	}

	private static File[] sorted(File dir, boolean folders) {
		File[] files = dir.listFiles(f -> f.isDirectory() == folders);
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** The "node" entries of one category's images, or of all when tid is null. */
	private void addImages(List<String> nodes, String base, String tid) {
		File[] categories = sorted(folder, true);
		for (int i = 0; i < categories.length; i++) {
			String id = String.valueOf(i + 1);
			if (tid == null || tid.equals(id)) {
				for (File image : sorted(categories[i], false)) {
					String url = base + "files/" + encode(categories[i].getName()) + "/" + encode(image.getName());
					nodes.add("{\"tid\":" + quote(id) + ",\"field_images_frm\":" + quote(url) + "}");
				}
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		List<String> nodes = new ArrayList<>();
		if (path.equals("/taxonomy")) {
			File[] categories = sorted(folder, true);
			for (int i = 0; i < categories.length; i++) {
				nodes.add("{\"tid\":" + quote(String.valueOf(i + 1)) + ",\"name\":" + quote(categories[i].getName()) + "}");
			}
		} else if (path.equals("/images")) {
			addImages(nodes, base, null);
		} else if (path.startsWith("/images/")) {
			addImages(nodes, base, path.substring("/images/".length()));
		} else {
			File file = new File(folder, path.replaceFirst("^/files/", ""));
			if (path.startsWith("/files/") && !path.contains("..") && file.isFile()) {
				String type = Files.probeContentType(file.toPath());
				send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		StringBuilder json = new StringBuilder("{\"nodes\":[");
		for (int i = 0; i < nodes.size(); i++) {
			json.append(i == 0 ? "" : ",").append("{\"node\":").append(nodes.get(i)).append("}");
		}
		send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
