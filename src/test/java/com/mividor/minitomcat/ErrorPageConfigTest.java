package com.mividor.minitomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ErrorPageConfigTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void unknownRouteLandsOnEntryPage() {
        ResponseEntity<String> page = rest.getForEntity("/no/such/route", String.class);
        assertEquals(404, page.getStatusCode().value());
        assertTrue(page.getBody().contains("<title>minitomcat</title>"));
    }
}
