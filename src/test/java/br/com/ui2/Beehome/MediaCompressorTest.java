/*
 * Robolectric tests that call MediaCompressor through the bridge and read back the files it
 * writes. Each answer names a file URI under the cache dir; output() extracts that file, and the
 * tests then check it: a JPEG's header for the image, MP4 box names for the video. Video input is
 * a clip copied from the test resources, with its height registered in the shadowed
 * MediaMetadataRetriever. One test pins down overlapping exports on the main looper.
 */
package br.com.ui2.Beehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes Bitmap compress and decode real, so the PNG input and the JPEG output
 * are true encoded files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCompressorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new activity is started for each test in setUp.
     */
    private MainActivity app;

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        app = Host.start(new Intent(context, MainActivity.class));
    }

    private String call(String id, String method, String options) {
        Host.call(app, id, "MediaCompressor", method, options);
        return Host.await(app, id);
    }

    /** The file in the cache dir that a successful answer names under key. */
    private File output(String answer, String key) {
        // JSON escapes "/" as "\/", so for example "file:\/\/\/…\/cache\/x.jpg" is unescaped
        // before Uri parsing. The parent check then requires the output to sit directly in the
        // cache dir.
        Matcher matcher = Pattern.compile("\"" + key + "\":\"([^\"]+)\"").matcher(answer);
        assertTrue(answer, matcher.find());
        File file = new File(Uri.parse(matcher.group(1).replace("\\/", "/")).getPath());
        assertEquals(context.getCacheDir(), file.getParentFile());
        return file;
    }

    @Test
    public void compressImageWritesAJpegOfTheSameSize() throws Exception {
        File png = new File(context.getFilesDir(), "photo.png");
        // An 8x6 solid-color bitmap saved as PNG; the output is expected to keep 8x6 while
        // becoming JPEG.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        File jpeg = output(call("1", "compressImage",
                "{\"imageURL\":\"" + Uri.fromFile(png) + "\",\"quality\":50}"), "compressedImageURL");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reading only the bounds fills outMimeType, outWidth and outHeight without decoding
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(8, options.outWidth);
        assertEquals(6, options.outHeight);
    }

    @Test
    public void compressImageRejectsAMissingUrlAndANonImage() throws Exception {
        // A missing imageURL is rejected before any file is read; a text file is rejected at
        // decoding with "Failed to load image".
        assertTrue(call("1", "compressImage", "{}").contains("\"message\":\"imageURL is required\""));

        File text = new File(context.getFilesDir(), "notes.txt");
        Files.writeString(text.toPath(), "not an image");
        String answer = call("2", "compressImage", "{\"imageURL\":\"" + Uri.fromFile(text) + "\"}");
        assertTrue(answer, answer.contains("\"message\":\"Failed to load image\""));
    }

    /** The committed 64x48 clip, copied to the files dir, with its height in the metadata. */
    private Uri clip() throws Exception {
        File input = new File(context.getFilesDir(), "clip.mp4");
        // Files.copy throws if clip.mp4 already exists, so clip() is called at most once per test.
        try (InputStream in = getClass().getResourceAsStream("/video-48p.mp4")) {
            Files.copy(in, input.toPath());
        }
        Uri uri = Uri.fromFile(input);
        // The shadowed retriever only returns metadata registered for a data source, so the height
        // of 48 must be registered for this exact URI.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        return uri;
    }

    @Test
    public void compressVideoWritesAnMp4WithTheVideoTrack() throws Exception {
        Uri uri = clip();

        String answer = call("1", "compressVideo", "{\"videoURL\":\"" + uri + "\",\"preset\":\"low\"}");

        File mp4 = output(answer, "compressedVideoURL");
        assertTrue(mp4.getName().endsWith(".mp4"));
        // ISO-8859-1 maps each byte to one char, so MP4 box names can be searched: "ftyp" marks
        // the MP4 container and "avc1" an H.264 video track.
        String boxes = new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(boxes.contains("ftyp") && boxes.contains("avc1"));
    }

    @Test
    public void aVideoCallMadeAsAnotherExportEndsIsStillAnswered() throws Exception {
        // No preset is given, so both exports run with the plugin's default.
        String options = "{\"videoURL\":\"" + clip() + "\"}";
        Host.call(app, "1", "MediaCompressor", "compressVideo", options);
        // Runs the main looper, one task at a time, until the first export's result is next.
        assertTrue(Host.until(app, 20_000, () -> {
            // Reads MessageQueue's private head message; the loop stops once the next task is a
            // Runnable from androidx.media3.transformer.
            Message next = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
            return next != null && next.getCallback() != null
                    && next.getCallback().getClass().getName().startsWith("androidx.media3.transformer.");
        }));
        // The second export is requested while the first one's result task is still waiting in the
        // queue.
        Host.call(app, "2", "MediaCompressor", "compressVideo", options);
        CountDownLatch posted = new CountDownLatch(1);
        // Bridge.execute queues the countdown behind the second call on Capacitor's plugin thread,
        // so the latch opens only after that call has been handed on.
        app.getBridge().execute(posted::countDown);
        assertTrue(posted.await(5, TimeUnit.SECONDS));

        // Both calls must still answer with a cache-dir output, in request order.
        output(Host.await(app, "1"), "compressedVideoURL");
        output(Host.await(app, "2"), "compressedVideoURL");
    }

    @Test
    public void compressVideoRejectsWhatTheDeviceCannotRead() {
        Uri uri = Uri.fromFile(new File(context.getFilesDir(), "broken.mp4"));
        // broken.mp4 is never written; the registered exception makes the metadata read for this
        // URI throw, which must come back as "Compress error".
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(context, uri), new IllegalArgumentException("not a video"));

        String answer = call("1", "compressVideo", "{\"videoURL\":\"" + uri + "\"}");
        assertTrue(answer, answer.contains("\"message\":\"Compress error\""));
    }
}
