/*
 * Base for the plugin tests. Before each test it registers the providers and builds a resumed
 * HostActivity, so every test starts with registered plugins. send and call invoke a method on a
 * channel over that host and store the result in a Reply, while await runs the main looper so that
 * posted replies get delivered. The other helpers write JPEGs with a red top-left quarter, insert
 * them into the media store and check decoded pixels.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs the example's HostActivity with the two provider stand-ins and calls its channels. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /**
     * Gives each test a fresh folder for its JPEG files, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected HostActivity host;
    protected ContentResolver resolver;

    /** One reply: a value, an error code and message, or notImplemented. */
    protected static final class Reply {
        public Object value;
        public String error;
        public String message;
        public boolean notImplemented;
    }

    @Before
    public void startHost() {
        resolver = Start.putProviders();
        // Subclasses may call this again inside a test to get a new host with no pending
        // permission request.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    protected static void grant(String... permissions) {
        // Granted on the shadow application, so permission checks pass without any request being
        // made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Takes keys and values in pairs: args("a", 1, "b", 2) gives {a=1, b=2}, and args() gives
        // an empty map rather than null. An odd count throws ArrayIndexOutOfBoundsException, and a
        // key that is not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Makes the call and returns at once; the reply is set when it arrives. */
    protected AtomicReference<Reply> send(String channel, String method, Object arguments) {
        // Stays null until one of the three callbacks stores a new Reply.
        AtomicReference<Reply> reply = new AtomicReference<>();
        new MethodChannel(host, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                Reply r = new Reply();
                r.value = result;
                reply.set(r);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Reply r = new Reply();
                r.error = errorCode;
                r.message = errorMessage;
                reply.set(r);
            }

            @Override
            public void notImplemented() {
                Reply r = new Reply();
                r.notImplemented = true;
                reply.set(r);
            }
        });
        return reply;
    }

    protected Reply call(String channel, String method, Object arguments) {
        AtomicReference<Reply> reply = send(channel, method, arguments);
        // Waits up to 10 s. Without a reply it returns null, and a caller reading .value then
        // throws NullPointerException.
        await(() -> reply.get() != null, 10000);
        return reply.get();
    }

    /** Runs the main looper until done holds or the time is up. */
    protected static void await(BooleanSupplier done, long millis) {
        // The do-while idles at least once, even when done already holds. await(() -> false, n) is
        // used as a plain n-millisecond pump.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background work time to post its results; an interrupt fails the
                // test as an AssertionError.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // One more idle delivers anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG file whose top-left quarter is red and the rest blue, with the given EXIF orientation tag. */
    protected File jpeg(String path, int width, int height, int orientation, long date) throws Exception {
        File file = new File(folder.getRoot(), path);
        // The path may name a subfolder, such as "Camera/plain.jpg", which is created here and
        // serves as the image's album in the plugin tests.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpegBytes(width, height));
        // Only rotated images get the tag, which saveAttributes writes back into the file.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        // Tests use these millisecond times to check newest-first order.
        file.setLastModified(date);
        return file;
    }

    protected static byte[] jpegBytes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The red rectangle covers the top-left quarter: 80x60 gives red over 40x30. At quality
        // 100 the colours stay close, apart from the blurred edge.
        bitmap.eraseColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    protected Uri insert(File file) {
        return Start.putImage(resolver, file.getPath());
    }

    protected static Bitmap decode(Object bytes) {
        // A message buffer is read up to its position through Start.bytes, and a byte array is
        // used as it is; any other type fails the cast.
        if (bytes instanceof ByteBuffer) {
            bytes = Start.bytes((ByteBuffer) bytes);
        }
        return BitmapFactory.decodeByteArray((byte[]) bytes, 0, ((byte[]) bytes).length);
    }

    /** True when the pixel is mostly red (JPEG blurs the edges, so test away from them). */
    protected static boolean red(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // The thresholds let blurred edge pixels count as not red.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 80;
    }
}
