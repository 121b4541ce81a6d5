/*
 * Builds a concrete background service under Robolectric and passes it to DiverseService as its
 * context. A PNG is posted as the wallpaper, and its width is read back from the
 * FakeWallpaperManager shadow. The test then checks that getWallpaper answers with JPEG bytes and
 * that dial starts an ACTION_DIAL intent with a tel: uri. keepAlive only needs to answer with a
 * non-empty body.
 */
package com.obtazo.android.neroconnect.services.diverseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

@RunWith(AppTestRunner.class)
@Config(shadows = FakeWallpaperManager.class)
public class DiverseServiceTest {
    /**
     * An empty subclass lets Robolectric build an instance of the abstract background service.
     */
    public static class TestBg extends AbstractBackgroundService {}

    @Test
    public void setsAndReadsTheWallpaperAndDials() throws Exception {
        TestBg bg = Robolectric.buildService(TestBg.class).create().get();
        Rpc rpc = new Rpc(bg, new DiverseService(bg));

        // The bitmap is 8 by 6, so a stored width of 8 shows the posted image reached the
        // wallpaper manager at its own size.
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(200, rpc.post("/DiverseService/setWallpaper", png.toByteArray(), "image/png").status);
        assertEquals(8, FakeWallpaperManager.wallpaper.getWidth());

        Rpc.Reply jpeg = rpc.get("/DiverseService/getWallpaper");
        assertEquals(200, jpeg.status);
        // The JPEG start-of-image marker is FF D8, so the wallpaper comes back as JPEG even though
        // it was posted as PNG.
        assertEquals((byte) 0xFF, jpeg.body[0]);
        assertEquals((byte) 0xD8, jpeg.body[1]);

        assertEquals(200, rpc.post("/DiverseService/dial?number=5551234", null, null).status);
        // The dial activity is recorded on the application's shadow, since the service's context
        // is the background service.
        Intent dial = shadowOf(bg.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        assertTrue(rpc.get("/DiverseService/keepAlive").text().length() > 0);
    }
}
