/*
 * Checks the legacy gallery plugin over its channel. The albums, images, crop, compress, size,
 * status bar and picker methods are all covered, and permission is tested through Dexter's
 * activity. Three JPEGs are inserted first: two in Camera, one tagged as rotated, and one in a
 * folder whose name has an apostrophe. Thumbnails, originals and shots are expected as binary
 * messages on sub-channels named after the method and file path. The picker tests start
 * PickerActivity themselves from the intent the plugin started, tap its list, then feed its result
 * back to the host.
 */
package image.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;

import com.karumi.dexter.DexterActivity;
import com.sangcomz.fishbun.PickerActivity;

import example.HostTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class GalleryPluginTest extends HostTestBase {
    private static final String CHANNEL = "wise_legacy_gallery_plugin";
    private File plain;
    private File turned;
    private File quoted;

    @Before
    public void putImages() throws Exception {
        // Modification times rise, so turned is newer than plain and comes first in Camera's asset
        // list.
        plain = jpeg("Camera/plain.jpg", 80, 60, ExifInterface.ORIENTATION_NORMAL, 1000000);
        turned = jpeg("Camera/turned.jpg", 80, 60, ExifInterface.ORIENTATION_ROTATE_90, 2000000);
        quoted = jpeg("it's/shot.jpg", 40, 30, ExifInterface.ORIENTATION_NORMAL, 3000000);
        insert(plain);
        insert(turned);
        insert(quoted);
    }

    /**
     * Set by openPicker and read by pickerResult; each openPicker call replaces them.
     */
    private Intent pickerIntent;
    private AtomicReference<Reply> pickerReply;

    /** The binary message that the call makes the plugin send on the channel. */
    private Bitmap message(String channel, String method, Map<String, Object> arguments) {
        AtomicReference<ByteBuffer> message = new AtomicReference<>();
        // The handler must be set before the call, because otherwise the message would go to the
        // host's unhandled-message listener.
        host.setMessageHandler(channel, (buffer, reply) -> message.set(buffer));
        // The call itself only answers true; the image follows later as a binary message, waited
        // for up to 10 s.
        assertEquals(true, call(CHANNEL, method, arguments).value);
        await(() -> message.get() != null, 10000);
        return decode(message.get());
    }

    @Test
    public void permissionIsTrueWhenGranted() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, call(CHANNEL, "getAlbumPermission", null).value);
    }

    @Test
    public void permissionDeniedInDextersActivityIsFalseWithOrWithoutARationale() {
        for (boolean rationale : new boolean[]{false, true}) {
            // For both rationale settings, the request runs in a DexterActivity built from the
            // intent the host started. Answering granted then denied for the two permissions must
            // give false.
            shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE, rationale);
            AtomicReference<Reply> reply = send(CHANNEL, "getAlbumPermission", null);
            DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            await(() -> reply.get() != null, 10000);
            assertEquals(false, reply.get().value);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void albumsByNameAndTheirPathsNewestFirst() {
        Map<Object, Object> counts = new HashMap<>();
        for (Map<String, Object> album : (List<Map<String, Object>>) call(CHANNEL, "getAlbums", null).value) {
            // Album names map to asset counts, and the TreeMap sorts them so the string comparison
            // is stable.
            counts.put(album.get("name"), album.get("assetCount"));
        }
        assertEquals("{Camera=2, it's=1}", new TreeMap<>(counts).toString());
        // Asset ids are file paths listed newest first, and the album whose name has an apostrophe
        // still works.
        assertEquals(Arrays.asList(turned.getPath(), plain.getPath()),
                call(CHANNEL, "getAlbumAssetsId", args("albumName", "Camera")).value);
        assertEquals(Collections.singletonList(quoted.getPath()),
                call(CHANNEL, "getAlbumAssetsId", args("albumName", "it's")).value);
    }

    @Test
    public void thumbnailIsSentWithItsShorterSideAtWidth() {
        // A 30x30 request on an 80x60 source is expected to give 40x30: the shorter side 60 goes
        // down to 30 and the ratio is kept.
        Bitmap thumbnail = message(CHANNEL + "/image/fetch/thumbnails/Camera/" + plain.getPath(), "getAlbumThumbnail",
                args("albumId", "Camera", "assetId", plain.getPath(), "width", 30, "height", 30, "quality", 90));
        assertEquals("40x30", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        assertTrue(red(thumbnail, 5, 5));
        assertFalse(red(thumbnail, 35, 25));
    }

    @Test
    public void originalIsSentUpright() {
        Bitmap original = message(CHANNEL + "/image/fetch/original/Camera/" + turned.getPath(), "getAlbumOriginal",
                args("albumId", "Camera", "assetId", turned.getPath(), "targetSize", 30, "quality", 90));
        // The turned 80x60 file comes back upright at 30x40, with the red quarter at the top
        // right.
        assertEquals("30x40", original.getWidth() + "x" + original.getHeight());
        assertTrue(red(original, 25, 5));
        assertFalse(red(original, 5, 5));
    }

    @Test
    public void takenShotIsSentUpright() {
        Bitmap shot = message(CHANNEL + "/photo/" + turned.getPath(), "getTakeShotImage",
                args("path", turned.getPath(), "targetSize", 60, "quality", 90));
        // targetSize 60 gives 60x80 upright, with red at the top right, as (50,10) checks.
        assertEquals("60x80", shot.getWidth() + "x" + shot.getHeight());
        assertTrue(red(shot, 50, 10));
    }

    @Test
    public void cropImageIsRotatedThenCropped() {
        // The 40x30 bytes turned by 90 degrees give 30x40, with red over x 15..30 and y 0..20. The
        // 15x20 crop at left 15 takes exactly that part, so its middle (7,10) is red.
        Bitmap cropped = decode(call(CHANNEL, "getCropImage", args("bytes", jpegBytes(40, 30), "rawWidth", 30.0,
                "rawHeight", 40.0, "left", 15.0, "top", 0.0, "width", 15.0, "height", 20.0, "angle", 90)).value);
        assertEquals("15x20", cropped.getWidth() + "x" + cropped.getHeight());
        assertTrue(red(cropped, 7, 10));
    }

    @Test
    public void compressImageBringsTheShorterSideDown() {
        Bitmap small = decode(call(CHANNEL, "compressImageWithBytes",
                args("bytes", jpegBytes(80, 60), "minWidth", 20, "minHeight", 20, "quality", 90)).value);
        // 80x60 with a minimum of 20 gives 26x20: the shorter side 60 goes to 20, and 80 * 20 / 60
        // = 26.67, cut to 26.
        assertEquals("26x20", small.getWidth() + "x" + small.getHeight());
        assertTrue(red(small, 5, 5));
    }

    @Test
    public void imageSizeIsWidthAndHeight() {
        // The reply is an int array of width and height.
        assertArrayEquals(new int[]{80, 60}, (int[]) call(CHANNEL, "getImageSize", args("bytes", jpegBytes(80, 60))).value);
    }

    @Test
    public void shutterSoundIsTrue() {
        assertEquals(true, call(CHANNEL, "playCameraShutterSound", null).value);
    }

    @Test
    public void statusBarCallsChangeTheWindowFlagsAndAnswerTrue() {
        assertEquals(true, call(CHANNEL, "setStatusBarHidden", args("hidden", true)).value);
        // Hiding sets FLAG_FULLSCREEN; white icons clear the light-status-bar bit, and dark icons
        // set it. The translucent flag is expected after the change calls, and showing the bar
        // clears the fullscreen flag again.
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(true, call(CHANNEL, "setStatusBarChange", args("useWhiteIcon", false)).value);
        assertTrue((host.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(true, call(CHANNEL, "setStatusBarChange", args("useWhiteIcon", true)).value);
        assertEquals(0, host.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertEquals(true, call(CHANNEL, "setStatusBarHidden", args("hidden", false)).value);
        assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Opens the picker through the plugin, as the host would start it. */
    private PickerActivity openPicker(int maxCount, boolean autoClose) {
        // The plugin is expected to start the picker for result with request code 1001. The test
        // builds PickerActivity from that intent itself, because the shadow only records the
        // start.
        pickerReply = send(CHANNEL, "showAndroidAlbum", args("maxCount", maxCount, "isReachLimitAutoClose", autoClose));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        pickerIntent = started.intent;
        return Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
    }

    /** The picker's Done button (child 0) and list (child 1). */
    private static View pickerView(Activity picker, int child) {
        // Reaches into the picker's layout below the content view; it depends on Done being child
        // 0 and the list child 1 of the first child.
        return ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(child);
    }

    private static void tap(Activity picker, int... items) {
        for (int item : items) {
            // Clicks by list position; positions follow the picker's newest-first order.
            shadowOf((ListView) pickerView(picker, 1)).performItemClick(item);
        }
    }

    /** Hands the finished picker's result to the host and returns the plugin's reply. */
    private Object pickerResult(PickerActivity picker) {
        assertTrue(picker.isFinishing());
        // The picker's result code and intent go to the host's onActivityResult. The reply is read
        // without pumping the looper, so it must already be set during receiveResult.
        shadowOf(host).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return pickerReply.get().value;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickerAnswersTheChosenFilesAndHoldsTheSlotWhileOpen() {
        PickerActivity picker = openPicker(3, false);
        // While the picker is open, other calls are refused with the "already_active" error.
        assertEquals("already_active", call(CHANNEL, "getAlbums", null).error);
        // Positions 0 and 2 are the newest and the oldest image, so the chosen list holds quoted
        // first and then plain, and plain's size is given as 0x0.
        tap(picker, 0, 2);
        pickerView(picker, 0).performClick();
        List<Map<String, Object>> chosen = (List<Map<String, Object>>) pickerResult(picker);
        assertEquals(2, chosen.size());
        assertEquals(quoted.getPath(), chosen.get(0).get("identifier"));
        assertEquals(plain.getPath(), chosen.get(1).get("identifier"));
        assertEquals("0x0", chosen.get(1).get("width") + "x" + chosen.get(1).get("height"));
    }

    @Test
    public void pickerKeepsToItsLimitClosesAtItAndCancelAnswersEmpty() {
        PickerActivity picker = openPicker(1, false);
        // With a limit of 1, the second tap is ignored and Done answers a single file.
        tap(picker, 0, 1);
        pickerView(picker, 0).performClick();
        assertEquals(1, ((List<?>) pickerResult(picker)).size());
        // With auto-close at 2, the first tap leaves the picker open and the second finishes it
        // with both files.
        picker = openPicker(2, true);
        tap(picker, 0);
        assertFalse(picker.isFinishing());
        tap(picker, 1);
        assertEquals(2, ((List<?>) pickerResult(picker)).size());
        picker = openPicker(2, false);
        // Backing out answers an empty list. The last call shows that no "already_active" error
        // remains once the picker has closed.
        picker.onBackPressed();
        assertEquals(Collections.emptyList(), pickerResult(picker));
        assertNull(call(CHANNEL, "getImageSize", args("bytes", jpegBytes(8, 6))).error);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method is expected to answer notImplemented.
        assertTrue(call(CHANNEL, "rename", null).notImplemented);
    }
}
