/*
 * Stand-in for the carrier's licence server that the MIDlet asks when its JAD says Jump-MRC: ON.
 * The real server can't be had; this one listens on 127.0.0.1 and refuses every request: it
 * answers 200 with X-MRC-LicenseCode 901, which LicenseChecker records as a revoked licence, so
 * the game shows its licence error and does not start.
 *
 * Run: java stubs/LicenceServer.java [port]   (port 8765 unless given)
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("refused " + exchange.getRequestURI());
            exchange.getResponseHeaders().add("X-MRC-LicenseCode", "901");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("licence stand-in refusing on 127.0.0.1:" + port);
    }
}
