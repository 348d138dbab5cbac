package publicip;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for http://www.publicip.example/mobile/publicinet.php, the public-IP service that
 * MyFtpUtils.checkPublicIP() asks (it can't be had). Every request is answered with the caller's
 * address as plain text. It listens on the IPv6 loopback ::1 only; stubs/hosts points
 * www.publicip.example there, so the caller's address is "0:0:0:0:0:0:0:1" (the code treats
 * "127.0.0.1" as "no public IP yet"). Run alone: java stubs/publicip/PublicIpStub.java [port]
 */
public class PublicIpStub {
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("::1"), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
