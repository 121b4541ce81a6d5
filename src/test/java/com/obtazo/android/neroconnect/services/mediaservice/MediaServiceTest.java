/*
 * Tests MediaService through Rpc, with FakeMediaProvider registered under the "media" authority.
 * setUp writes the four-byte file song.mp3 and inserts it as audio row 1, titled First Song. The
 * tests rely on that id when they create a playlist, add the song to it, rename the playlist,
 * download the song's bytes and scan a list of file paths.
 */
package com.obtazo.android.neroconnect.services.mediaservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class MediaServiceTest {
    public static class TestBg extends AbstractBackgroundService {}

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TestBg bg;
    private Rpc rpc;
    private File song;
    private final byte[] bytes = {9, 8, 7, 6};

    @Before
    public void setUp() throws Exception {
        // Registering the fake under "media" makes MediaStore audio URIs resolve to its in-memory
        // tables.
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        bg = Robolectric.buildService(TestBg.class).create().get();
        rpc = new Rpc(bg, new MediaService(bg));
        song = tmp.newFile("song.mp3");
        Files.write(song.toPath(), bytes);
        ContentValues v = new ContentValues();
        v.put("_data", song.getPath());
        v.put("title", "First Song");
        v.put("mime_type", "audio/mpeg");
        // This is the first insert into an empty table, so the row gets _id 1, the audioId that
        // the tests pass.
        bg.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static byte[] xml(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void playlistsAndTheirTracks() throws Exception {
        // The XML body names one playlist. It is the first row in the table, so it becomes
        // playlist 1.
        Rpc.Reply added = rpc.post("/MediaService/addPlaylists",
                xml("<Playlists xmlns=\"urn:android.obtazo.com:xsd\"><item><name>Road</name></item></Playlists>"), "text/xml");
        assertEquals(added.text(), 200, added.status);
        assertTrue(rpc.get("/MediaService/getPlaylists").text().contains("Road"));

        // Posted with no body or content type, because every argument travels in the query string.
        assertEquals(200, rpc.post("/MediaService/addAudioToPlaylist?audioId=1&playOrder=3&playlistId=1", null, null).status);
        String audios = rpc.get("/MediaService/getAudios?playlistId=1").text();
        assertTrue(audios, audios.contains("First Song") && audios.contains(song.getPath()));

        assertEquals(200, rpc.get("/MediaService/updatePlaylist?playlistId=1&playlistName=Home").status);
        assertTrue(rpc.get("/MediaService/getPlaylists").text().contains("Home"));
    }

    @Test
    public void downloadsAnAudioFile() throws Exception {
        Rpc.Reply reply = rpc.get("/MediaService/getAudioFile?audioId=1");
        assertEquals(200, reply.status);
        assertArrayEquals(bytes, reply.body);
        assertEquals("audio/mpeg", reply.contentType);
    }

    @Test
    public void scansMediaFiles() throws Exception {
        File other = tmp.newFile("other.mp3");
        // One existing file and one path that does not exist. The fake's scan_file answers only
        // for the existing file.
        String body = "<mediafilenames xmlns=\"urn:android.obtazo.com:xsd\"><mediafilename><filename>" + other.getCanonicalPath()
                + "</filename></mediafilename><mediafilename><filename>/no/such.mp3</filename></mediafilename></mediafilenames>";
        String infos = rpc.post("/MediaService/scanMediaFiles", xml(body), "text/xml").text();
        // The existing file becomes audio row 2, after the setUp song, typed audio/mpeg. The reply
        // is expected to show -1 for the missing path.
        assertTrue(infos, infos.contains("audio/mpeg") && infos.contains("2") && infos.contains("-1"));
    }
}
