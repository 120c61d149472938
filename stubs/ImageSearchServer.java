/*
 * Stand-in for the app's image search server (image-search-api), which can't be had here.
 * JDK only; run it as it is: java stubs/ImageSearchServer.java [port] [folder]
 * (defaults 8080 and stub-data). It serves, under /image-search-api/:
 *   POST fileUpload.php  takes the multipart field "image", saves it as uploads/NAME
 *                        under the folder, with the upload's own file name, and answers NAME;
 *   GET  uploads/NAME    serves that file back.
 * Anything else gets an error status. Point the app at it with the system property
 * server.url=http://127.0.0.1:PORT/image-search-api/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageSearchServer {

	private static final String BASE = "/image-search-api/";
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private static Path uploads;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		uploads = Paths.get(args.length > 1 ? args[1] : "stub-data", "uploads");
		Files.createDirectories(uploads);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, ImageSearchServer::handle);
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + port + BASE);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		String method = exchange.getRequestMethod();
		try {
			if (method.equals("POST") && path.equals("fileUpload.php")) {
				upload(exchange);
			} else if (method.equals("GET") && path.startsWith("uploads/")) {
				Path file = uploads.resolve(Paths.get(path.substring("uploads/".length())).getFileName());
				if (Files.isRegularFile(file)) {
					answer(exchange, 200, Files.readAllBytes(file));
				} else {
					answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static void upload(HttpExchange exchange) throws IOException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = BOUNDARY.matcher(contentType);
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
			answer(exchange, 400, "Not a multipart upload".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary.group(1);
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = text.substring(start, headersEnd);
			Matcher fileName = FILE_NAME.matcher(headers);
			if (headers.contains("name=\"image\"") && fileName.find()) {
				String name = Paths.get(fileName.group(1)).getFileName().toString();
				Files.write(uploads.resolve(name), Arrays.copyOfRange(body, headersEnd + 4, next));
				answer(exchange, 200, name.getBytes(StandardCharsets.UTF_8));
				return;
			}
			start = next + 2;
		}
		answer(exchange, 400, "No image field".getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
