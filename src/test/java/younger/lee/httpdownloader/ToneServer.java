package younger.lee.httpdownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Serves the bundled tones as http://127.0.0.1:port/tones/NAME on a free port of this machine. A
 * "copy-" in NAME is dropped and a NAME without extension is the .mp3; an "unsized-" one comes
 * with no length, 300 ms after its headers.
 */
public class ToneServer {
	private final HttpServer server;

	public ToneServer() throws IOException {
		// Port 0 lets the system pick a free port, and the server listens on loopback only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/tones/".length());
			boolean unsized = name.startsWith("unsized-");
			// "copy-ring.mp3" and "unsized-ring" both serve ring.mp3. Whether ".mp3" is added
			// depends on the name as requested.
			name = name.replace("copy-", "").replace("unsized-", "") + (name.contains(".") ? "" : ".mp3");
			// A name with no asset, such as missing.mp3, throws here before any header is sent.
			byte[] body = Files.readAllBytes(Paths.get("src/main/assets", name));
			// For this server a length of 0 means a body of unknown length.
			exchange.sendResponseHeaders(200, unsized ? 0 : body.length);
			try {
				Thread.sleep(unsized ? 300 : 0);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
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
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}
}
