/*
 * Runs the example host under Robolectric as a single JUnit test. It first fills the media store
 * and contacts providers from the files that system properties name, and grants permissions unless
 * told not to. It then builds a resumed HostActivity and reads the calls file line by line. For
 * each call it invokes the method on a MethodChannel over the host, then idles the main looper
 * until a reply has come and plugin messages have gone quiet, printing both. putProviders,
 * putImage and bytes are shared with HostTestBase.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import device.ContactsProvider;
import device.MediaStoreProvider;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start: runs HostActivity under Robolectric with the media store and contacts stand-ins. It
 * puts in the image files under the folder -Dimages names and the contacts of the file -Dcontacts
 * names ("name,number" a line, number optional), grants the plugins' permissions unless
 * -Dgrant=false, then passes each call of the file -Dcalls names ("channel method {arguments as
 * JSON}" a line; a JSON string "@path" stands for that file's bytes) to its channel and prints each
 * reply and each binary message that a plugin sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Time in milliseconds of the latest unhandled binary message, reset to the start of each
     * call; the wait loop keeps running while one arrived in the last 300 ms.
     */
    private final AtomicLong lastMessage = new AtomicLong();

    @Test
    public void start() throws Exception {
        // The providers must be in place before rows are inserted and before the activity is
        // built, because the plugins read through this resolver.
        ContentResolver resolver = putProviders();
        if (System.getProperty("images") != null) {
            // The walk also yields the root and its subfolders, so only regular files are kept.
            // Sorting by path makes the insert order the same on every run, and try-with-resources
            // closes the walk.
            try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("images")))) {
                for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    putImage(resolver, file.toString());
                }
            }
        }
        if (System.getProperty("contacts") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts")))) {
                // Blank lines are skipped. Splitting with limit 2 keeps any later commas in the
                // number, so "A,1,2" gives name "A" and number "1,2"; a line without a comma
                // stores a null number.
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] parts = line.split(",", 2);
                ContentValues values = new ContentValues();
                values.put(Phone.DISPLAY_NAME, parts[0].trim());
                values.put(Phone.NUMBER, parts.length > 1 ? parts[1].trim() : null);
                resolver.insert(Phone.CONTENT_URI, values);
            }
        }
        // Only the exact value "false" skips granting; an absent property grants.
        if (!"false".equals(System.getProperty("grant"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup() drives the activity through create, start and resume, so onCreate has registered
        // every plugin before the first call.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Plugins' binary messages reach this listener only on channels with no handler set, which
        // covers all of them here; each one is printed and time-stamped for the wait loop.
        host.setUnhandledMessageListener((channel, message) -> {
            System.out.println("  message on " + channel + ": " + describe(message));
            lastMessage.set(System.currentTimeMillis());
        });
        // Long.getLong falls back to 3000 when "wait" is absent or not a number.
        long wait = Long.getLong("wait", 3000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // At most three parts, so the JSON keeps its inner spaces: "ch list {\"a\": 1}" gives
            // ["ch", "list", "{\"a\": 1}"]. A blank line trims and splits to one part and is
            // skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            // The third part must be a JSON object; without one the call carries null arguments.
            Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
            AtomicReference<String> reply = new AtomicReference<>();
            System.out.println(parts[0] + " " + parts[1]);
            new MethodChannel(host, parts[0]).invokeMethod(parts[1], arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply.set(describe(result));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.set("error " + errorCode + ": " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    reply.set("not implemented");
                }
            });
            // The quiet window also starts at call time, so each call takes at least about 300 ms
            // even when the reply comes at once. For example, a reply at 100 ms and a message at
            // 250 ms keep the loop going until about 550 ms, unless wait runs out first.
            long start = System.currentTimeMillis();
            lastMessage.set(start);
            while (System.currentTimeMillis() - start < wait
                    && (reply.get() == null || System.currentTimeMillis() - lastMessage.get() < 300)) {
                // Runs whatever is queued on the main looper, so replies and messages posted there
                // get delivered between sleeps.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("  reply: " + (reply.get() != null ? reply.get() : "none after " + wait + " ms"));
        }
    }

    /** Registers the media store and contacts stand-ins and returns the resolver that reaches them. */
    static ContentResolver putProviders() {
        // Each provider class is registered under the real authority, so resolver calls on
        // MediaStore and ContactsContract URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Puts the image file at path into the media store. */
    static Uri putImage(ContentResolver resolver, String path) {
        ContentValues values = new ContentValues();
        // Only the file path is given; any other columns are left to the provider.
        values.put(MediaStore.Images.Media.DATA, path);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The bytes of a plugin's binary message, whose length is its position (it is sent unflipped). */
    static byte[] bytes(ByteBuffer message) {
        // The duplicate shares the bytes but has its own position and limit, so flipping it leaves
        // the caller's buffer as it was. After the flip, limit is the old position and position is
        // 0; a message written up to position 1234 yields 1234 bytes.
        ByteBuffer buffer = message.duplicate();
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(Paths.get(((String) json).substring(1)));
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Formats a reply or message for printing: buffers become byte arrays, maps and lists are
     * described element by element, and other values use String.valueOf.
     */
    private static String describe(Object value) {
        if (value instanceof ByteBuffer) {
            value = bytes((ByteBuffer) value);
        }
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the header is read for the size and no pixels are
            // decoded. outWidth is not positive when the bytes are no image, so only the byte
            // count is printed then.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            return bytes.length + " bytes" + (bounds.outWidth > 0 ? ", image " + bounds.outWidth + "x" + bounds.outHeight : "");
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(entry -> entry.getKey() + "=" + describe(entry.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Start::describe).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(value);
    }
}
