package younger.lee.httpdownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Serves the bundled tones as http://127.0.0.1:port/tones/NAME on a free port of this machine. */
public class ToneServer {
	private final HttpServer server;

	public ToneServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/tones/".length());
			byte[] body = Files.readAllBytes(Paths.get("src/main/assets", name.replace("copy-", "")));
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/" + name;
	}

	public void stop() {
		server.stop(0);
	}
}
