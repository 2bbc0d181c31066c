// Stand-in for the app's backend, which is not part of this project: its acknowledgment endpoint.
// Run it with `java stubs/AckServer.java [port]` (default 8089, the acknowledgment_url setting).
// It takes the POSTed NotificationAcknowledgmentInfo JSON, answers 400 when notificationId is
// missing, and otherwise records and prints it and answers 200.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AckServer {
    private static final Pattern NOTIFICATION_ID = Pattern.compile("\"notificationId\"\\s*:\\s*\"");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/acknowledge", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 400;
            if ("POST".equals(exchange.getRequestMethod()) && NOTIFICATION_ID.matcher(body).find()) {
                synchronized (received) {
                    received.add(body);
                    System.out.println("acknowledgment " + received.size() + ": " + body);
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("acknowledgment stand-in on http://localhost:" + port + "/acknowledge");
    }
}
