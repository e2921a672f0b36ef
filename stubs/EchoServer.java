// Stand-in for the service a caller of this library talks to: a local echo service for the example.
// Every request on /echo is answered 200 with its own body and Content-Type; any other path 404.
// Start: java stubs/EchoServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EchoServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status;
            byte[] body;
            if ("/echo".equals(exchange.getRequestURI().getPath())) {
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null) {
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                }
                status = 200;
            } else {
                body = "no such path".getBytes(StandardCharsets.UTF_8);
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("echo service on http://localhost:" + port + "/echo");
    }
}
