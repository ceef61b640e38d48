/*
 * Starts the whole application on a random port with fixed SMS settings and points its SMS
 * endpoint at an in-process HTTP server that plays the gateway. Each test calls /api/sendsms
 * through TestRestTemplate. It then checks two things: the raw query the fake gateway captured in
 * received, and the JSON the application returned. The fake server reads status for each request
 * to pick its HTTP status. The @BeforeEach reset clears received and restores status 200, so a
 * test never sees an earlier test's request.
 */
package com.mividor.minitomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The fake gateway below speaks plain HTTP, hence Protocol=http; t0ken is the token that send()
 * passes in the accepted case.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "AliYun.SMS.Token=t0ken", "AliYun.SMS.SignName=5rWL6K+V", "AliYun.SMS.TemplateCode=SMS_1",
        "AliYun.SMS.Protocol=http"})
class MinitomcatApplicationTests {

    // The gateway: records the query of the last request and answers with the status set.
    static String received;
    // Both fields are static because the server handler and the static property method run outside
    // any test instance.
    static int status;

    @DynamicPropertySource
    static void gateway(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the operating system choose a free port, which is only known after binding.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            received = exchange.getRequestURI().getRawQuery();
            byte[] body = "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"b1\",\"RequestId\":\"r1\"}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The status is read from the field at request time, so a test can set 500 before
            // calling send and the same body still goes out.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        // The supplier yields host and port with no scheme, e.g. localhost:54321, once the server
        // is bound.
        registry.add("AliYun.SMS.Endpoint", () -> "localhost:" + gateway.getAddress().getPort());
    }

    @Autowired
    TestRestTemplate rest;

    @BeforeEach
    void reset() {
        received = null;
        status = 200;
    }

    // Both numbers travel as one comma-separated parameter; template variables are encoded by the
    // template, so a quote in the code reaches the application intact.
    ResponseEntity<String> send(String code, String token) {
        return rest.getForEntity("/api/sendsms?phone={p}&code={c}&token={t}", String.class,
                "13800000000,13900000000", code, token);
    }

    @Test
    void sendsTheCodeThroughTheGateway() {
        ResponseEntity<String> response = send("12\"34", "t0ken");
        // Each pair is split at its first '=' only, so an '=' inside a value is kept; toMap throws
        // if a name repeats.
        Map<String, String> query = Arrays.stream(received.split("&")).map(p -> p.split("=", 2))
                .collect(Collectors.toMap(p -> p[0], p -> URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
        assertEquals("13800000000,13900000000", query.get("PhoneNumbers"));
        assertEquals("测试", query.get("SignName"));
        assertEquals("SMS_1", query.get("TemplateCode"));
        // The quote in the code must arrive escaped inside the JSON template parameter.
        assertEquals("{\"code\":\"12\\\"34\"}", query.get("TemplateParam"));
        assertEquals(200, response.getStatusCode().value());
        // The reply wraps the gateway answer, with its capitalised keys turned into lower-camel
        // names under body and the status under statusCode.
        assertEquals(200, (int) JsonPath.read(response.getBody(), "$.statusCode"));
        assertEquals(Map.of("code", "OK", "message", "OK", "bizId", "b1", "requestId", "r1"),
                JsonPath.read(response.getBody(), "$.body"));
    }

    @Test
    void wrongTokenIsRefusedBeforeTheGateway() {
        assertEquals(400, send("1234", "wrong").getStatusCode().value());
        // A null capture shows the token is refused before any gateway request is made.
        assertNull(received);
    }

    @Test
    void gatewayErrorAnswersAnEmptyResponse() {
        status = 500;
        ResponseEntity<String> response = send("1234", "t0ken");
        assertEquals(200, response.getStatusCode().value());
        // A gateway 500 still gives 200 to the caller, with every field of the returned entity
        // null.
        assertEquals("{\"headers\":null,\"statusCode\":null,\"body\":null}", response.getBody());
    }

    @Test
    void unknownRouteLandsOnEntryPage() {
        ResponseEntity<String> page = rest.getForEntity("/no/such/route", String.class);
        assertEquals(404, page.getStatusCode().value());
        // An unmatched path gives 404 but still serves the page titled minitomcat.
        assertTrue(page.getBody().contains("<title>minitomcat</title>"));
    }
}
