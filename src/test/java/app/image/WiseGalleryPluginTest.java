/*
 * Checks the gallery plugin's album, image, crop, rotation, dispose and permission methods over
 * its channel. Before each test, three JPEG files are inserted: two in a "Camera" folder, one of
 * them tagged as rotated 90 degrees, and one in "Screens". Each has a red top-left quarter, so
 * pixel checks show whether an image was scaled, turned or cropped as expected. The image helper
 * also checks that the reported size matches the decoded bytes.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import example.HostTestBase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WiseGalleryPluginTest extends HostTestBase {
    private static final String CHANNEL = "wise_gallery_plugin";
    private File turned;
    private String plainUri;
    private String turnedUri;

    @Before
    public void putImages() throws Exception {
        // Each file's modification time is later than the last one, so among the Camera files the
        // turned one is the newest. The turned file is stored 80x60, and its tag makes it 60x80
        // when upright.
        plainUri = insert(jpeg("Camera/plain.jpg", 80, 60, ExifInterface.ORIENTATION_NORMAL, 1000000)).toString();
        turned = jpeg("Camera/turned.jpg", 80, 60, ExifInterface.ORIENTATION_ROTATE_90, 2000000);
        turnedUri = insert(turned).toString();
        insert(jpeg("Screens/shot.jpg", 40, 30, ExifInterface.ORIENTATION_NORMAL, 3000000));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String method, Object arguments) {
        return (List<Map<String, Object>>) call(CHANNEL, method, arguments).value;
    }

    @SuppressWarnings("unchecked")
    private Bitmap image(String method, Object arguments) {
        // Decodes imageBytes and checks that the reply's width and height match the decoded
        // bitmap, so each image test also covers the reported size.
        Map<String, Object> info = (Map<String, Object>) call(CHANNEL, method, arguments).value;
        Bitmap bitmap = decode(info.get("imageBytes"));
        assertEquals(info.get("width") + "x" + info.get("height"), bitmap.getWidth() + "x" + bitmap.getHeight());
        return bitmap;
    }

    private String cameraBucket() {
        // Depends on getAlbums listing Camera first, as albumsAreOnePerBucketWithTheirCounts
        // asserts.
        return list("getAlbums", null).get(0).get("id").toString();
    }

    @Test
    public void permissionIsTrueAtOnceWhenGranted() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, call(CHANNEL, "getAlbumPermission", null).value);
    }

    @Test
    public void permissionIsAnsweredByTheRequestResult() {
        // Each round rebuilds the host so that a fresh request is pending. The first permission is
        // always granted, so the reply follows the second answer, with request code 5678.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            startHost();
            AtomicReference<Reply> reply = send(CHANNEL, "getAlbumPermission", null);
            await(() -> false, 50);
            assertNull(reply.get());
            assertEquals(5678, shadowOf(host).getLastRequestedPermission().requestCode);
            host.onRequestPermissionsResult(5678, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED, answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, reply.get().value);
        }
    }

    @Test
    public void albumsAreOnePerBucketWithTheirCounts() {
        List<Map<String, Object>> albums = list("getAlbums", null);
        assertEquals(2, albums.size());
        // Expects one entry per folder, in the order Camera then Screens, each with its image
        // count.
        assertEquals("Camera 2", albums.get(0).get("name") + " " + albums.get(0).get("count"));
        assertEquals("Screens 1", albums.get(1).get("name") + " " + albums.get(1).get("count"));
    }

    @Test
    public void albumImagesAreNewestFirstTurnedAndLimited() {
        // Expects newest first, the turned image reported upright as 60x80, and limit 1 cutting
        // the list to a single item.
        List<Map<String, Object>> images = list("getAlbumImages", args("bucketId", cameraBucket()));
        assertEquals(turnedUri, images.get(0).get("uriString"));
        assertEquals("60x80", images.get(0).get("width") + "x" + images.get(0).get("height"));
        assertEquals(plainUri, images.get(1).get("uriString"));
        assertEquals("80x60", images.get(1).get("width") + "x" + images.get(1).get("height"));
        assertEquals(1, list("getAlbumImages", args("bucketId", cameraBucket(), "limit", 1)).size());
    }

    @Test
    public void imageCountIsTheBucketsCount() {
        assertEquals(2, call(CHANNEL, "getAlbumImageCount", args("bucketId", cameraBucket())).value);
    }

    @Test
    public void thumbnailThroughTheThumbnailAndTheMemoryPath() {
        // Both enableMemory paths must give the same result: 40x30 from the 80x60 source, with the
        // red quarter at (5,5) and blue at (35,25).
        for (boolean enableMemory : new boolean[]{false, true}) {
            Bitmap thumbnail = image("getImageThumbnail",
                    args("uriString", plainUri, "width", 40, "height", 30, "enableMemory", enableMemory));
            assertEquals(40, thumbnail.getWidth());
            assertTrue(red(thumbnail, 5, 5));
            assertFalse(red(thumbnail, 35, 25));
        }
    }

    @Test
    public void originalIsSampledDownAndTurnedUpright() {
        // Turning the 80x60 image by 90 degrees moves the red quarter to the top right of a 60x80
        // image. targetSize 30 gives 30x40, so (25,5) is red and (5,5) is not.
        Bitmap original = image("getImageOriginal", args("uriString", turnedUri, "targetSize", 30));
        assertEquals("30x40", original.getWidth() + "x" + original.getHeight());
        assertTrue(red(original, 25, 5));
        assertFalse(red(original, 5, 5));
    }

    @Test
    public void cropFromTheCornerAndFromTheCentreOfTheRotatedImage() {
        // The 40x30 source has a red 20x15 top-left quarter, so a 20x15 crop from the origin is
        // red at its middle.
        byte[] bytes = jpegBytes(40, 30);
        Bitmap corner = image("crop", args("targetBytes", bytes, "cropWidth", 20, "cropHeight", 15));
        assertEquals(20, corner.getWidth());
        assertTrue(red(corner, 10, 7));
        // With rotation 90 and alignCenter, the offset (0, -20) is expected to land on the red
        // part and (-15, 0) off it. The same map is reused by changing only the offsets.
        Map<String, Object> centre = args("targetBytes", bytes, "rotation", 90, "alignCenter", true,
                "cropDx", 0, "cropDy", -20, "cropWidth", 15, "cropHeight", 20);
        assertTrue(red(image("crop", centre), 7, 10));
        centre.put("cropDx", -15);
        centre.put("cropDy", 0);
        assertFalse(red(image("crop", centre), 7, 10));
    }

    @Test
    public void alignRotationTurnsTheFileUpright() {
        // The turned file becomes 60x80 with its red quarter at the top right, which (50,10)
        // checks.
        Bitmap upright = image("alignRotation", args("imagePath", turned.getPath(), "targetSize", 80));
        assertEquals("60x80", upright.getWidth() + "x" + upright.getHeight());
        assertTrue(red(upright, 50, 10));
    }

    @Test
    public void disposeDropsPendingWork() {
        // send does not pump the looper, so both loads are still pending when the dispose call
        // runs.
        AtomicReference<Reply> original = send(CHANNEL, "getImageOriginal", args("uriString", plainUri));
        AtomicReference<Reply> other = send(CHANNEL, "getImageOriginal", args("uriString", turnedUri));
        assertEquals(true, call(CHANNEL, "disposeRxIt", args("uriString", plainUri)).value);
        // The other load must still arrive. The extra 200 ms gives the disposed one time to show
        // up if it had not been dropped.
        await(() -> other.get() != null, 10000);
        await(() -> false, 200);
        assertNull(original.get());
        // disposeRxAll is expected to drop a pending getAlbums too, leaving its reply unset.
        AtomicReference<Reply> albums = send(CHANNEL, "getAlbums", null);
        assertEquals(true, call(CHANNEL, "disposeRxAll", null).value);
        await(() -> false, 300);
        assertNull(albums.get());
    }

    @Test
    public void missingArgumentsGiveErrorsAndUnknownMethodsNotImplemented() {
        // Each case pairs an error code with its message. A crop that has arguments but no
        // targetBytes fails on loading instead of on missing arguments.
        assertEquals("ERR_IMAGE Missing Bucket ID", error("getAlbumImages", args()));
        assertEquals("ERR_IMAGE_COUNT Missing Bucket ID", error("getAlbumImageCount", null));
        assertEquals("ERR_THUMB Missing Uri String", error("getImageThumbnail", args()));
        assertEquals("ERR_ORIGIN Missing Uri String", error("getImageOriginal", args()));
        assertEquals("ERR_CROP Missing Crop Arguments", error("crop", null));
        assertEquals("ERR_CROP Cannot Load Target Image", error("crop", args("cropWidth", 5)));
        assertEquals("ERR_ALIGN_ROTATION Missing Image Path", error("alignRotation", args()));
        assertTrue(call(CHANNEL, "rename", null).notImplemented);
    }

    private String error(String method, Object arguments) {
        Reply reply = call(CHANNEL, method, arguments);
        return reply.error + " " + reply.message;
    }
}
