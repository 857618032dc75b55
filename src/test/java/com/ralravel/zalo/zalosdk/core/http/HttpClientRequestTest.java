/*
 * Checks HttpClientRequest against an echo endpoint on StandInServer that answers with the method,
 * path and query, then a newline and the body. Covers how params are encoded for GET, form POST
 * and multipart, and what getResponseCode, getText and getJSON give when the answer is not JSON or
 * nobody answers. The server runs once for the whole class.
 */
package com.ralravel.zalo.zalosdk.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldaza.server.StandInServer;
import java.nio.charset.StandardCharsets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientRequestTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void getPutsParamsInQuery() {
        // Params are appended with & to the query the URL already has and form-encoded as UTF-8, a
        // space becoming + and non-ASCII letters percent escapes; a null value is sent as an empty
        // value after =.
        HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.GET, "http://caldaza.example/echo?a=1");
        http.addParams("name", "Lan Phạm");
        http.addParams("empty", null);
        assertEquals("GET /echo?a=1&name=Lan+Ph%E1%BA%A1m&empty=\n", http.getText());
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void postSendsFormBody() {
        HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, "http://caldaza.example/echo");
        http.addParams("phone", "0912345678");
        // Reserved characters in values are escaped, & as %26 and = as %3D, so a value can't split
        // the form.
        http.addParams("code", "a&b=c");
        assertEquals("POST /echo\nphone=0912345678&code=a%26b%3Dc", http.getText());
    }

    @Test
    public void multipartSendsFieldsAndFile() {
        HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST_MULIIPART, "http://caldaza.example/echo");
        http.addParams("displayName", "Lan");
        // The file goes as a part named avatar with its filename and an octet-stream type; the
        // body ends with the closing boundary's dashes and CRLF.
        http.setMultipartFile("avatar.jpg", "avatar", "JPEGDATA".getBytes(StandardCharsets.US_ASCII));
        String body = http.getText();
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"displayName\"\r\n\r\nLan\r\n"));
        assertTrue(body, body.contains("name=\"avatar\"; filename=\"avatar.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\nJPEGDATA\r\n"));
        assertTrue(body, body.endsWith("--\r\n"));
    }

    @Test
    public void jsonAndFailures() {
        HttpClientRequest http = new HttpClientRequest(HttpClientRequest.Type.POST, "http://tracking.example/sdk/mobile/android");
        // That endpoint answers with JSON whose error field is -1.
        assertEquals(-1, http.getJSON().optInt("error"));
        // an answer that is no JSON
        assertNull(new HttpClientRequest(HttpClientRequest.Type.GET, "http://caldaza.example/echo").getJSON());
        // nobody listening
        HttpClientRequest down = new HttpClientRequest(HttpClientRequest.Type.GET, "http://caldaza.example:9/echo");
        // Port 9 on that host gets no answer: the response code is -1, and text and JSON are null
        // rather than exceptions.
        assertEquals(-1, down.getResponseCode());
        assertNull(down.getText());
        assertNull(down.getJSON());
    }
}
