// Stand-in for the school's exam server, which can't be had here: the app's WebView opens its pages
// under /siswa/ and its native client pings /api/index.php?action=ping. Only what the app calls.
// Run: java stubs/ExamServer.java PORT   (listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ExamServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/index.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean ping = query != null && query.matches("(.*&)?action=ping(&.*)?");
            send(exchange, 200, "application/json", "{\"success\": " + ping + "}");
        });
        server.createContext("/siswa/", exchange -> send(exchange, 200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>Ujian</title></head><body><h1>Login Siswa</h1></body></html>"));
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not Found"));
        server.start();
        System.out.println("Exam server stand-in on http://127.0.0.1:" + port + "/siswa/");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
