// Stand-in for the studio's update server (a game's server, not rebuilt here):
// answers /update with the latest version and the download URL it was started with.
// By hand: java -cp target/classes example.studio.UpdateServer 1.1 http://127.0.0.1:8000/crystalfighter.apk
package example.studio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
	private final HttpServer server;

	public UpdateServer(int port, String version, String url) throws IOException {
		byte[] body = ("{\"version\":\"" + version + "\",\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(8000, args[0], args[1]);
		System.out.println("update server on http://127.0.0.1:8000/update");
	}
}
