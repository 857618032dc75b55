package com.caldaza.example;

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
import org.cocos2dx.plugin.Table;
import org.ixbetra.engine.NativeEngine;
import org.ixbetra.util.Device;
import org.ixbetra.util.Downloader;
import org.ixbetra.util.HttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** A short session under Robolectric: this class plays the host (the engine's calls), the library answers. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void session() throws Exception {
        StandInServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("== device: cpu=" + Device.getCPUName() + " cores=" + Device.getCPUCores()
                    + " memory=" + Device.getMemoryTotal() + " dpi=" + Device.getDensityDPI(app)
                    + " deviceId=" + Device.getDeviceID(app) + " operator=" + Device.getNetworkOperator(app));

            Table table = new Table();
            table.put("player", "Minh");
            table.put("level", "12");
            String wire = table.serialize();
            System.out.println("== table: " + wire + " -> " + Table.deserialize(wire));

            HttpClient.Init(app);
            HttpClient.get(1, "caldaza.example/echo?player=Minh");
            HttpClient.post(2, "http://caldaza.example/echo", "{\"score\":9000}");
            HttpClient.get(3, "http://caldaza.example:9/nobody-here");

            // the app's part: FileDownloader.setup; the OS's part: binding its service, free space on the disk
            FileDownloader.setup(app);
            Intent si = new Intent(app, FileDownloadService.SeparateProcessService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                    Robolectric.buildService(FileDownloadService.SeparateProcessService.class, si).create().get().onBind(si));
            File folder = new File(app.getFilesDir(), "patch");
            ShadowStatFs.registerStats(folder, 1000, 1000, 1000);
            Downloader.Init(app);
            Downloader.start(10, 11, 12, 13, 14, new JSONObject().put("url", "http://caldaza.example/bytes?size=200000&ms=1500")
                    .put("fileName", "res.zip").put("folderPath", folder.getPath()).put("autoRetryTimes", 1).toString());

            for (int i = 0; i < 300 && NativeEngine.getCalls().stream().noneMatch(c -> c.startsWith("nativeCompletedCallback")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            System.out.println("== what native code received:");
            int progress = 0;
            String last = null;
            for (String call : NativeEngine.getCalls()) {
                // the progress callbacks are many: their count and the last one
                if (call.startsWith("nativeProgressCallback")) {
                    progress++;
                    last = call;
                } else {
                    System.out.println("   " + call.replace("\n", "\\n"));
                }
            }
            System.out.println("   " + progress + " progress callbacks, the last: " + last);
            System.out.println("== downloaded " + new File(folder, "res.zip").length() + " bytes to " + folder);
        } finally {
            StandInServer.stop();
        }
    }
}
