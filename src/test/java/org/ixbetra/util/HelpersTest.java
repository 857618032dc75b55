/*
 * Checks the static helpers Device, Image, Time, PackageUtil and Table under Robolectric, one test
 * per helper, using real bitmaps and shadowed system services. Each test builds its own input,
 * whether pixels drawn into a file, a hashtable, granted permissions or fake signatures, and then
 * checks exact outputs along with the fallbacks for missing or bad input. Nothing is shared
 * between tests except the Robolectric application.
 */
package org.ixbetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.Base64;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import org.cocos2dx.plugin.Table;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode is needed so setPixel, compress and decode act on real pixels rather than
 * blank stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceInfo() {
        assertNotEquals("unknown", Device.getCPUName());
        assertTrue(Device.getCPUCores() >= 1 && Device.getCPUCores() <= 10);
        assertTrue(Device.getMemoryTotal() > 1024);
        // Robolectric's default display is mdpi, which gives density 1.0 and 160 dpi.
        assertEquals(1.0, Device.getDensity(app), 0);
        assertEquals(160, Device.getDensityDPI(app));
        // The test's own pid belongs to the JVM running it, so that process name contains "java";
        // a pid that does not exist gives an empty string.
        assertTrue(Device.getProcessName((int) ProcessHandle.current().pid()).contains("java"));
        assertEquals("", Device.getProcessName(-1));
        // no phone permission, no operator: the fallbacks
        assertEquals("0", Device.getDeviceID(app));
        assertEquals("unknown", Device.getNetworkOperator(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("358240051111110");
        shadowOf(tm).setNetworkOperator("45204");
        // Once the permission is granted, the values set on the shadow TelephonyManager come back
        // unchanged.
        assertEquals("358240051111110", Device.getDeviceID(app));
        assertEquals("45204", Device.getNetworkOperator(app));
    }

    @Test
    public void imageScaleThumbAndEncode() throws Exception {
        // three bands: red | green | blue
        Bitmap src = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            // Columns 0 to 49 are red, 50 to 249 green and 250 to 299 blue.
            for (int y = 0; y < 200; y++) src.setPixel(x, y, x < 50 ? Color.RED : x < 250 ? Color.GREEN : Color.BLUE);
        }
        File f = new File(app.getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap scaled = Image.getScaleBitmap(f.getPath(), 100, 100);
        assertEquals(100, scaled.getWidth());
        // The 300x200 image is fitted into 100x100 with its aspect kept: the width becomes 100 and
        // the height 200 * 100 / 300 = 66.7, which rounds to 67.
        assertEquals(67, scaled.getHeight());
        // A box larger than the image does not enlarge it: the width stays 300.
        assertEquals(300, Image.getScaleBitmap(f.getPath(), 400, 400).getWidth());
        // A path with no file gives null rather than throwing.
        assertNull(Image.getScaleBitmap(new File(app.getFilesDir(), "none.png").getPath(), 10, 10));

        // the centred square (x 50..250) is all green
        Bitmap thumb = Image.getThumbBitmap(src, 40, 20);
        assertEquals(40, thumb.getWidth());
        assertEquals(20, thumb.getHeight());
        // A 40x20 thumb with green in opposite corners shows the crop stays inside the green
        // middle and never reaches the red or blue edges.
        assertEquals(Color.GREEN, thumb.getPixel(0, 0));
        assertEquals(Color.GREEN, thumb.getPixel(39, 19));

        byte[] jpeg = Image.bitmapToBytes(src, 90);
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, so bitmapToBytes
        // encodes JPEG whatever the source was.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        byte[] fromB64 = Base64.decode(Image.bitmapToBase64(src, 90), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(fromB64, 0, fromB64.length);
        assertEquals(300, back.getWidth());
        assertEquals(200, back.getHeight());
        // A null bitmap gives null Base64 instead of throwing.
        assertNull(Image.bitmapToBase64(null, 90));
    }

    @Test
    public void timeParseAndFormat() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(Time.getDate("2026-12-16 08:30:15"));
        assertEquals(2026, c.get(java.util.Calendar.YEAR));
        assertEquals(java.util.Calendar.DECEMBER, c.get(java.util.Calendar.MONTH));
        assertEquals(30, c.get(java.util.Calendar.MINUTE));
        assertEquals(15, c.get(java.util.Calendar.SECOND));
        // Only the pattern with dashes, a space and colons parses; a slash-separated date gives
        // null.
        assertNull(Time.getDate("16/12/2026"));
        // getTime takes twelve digits of year, month, day, hour and minute and returns the same
        // epoch milliseconds as getDate with zero seconds.
        assertEquals(Time.getDate("2026-12-16 08:30:00").getTime(), Time.getTime("202612160830"));
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), Time.getNowYMD());
        // Hour and minute are zero-padded to two digits.
        assertEquals(2, Time.getNowHour().length());
        assertEquals(2, Time.getNowMinute().length());
    }

    @Test(expected = NullPointerException.class)
    public void timeOfBadTextThrows() {
        // Text that does not parse makes getTime throw NullPointerException rather than return a
        // sentinel.
        Time.getTime("today");
    }

    @Test
    public void tableRoundTrip() throws Exception {
        Table one = new Table();
        one.put("ab", "xyz");
        // Each field is written as the digit count of its length, then the length, then the text:
        // "1" "1" "1" is the entry count 1, "1" "2" "ab" is the key, and "1" "3" "xyz" is the
        // value.
        assertEquals("1112ab13xyz", one.serialize());

        Hashtable<String, String> h = new Hashtable<>();
        h.put("name", "Ngọc Anh");
        // An 11-character value needs a two-digit length, so its field starts with "2" "11".
        h.put("gold", "12345678901");
        h.put("empty", "");
        Table t = new Table(h);
        // Round trip through serialize and deserialize keeps every entry, including the empty
        // value and non-ASCII text.
        Table back = Table.deserialize(t.serialize());
        assertEquals(t.entrySet(), back.entrySet());
        assertEquals("Ngọc Anh", back.get("name"));

        // An empty table serializes to an empty string, but an empty string deserializes to null,
        // not to an empty table.
        assertEquals("", new Table().serialize());
        assertNull(Table.deserialize(""));
        // a count larger than the entries present gives the entries there are
        assertEquals(1, Table.deserialize("1212ab13xyz").size());
    }

    @Test
    public void signIsMd5OfFirstCertificate() {
        String pkg = app.getPackageName();
        // Two signatures are installed; the expected value depends only on the first.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {
                new Signature("abc".getBytes(StandardCharsets.US_ASCII)), new Signature("def".getBytes(StandardCharsets.US_ASCII)) };
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PackageUtil.getSign(app, pkg));
        // A package that is not installed, or an empty name, gives an empty string rather than
        // throwing.
        assertEquals("", PackageUtil.getSign(app, "com.example.absent"));
        assertEquals("", PackageUtil.getSign(app, ""));
    }
}
