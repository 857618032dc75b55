/*
 * Checks that HttpClient hands each response or failure to the native side, read back through the
 * calls NativeEngine records. One StandInServer runs for the whole class. Before each test
 * NativeEngine's record is cleared and HttpClient is initialised, and await then drives the main
 * looper until enough callbacks are recorded.
 */
package org.ixbetra.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.caldaza.server.StandInServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.ixbetra.engine.NativeEngine;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void setUp() {
        NativeEngine.reset();
        HttpClient.Init(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls up to 100 times, 50 ms apart, so about five seconds, idling the main looper each time
     * so that callbacks posted to it run. A last idle catches any posted after the final check.
     * The record is returned even when short, so the assertion shows what did arrive.
     */
    private static List<String> await(int count) throws Exception {
        for (int i = 0; i < 100 && NativeEngine.getCalls().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return NativeEngine.getCalls();
    }

    @Test
    public void getReturnsBodyBytes() throws Exception {
        // no scheme: checkURL prepends http://
        HttpClient.get(7, "caldaza.example/echo?level=3");
        // 18 is the byte length of the echoed "GET /echo?level=3\n": 4 + 13 + 1.
        assertEquals(List.of("nativeOnResponseCallback(7, GET /echo?level=3\n, 18)"), await(1));
    }

    @Test
    public void postSendsJsonBody() throws Exception {
        HttpClient.post(8, "http://caldaza.example/echo", "{\"score\":42}");
        // 23 = "POST " (5) + "/echo" (5) + newline (1) + the 12-byte JSON body.
        assertEquals(List.of("nativeOnResponseCallback(8, POST /echo\n{\"score\":42}, 23)"), await(1));
    }

    @Test
    public void failuresReachFailureCallback() throws Exception {
        // a server that sends the headers and 3 of the 100 bytes it announced, then hangs up
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = cut.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                while (!request.readLine().isEmpty()) {
                }
                // Announces 100 bytes but sends 3; leaving the try closes the socket, so the
                // client's body read ends short.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        // These are four requests that should each reach the failure callback: port 9, a POST with
        // a null body, a host name with a space, and the cut body.
        HttpClient.get(1, "http://caldaza.example:9/closed");
        HttpClient.post(2, "http://caldaza.example/echo", null);
        HttpClient.get(3, "http://bad host/");
        HttpClient.get(4, "http://caldaza.example:" + cut.getLocalPort() + "/cut");
        List<String> calls = await(4);
        cut.close();
        assertEquals(4, calls.size());
        // Callbacks may arrive in any order, so each id is checked with contains rather than by
        // position.
        for (int cb = 1; cb <= 4; cb++) {
            assertEquals(true, calls.contains("nativeOnFailureCallback(" + cb + ")"));
        }
    }
}
