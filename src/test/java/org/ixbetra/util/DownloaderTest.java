/*
 * Downloads real bytes from StandInServer through Downloader and checks the order of the reports
 * it sends to NativeEngine. The server starts once per class; setUp clears the recorded calls,
 * sets up FileDownloader, binds its separate-process service by hand and gives the target folder
 * free disk space, then calls Downloader.Init. startAndWait passes five distinct ids and polls
 * until a call with the wanted prefix shows up. Each id then names one callback: 11 connected, 12
 * progress, 13 retry, 14 completed and 15 error.
 */
package org.ixbetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.caldaza.server.StandInServer;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.ixbetra.engine.NativeEngine;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private File dir;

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
        // Clears the recorded native calls so one test's reports do not leak into the next.
        NativeEngine.reset();
        Application app = RuntimeEnvironment.getApplication();
        // the app's part: FileDownloader.setup; the OS's part: binding its service, free space on the disk
        FileDownloader.setup(app);
        Intent si = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // Robolectric does not start a service on bind by itself, so the binder from a service
        // built here is registered for the component FileDownloader binds to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, si).create().get().onBind(si));
        dir = new File(app.getFilesDir(), "dl");
        // Gives the folder 1000 blocks, all free and available; without registered stats the space
        // check could find the folder full.
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        Downloader.Init(app);
    }

    private List<String> startAndWait(String json, String last) throws Exception {
        // The five numbers are the ids echoed as the first argument of the connected, progress,
        // retry, completed and error callbacks, in that order.
        Downloader.start(11, 12, 13, 14, 15, json);
        // Up to 300 rounds of 50 ms, about 15 seconds, each advancing the main looper's clock by
        // the same 50 ms so posted and delayed callbacks run.
        for (int i = 0; i < 300 && NativeEngine.getCalls().stream().noneMatch(c -> c.startsWith(last)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return NativeEngine.getCalls();
    }

    @Test
    public void downloadLandsInFolderWithCallbacksAndFailureRetries() throws Exception {
        String url = "http://caldaza.example/bytes?size=300000&ms=1500";
        List<String> calls = startAndWait(new JSONObject().put("url", url).put("fileName", "a.bin")
                .put("folderPath", dir.getPath()).put("autoRetryTimes", 0).toString(), "nativeCompletedCallback");
        File out = new File(dir, "a.bin");
        assertEquals(300000, out.length());
        // Connected is always reported first, before any progress.
        assertEquals("nativeConnectedCallback(11)", calls.get(0));
        // the last report: speed is measured once a second, so the reports of the first second still read 0 KB/s
        String progress = calls.stream().filter(c -> c.startsWith("nativeProgressCallback(12, ")).reduce((a, b) -> b).get();
        // Cuts the progress report's JSON from between the prefix and the closing parenthesis.
        JSONObject p = new JSONObject(progress.substring("nativeProgressCallback(12, ".length(), progress.length() - 1));
        assertEquals(300000, p.getInt("fileSize"));
        assertTrue(p.getInt("downloadedSize") > 0 && p.getInt("downloadSpeed") > 0 && p.getInt("remainingTime") >= 0);
        assertEquals("nativeCompletedCallback(14, " + new JSONObject().put("url", url).put("filePath", out.getPath()) + ")",
                calls.get(calls.size() - 1));

        // FileDownloader keeps its service connection for the whole JVM, so the failing case shares this test
        NativeEngine.reset();
        calls = startAndWait(new JSONObject().put("url", "http://caldaza.example/bytes?status=404")
                .put("fileName", "b.bin").put("folderPath", dir.getPath() + "/").put("autoRetryTimes", 1).toString(), "nativeErrorCallback");
        // A 404 produces exactly two reports: one retry, numbered 1, then the error, with no
        // connected or progress calls.
        assertEquals(List.of("nativeRetryedCallback(13, 1)", "nativeErrorCallback(15)"), calls);
    }
}
