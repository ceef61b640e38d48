// Stand-in for Aliyun's SMS server (the SendSms action), for machines that can't reach it.
// It checks the request as the controller relies on, prints the message it would deliver, and
// answers as the gateway does. Start: java stubs/AliyunSmsStub.java [port] (default 8081).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers any path with the gateway's JSON shape, checks only that PhoneNumbers, SignName and
 * TemplateCode are present and that the numbers are digits separated by commas, and prints the
 * message instead of sending it; it verifies no signature or access key.
 */
public class AliyunSmsStub {

    static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AliyunSmsStub::sendSms);
        server.start();
        out.println("SMS stand-in listening on 127.0.0.1:" + port);
    }

    static void sendSms(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (String name : new String[] {"PhoneNumbers", "SignName", "TemplateCode"}) {
            if (query.getOrDefault(name, "").isEmpty()) {
                answer(exchange, 400, "Missing" + name, name + " is mandatory for this action.", "");
                return;
            }
        }
        String numbers = query.get("PhoneNumbers");
        if (!numbers.matches("\\d+(,\\d+)*")) {
            answer(exchange, 200, "isv.MOBILE_NUMBER_ILLEGAL", "invalid mobile number", "");
            return;
        }
        out.println("SMS to " + numbers + " [" + query.get("SignName") + "] template "
                + query.get("TemplateCode") + " " + query.getOrDefault("TemplateParam", ""));
        answer(exchange, 200, "OK", "OK", System.nanoTime() + "^0");
    }

    static void answer(HttpExchange exchange, int status, String code, String message, String bizId)
            throws IOException {
        String requestId = UUID.randomUUID().toString().toUpperCase();
        byte[] body = ("{\"Code\":\"" + code + "\",\"Message\":\"" + message + "\",\"BizId\":\""
                + bizId + "\",\"RequestId\":\"" + requestId + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
