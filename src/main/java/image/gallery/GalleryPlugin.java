/*
 * Serves a Flutter method channel that lists MediaStore photo albums and their image files, loads,
 * scales, rotates, crops and compresses images, and adjusts the status bar and shutter sound.
 * Calls pass through onMethodCall, which holds one call at a time in pendingResult. Most branches
 * answer at once and clear it, while the album picker leaves it open until onActivityResult
 * answers with the picked file paths. Thumbnail, original and photo loads reply true at once, run
 * as AsyncTasks on a fixed thread pool, and later push JPEG bytes over the binary messenger on a
 * channel named after the asset or path.
 */
package image.gallery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import androidx.exifinterface.media.ExifInterface;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.sangcomz.fishbun.d_2;
import com.sangcomz.fishbun.e_2;
import com.sangcomz.fishbun.m.a.b.a_2;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GalleryPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {


    /**
     * Used for permission requests, window flag changes and launching the picker; the tasks keep
     * only a weak reference to it.
     */
    private final Activity activity;
    /**
     * Its content resolver runs every MediaStore query in this class.
     */
    private final Context context;
    /**
     * The single call now being served; while non-null, every new call is refused, and it stays
     * set across the picker round trip.
     */
    private MethodChannel.Result pendingResult;
    private ThreadPoolExecutor executor;
    /**
     * Tasks use it to push image bytes on per-asset channels, separate from the method channel.
     */
    private BinaryMessenger messenger;
    /**
     * Receives each thumbnail buffer from ThumbnailTask, once when built and again after it is
     * sent.
     */
    private BufferHolder bufferHolder = new BufferHolder();
    /**
     * Created on the first shutter-sound call and reused after that.
     */
    private MediaActionSound sound;

    private GalleryPlugin(PluginRegistry.Registrar registrar) {
        this.activity = registrar.activity();
        this.context = registrar.context();
        this.messenger = registrar.messenger();
        LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
        // Fixed pool of twice the core count plus one, e.g. 4 cores give 9 threads; core and max
        // sizes are equal and the queue is unbounded, so extra tasks wait instead of being
        // rejected, and the one-second keep-alive does not retire core threads.
        int corePoolSize = 2 * Runtime.getRuntime().availableProcessors() + 1;
        executor = new ThreadPoolExecutor(corePoolSize, corePoolSize,
                1, TimeUnit.SECONDS, linkedBlockingQueue);

    }

    /**
     * Frees the single call slot so the next onMethodCall can begin.
     */
    private void clearPendingResult() {
        pendingResult = null;
    }

    /**
     * Answers a call that arrived while another was pending with the already_active error code.
     */
    private void rejectAlreadyActive(MethodChannel.Result result) {
        if (result != null)
            result.error("already_active", "Image picker is already active", null);
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // The channel name must match the Dart side; the same instance also listens for activity
        // results so the picker can answer the waiting call.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "wise_legacy_gallery_plugin");
        GalleryPlugin instance = new GalleryPlugin(registrar);
        registrar.addActivityResultListener(instance);
        channel.setMethodCallHandler(instance);
    }

    /**
     * Sends the list only if a call is still waiting, then frees the slot, so a result that
     * arrives with no waiting call is dropped without error.
     */
    private void finishWithResults(List<Map<String, Object>> results) {
        if (pendingResult != null) {
            pendingResult.success(results);
        }

        clearPendingResult();
    }

    /**
     * Claims the call slot for result, or returns false and leaves the slot alone when a call is
     * already pending; methodCall is not inspected.
     */
    private boolean tryBeginCall(MethodCall methodCall, MethodChannel.Result result) {

        if (pendingResult != null) {
            return false;
        }
        pendingResult = result;
        return true;
    }

    /**
     * Decodes the image file at path identifier and scales it by the smaller of the width and
     * height ratios, so one side lands on its bound and the other may exceed it, e.g. 4000x3000
     * into 1000x1000 gives ratio 3 and a 1333x1000 bitmap. Returns null if the decode fails; on an
     * exception it prints the trace and returns whatever bitmap was made so far.
     */
    public Bitmap decodeScaledBitmap(String identifier, final int maxWidth, final int maxHeight, Bitmap.Config preferredConfiguration){

        Bitmap bm = null;
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the header for width and height, without allocating
            // pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(identifier, opts);
            final int width = opts.outWidth;
            final int height = opts.outHeight;

            final float widthRatio = (float)width / maxWidth;
            final float heightRatio = (float)height / maxHeight;
            // Clamped at 1 so small images are never enlarged, e.g. 500x400 into 1000x1000 gives
            // ratios 0.5 and 0.4, so the ratio is 1.
            final float maxRatio = Math.max(1f,Math.min(widthRatio, heightRatio));

            // Create the bitmap from file
            opts.inPreferredConfig = preferredConfiguration;
            opts.inJustDecodeBounds = false;
            // Subsampling while decoding saves memory; BitmapFactory rounds the factor down to a
            // power of two, so a ratio of 3 decodes at half size.
            opts.inSampleSize = (int) maxRatio;
            opts.inDither = false;
            bm = BitmapFactory.decodeFile(identifier, opts);

            if (bm == null){
                return null;
            }

            // The target size comes from the header dimensions, not the subsampled bitmap, so the
            // half-size 2000x1500 decode from the example above is shrunk to 1333x1000.
            bm = Bitmap.createScaledBitmap(bm, (int) (width/maxRatio), (int) (height/maxRatio), false);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return bm;
    }

    /**
     * Resolves a MediaStore content Uri to a file path by reading the DATA column of the first row
     * the query returns.
     */
    public String getPathFromUri(Uri uri) {
        ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null,null);
        cursor.moveToNext();
        @SuppressLint("Range") String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }

    /**
     * Same two-pass sizing as decodeScaledBitmap, but from bytes in memory, with minWidth and
     * minHeight as the bounds; it then encodes a JPEG at quality 0 to 100. Returns null if the
     * bytes do not decode or any step throws.
     */
    public byte [] compressImage(byte[] bytes,int minWidth,int minHeight,int quality,Bitmap.Config preferredConfiguration){
        byte[] bmBytes = null;
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            final int width = opts.outWidth;
            final int height = opts.outHeight;

            final float widthRatio = (float)width / minWidth;
            final float heightRatio = (float)height / minHeight;
            final float maxRatio = Math.max(1f,Math.min(widthRatio, heightRatio));

            // Create the bitmap from the bytes
            opts.inPreferredConfig = preferredConfiguration;
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = (int) maxRatio;
            opts.inDither = false;
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

            if (bm == null){
                return null;
            }

            bm = Bitmap.createScaledBitmap(bm, (int) (width/maxRatio), (int) (height/maxRatio), false);
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutStream);

            bmBytes = byteArrayOutStream.toByteArray();

            if(bm != null && !bm.isRecycled())
            {
                bm.recycle();
            }
            byteArrayOutStream.close();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return bmBytes;
    }


    /**
     * Request 1001 with RESULT_OK yields one map per non-null picked Uri, holding its file path as
     * identifier, with width and height sent as 0.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // The picker's selection arrives as a Uri list under the intent_path extra.
            List<Uri> listUri = data.getParcelableArrayListExtra("intent_path");
            List<Map<String, Object>> assetsIdList = new ArrayList<Map<String, Object>>(listUri.size());
            for (Uri uri : listUri) {
                if (uri == null) {
                    continue;
                }
                HashMap<String,Object> assetInfo = new HashMap<String, Object>();
                // Runs one content query per picked image, on the thread that delivers the
                // activity result.
                assetInfo.put("identifier",getPathFromUri(uri));
                assetInfo.put("width",0);
                assetInfo.put("height",0);
                assetsIdList.add(assetInfo);
            }
            finishWithResults(assetsIdList);
            return true;
        }
        // Any other request code, or a cancelled pick, answers a waiting call with an empty list
        // and reports the result as not handled.
        finishWithResults(Collections.<Map<String, Object>>emptyList());
        clearPendingResult();
        return false;
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {

        // Only one call may be in flight; a second call gets already_active while the first, such
        // as an open picker, is unfinished.
        if (!tryBeginCall(call,result)) {
            rejectAlreadyActive(result);
            return;
        }

        if (call.method.equals("getAlbumPermission")) {
            // Answers later through the captured result rather than pendingResult, because the
            // slot is freed before the user responds; the reply is true only when both storage
            // permissions are granted.
            Dexter.withActivity(activity)
                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            result.success(report.areAllPermissionsGranted());
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // No rationale is shown; the request goes on to the system dialog.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else if (call.method.equals("getAlbums")) {
            Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // COUNT(*) as count gives the number of images in each group, so assetCount needs no
            // second query.
            String[] projection = {
                    "COUNT(*) as count",
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
            };
            // The query wraps the selection in parentheses, so it reads WHERE (1) GROUP BY (bucket
            // display name) and yields one row per album name.
            Cursor mediaCursor = this.context.getContentResolver().query(uri, projection,
                    "1) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    null,
                    MediaStore.Images.Media.DISPLAY_NAME + " DESC");
            ArrayList<Map<String, Object>> albums = new ArrayList<Map<String, Object>>();

            // A null cursor sends an empty album list.
            if (mediaCursor != null) {
                int columnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
                int columnDisplayName = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int columnImageCount = mediaCursor.getColumnIndexOrThrow("count");

                while (mediaCursor.moveToNext()) {
                    Map<String, Object> albumItemDic = new HashMap<String, Object>();
                    albumItemDic.put("name", mediaCursor.getString(columnDisplayName));
                    // identifier is the bucket id, while getAlbumAssetsId later filters by display
                    // name rather than by this id.
                    albumItemDic.put("identifier", mediaCursor.getString(columnIndex));
                    albumItemDic.put("assetCount", mediaCursor.getInt(columnImageCount));
                    albums.add(albumItemDic);
                }
                mediaCursor.close();
            }

            this.pendingResult.success(albums);
        } else if (call.method.equals("getAlbumAssetsId")) {
            final String albumName = call.argument("albumName");
            // Doubles single quotes so the name fits inside the quoted SQL literal below, e.g.
            // Tom's becomes Tom''s.
            final String escapedAlbumName = albumName.replaceAll("'","''");
            Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };
            // Sorted newest first by DATE_TAKEN; the reply is a list of file paths, which the
            // thumbnail and original calls take as assetId.
            Cursor cursor = this.context.getContentResolver().query(uri, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = '" + escapedAlbumName+"'", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            ArrayList<String> imageIdPath = new ArrayList<>();
            while (cursor.moveToNext()) {
                imageIdPath.add(cursor.getString(columnIndex));
            }

            cursor.close();
            this.pendingResult.success(imageIdPath);
        } else if (call.method.equals("getAlbumThumbnail")) {
            // albumId only forms the reply channel name; assetId is the file path that is decoded.
            final String albumId = call.argument("albumId");
            final String assetId = call.argument("assetId");
            final int width = call.argument("width");
            final int height = call.argument("height");
            final int quality = call.argument("quality");

            // Replies true at once; the JPEG bytes, or null, arrive later on the thumbnails
            // channel for this album and asset.
            new ThumbnailTask(
                    this.activity,
                    this.messenger,
                    albumId,
                    assetId,
                    width,
                    height,
                    quality
            ).executeOnExecutor(executor);
            this.pendingResult.success(true);
        } else if (call.method.equals("getAlbumOriginal")) {
            final String albumId = call.argument("albumId");
            final String assetId = call.argument("assetId");
            final int targetSize = call.argument("targetSize");
            final int quality = call.argument("quality");

            // Replies true at once; the upright JPEG arrives later on the original channel for
            // this album and asset.
            new OriginalTask(
                    this.activity,
                    this.messenger,
                    albumId,
                    assetId,
                    targetSize,
                    quality
            ).executeOnExecutor(executor);
            this.pendingResult.success(true);
        } else if (call.method.equals("getTakeShotImage")) {
            final String path = call.argument("path");
            final int targetSize = call.argument("targetSize");
            final int quality = call.argument("quality");

            // Replies true at once; the result arrives later on the photo channel keyed by path.
            new PhotoTask(
                    this.activity,
                    this.messenger,
                    path,
                    targetSize,
                    quality
            ).executeOnExecutor(executor);

            this.pendingResult.success(true);
        } else if (call.method.equals("getCropImage")) {

            final byte[] bytes = call.argument("bytes");
            final double rawWidth = call.argument("rawWidth");
            final double rawHeight = call.argument("rawHeight");
            final double left = call.argument("left");
            final double top = call.argument("top");
            final double width = call.argument("width");
            final double height = call.argument("height");
            final int angle = call.argument("angle");

            // Decodes the whole image and rotates it by angle degrees, then crops in the rotated
            // image's pixels.
            final Bitmap bm =  BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,true);

            double ratio;

            // The crop rectangle is measured in a displayed image of rawWidth by rawHeight, and
            // the scale is taken along its longer side, e.g. rawWidth 1000 over a rotated width of
            // 4000 gives 4, so left 100 becomes 400 pixels.
            if (rawWidth > rawHeight){
                ratio = rotatedBitmap.getWidth() / (float) rawWidth;
            } else{
                ratio = rotatedBitmap.getHeight() / (float) rawHeight;
            }
            Bitmap croppedBitmap = Bitmap.createBitmap(rotatedBitmap, (int)(left * ratio),(int)(top * ratio),(int)(width * ratio),(int)(height * ratio));

            if(bm != croppedBitmap){
                bm.recycle();
                rotatedBitmap.recycle();
            }
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
            // Always JPEG at quality 100; the reply is the encoded bytes.
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutStream);
            byte[] croppedBytes = byteArrayOutStream.toByteArray();
            croppedBitmap.recycle();
            this.pendingResult.success(croppedBytes);
        } else if (call.method.equals("compressImageWithBytes")) {
            final byte[] bytes = call.argument("bytes");
            final int minWidth = call.argument("minWidth");
            final int minHeight = call.argument("minHeight");
            final int quality = call.argument("quality");
            // RGB_565 keeps no alpha and uses half the pixel memory of ARGB_8888, and a JPEG has
            // no alpha to keep.
            byte[] resultBytes = compressImage(bytes,minWidth,minHeight,quality, Bitmap.Config.RGB_565);
            this.pendingResult.success(resultBytes);
        } else if (call.method.equals("getImageSize")) {
            final byte[] bytes = call.argument("bytes");
            // Decodes the full pixels just to read the dimensions; the reply is a two-element int
            // array, width then height.
            Bitmap bitmap =  BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            int[] size = {bitmap.getWidth(), bitmap.getHeight()};
            bitmap.recycle();
            this.pendingResult.success(size);
        } else if (call.method.equals("playCameraShutterSound")) {
            // One sound object serves every call, so its native audio resources are made once.
            if (sound == null) sound = new MediaActionSound();
            sound.play(MediaActionSound.SHUTTER_CLICK);
            this.pendingResult.success(true);
        }else if (call.method.equals("setStatusBarHidden")) {
            // FLAG_FULLSCREEN hides the status bar while it is set.
            boolean isHidden = call.argument("hidden");

            if (isHidden) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            this.pendingResult.success(true);
        }  else if (call.method.equals("setStatusBarChange")) {
            boolean isWhiteStyle = call.argument("useWhiteIcon");
            // Light status bar icons are only settable from API 23; older devices change nothing
            // but still get true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = activity.getWindow().getDecorView();
                // White icons clear the light-status-bar flag, which otherwise draws dark icons,
                // and make the status bar translucent over a white decor background.
                if (isWhiteStyle) {
                    int uiOptions = decorView.getSystemUiVisibility();
                    uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    decorView.setSystemUiVisibility(uiOptions);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    decorView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                } else {
                    int uiOptions = decorView.getSystemUiVisibility();
                    // Setting the flag switches to dark icons and turns translucency off.
                    uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    decorView.setSystemUiVisibility(uiOptions);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
            this.pendingResult.success(true);
        } else if (call.method.equals("showAndroidAlbum")) {

            int maxSelectCount = call.argument("maxCount");
            boolean isReachLimitAutoClose = call.argument("isReachLimitAutoClose");
            // Launches the external picker; the 1001 passed below matches the request code
            // onActivityResult tests for.
            e_2 builder = d_2.a(activity).a(new a_2());
            builder.b(maxSelectCount);
            builder.c(false);
            builder.c(1001);
            builder.e(isReachLimitAutoClose);
            builder.a(false);
            builder.a(Color.parseColor("#000000"), Color.parseColor("#000000"), true);
            builder.a(Color.parseColor("#ffffff"));
            builder.d(false);
            builder.b(false);
            builder.a();
            // The pending result is answered in onActivityResult
            return;

        } else {
            // Unknown methods answer notImplemented and then free the slot below.
            result.notImplemented();
        }

        clearPendingResult();
    }

    /**
     * Decodes the file at assetId into a JPEG thumbnail on a pool thread and sends it from the
     * main thread in onPostExecute.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, ByteBuffer> {
        BinaryMessenger messenger;
        String albumId;
        String assetId;
        /**
         * Used as both bounds, so the thumbnail follows decodeScaledBitmap's rule inside a square
         * box of this size.
         */
        int width;
        int quality;
        /**
         * Weak, so a queued task does not keep a closed activity alive.
         */
        private WeakReference<Activity> activityRef;

        ThumbnailTask(
                Activity activity,
                BinaryMessenger messenger,
                String albumId,
                String assetId,
                int width,
                int height,
                int quality) {
            this.messenger = messenger;
            this.albumId = albumId;
            this.assetId = assetId;
            this.width = width;
            this.quality = quality;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ByteBuffer doInBackground(String... params) {
            byte[] bmBytes = null;
            try {
                // Checked on the pool thread before decoding, so a gone or finishing activity
                // skips the work and sends null.
                final Activity activity = this.activityRef.get();
                if (activity == null || activity.isFinishing()) return null;

                Bitmap destBitmap = decodeScaledBitmap(assetId,width,width,Bitmap.Config.RGB_565);
                if (destBitmap == null) {
                    return null;
                }
                ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
                destBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutStream);

                bmBytes = byteArrayOutStream.toByteArray();

                if(destBitmap != null && !destBitmap.isRecycled())
                {
                    destBitmap.recycle();
                }

                byteArrayOutStream.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Direct allocation, as the messenger's send expects; a null byte array sends null
            // instead.
            if (bmBytes != null) {
                // Each task fills its own buffer, since tasks run at the same time on the pool.
                ByteBuffer buffer = ByteBuffer.allocateDirect(bmBytes.length);
                bufferHolder.setBuffer(buffer);
                buffer.put(bmBytes);

                return buffer;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ByteBuffer buffer) {
            super.onPostExecute(buffer);

            messenger.send("wise_legacy_gallery_plugin/image/fetch/thumbnails/" + albumId + '/' + assetId, buffer);
            bufferHolder.setBuffer(buffer);
        }
    }

    /**
     * Sizes like ThumbnailTask, using targetSize, then rotates by the EXIF orientation so the JPEG
     * is upright. A failed decode sends null from onPostExecute.
     */
    private class OriginalTask extends AsyncTask<String, Void, ByteBuffer> {
        BinaryMessenger messenger;
        String albumId;
        String assetId;
        int targetSize;
        int quality;
        private WeakReference<Activity> activityRef;

        OriginalTask(
                Activity activity,
                BinaryMessenger messenger,
                String albumId,
                String assetId,
                int targetSize,
                int quality
        ) {
            this.messenger = messenger;
            this.albumId = albumId;
            this.assetId = assetId;
            this.quality = quality;
            this.targetSize = targetSize;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ByteBuffer doInBackground(String... params) {
            byte[] bmBytes = null;

            try {
                final Activity activity = this.activityRef.get();
                if (activity == null || activity.isFinishing()) return null;

                Bitmap destBitmap = decodeScaledBitmap(this.assetId,this.targetSize,this.targetSize,Bitmap.Config.RGB_565);
                if (destBitmap == null) {
                    // onPostExecute sends the null on the main thread.
                    return null;
                }
                ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
                // Orientation is read from the file, because the decoded bitmap carries no EXIF;
                // any value other than the three rotations, mirrored ones included, leaves the
                // angle at 0.
                int orientation = new ExifInterface(this.assetId).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);

                // Filtered rotation, so the turned image is smoothed rather than nearest-pixel
                // sampled.
                Bitmap rotatedBitmap = Bitmap.createBitmap(destBitmap,0,0,destBitmap.getWidth(),destBitmap.getHeight(),matrix,true);

                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, byteArrayOutStream);

                bmBytes = byteArrayOutStream.toByteArray();

                if(destBitmap != null && !destBitmap.isRecycled())
                {
                    destBitmap.recycle();
                }

                byteArrayOutStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // An unreadable file sends null, as a failed decode does.
            if (bmBytes == null) return null;
            // Direct buffer for the messenger, filled on the pool thread so the main thread only
            // sends it.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bmBytes.length);
            buffer.put(bmBytes);

            return buffer;
        }

        @Override
        protected void onPostExecute(final ByteBuffer buffer) {
            super.onPostExecute(buffer);

            // Sent on the main thread to the original channel named after album and asset.
            messenger.send("wise_legacy_gallery_plugin/image/fetch/original/" + albumId + '/' + assetId, buffer);
        }
    }

    /**
     * Uses the same pipeline as OriginalTask for the photo at path. It sends the result itself
     * from doInBackground, through the main thread, where the messenger takes messages.
     */
    private class PhotoTask extends AsyncTask<String, Void, Void> {
        /**
         * Main-looper handler that moves each send off the pool thread.
         */
        private final Handler mainThread = new Handler(Looper.getMainLooper());
        BinaryMessenger messenger;
        String path;
        int targetSize;
        int quality;
        private WeakReference<Activity> activityRef;

        PhotoTask(
                Activity activity,
                BinaryMessenger messenger,
                String path,
                int targetSize,
                int quality
        ) {
            this.messenger = messenger;
            this.path = path;
            this.targetSize = targetSize;
            this.quality = quality;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            byte[] bmBytes = null;

            try {
                final Activity activity = this.activityRef.get();
                // A gone or finishing activity ends the task without sending anything for this
                // path.
                if (activity == null || activity.isFinishing()) return null;

                Bitmap destBitmap = decodeScaledBitmap(this.path,this.targetSize,this.targetSize,Bitmap.Config.RGB_565);
                if (destBitmap == null) {
                    // A failed decode still answers, with null, on the same path channel.
                    mainThread.post(() -> messenger.send("wise_legacy_gallery_plugin/photo/" + path, null));
                    return null;
                }
                ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
                // Same EXIF-to-angle mapping as OriginalTask.
                int orientation = new ExifInterface(this.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);

                Bitmap rotatedBitmap = Bitmap.createBitmap(destBitmap,0,0,destBitmap.getWidth(),destBitmap.getHeight(),matrix,true);

                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, byteArrayOutStream);

                bmBytes = byteArrayOutStream.toByteArray();

                if(destBitmap != null && !destBitmap.isRecycled())
                {
                    destBitmap.recycle();
                }

                byteArrayOutStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // An unreadable file sends null, as a failed decode does.
            ByteBuffer buffer = bmBytes == null ? null : ByteBuffer.allocateDirect(bmBytes.length);
            if (buffer != null) buffer.put(bmBytes);

            // One send covers both a finished image and an unreadable file; buffer is effectively
            // final, so the lambda can capture it.
            mainThread.post(() -> messenger.send("wise_legacy_gallery_plugin/photo/" + this.path, buffer));
            return null;
        }
    }
}
