package example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.contact.WiseContactPlugin;
import app.image.WiseGalleryPlugin;
import image.gallery.GalleryPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Plays the Flutter host's part: it is the Registrar of the three plugins, registers them in
 * onCreate as a generated registrant would, passes permission and activity results on to the
 * listeners registered with it, and hands each binary message, sent on the main thread as the
 * Flutter engine requires, to the handler set for its channel, or, where none is, to the
 * unhandled-message listener (the Flutter engine would only log it).
 */
public class HostActivity extends Activity implements PluginRegistry.Registrar, BinaryMessenger {
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArrayList<>();
    private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new CopyOnWriteArrayList<>();
    private final Map<String, BinaryMessageHandler> messageHandlers = new ConcurrentHashMap<>();
    private BiConsumer<String, ByteBuffer> unhandledMessageListener = (channel, message) -> { };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WiseContactPlugin.registerWith(this);
        WiseGalleryPlugin.registerWith(this);
        GalleryPlugin.registerWith(this);
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public Context context() {
        return getApplicationContext();
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
        return this;
    }

    @Override
    public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
        return this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginRegistry.RequestPermissionsResultListener listener : permissionListeners) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        // The Flutter engine takes platform messages on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("send on " + Thread.currentThread().getName() + ", not on the main thread");
        }
        BinaryMessageHandler handler = messageHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, null);
        } else {
            unhandledMessageListener.accept(channel, message);
        }
    }

    public void setUnhandledMessageListener(BiConsumer<String, ByteBuffer> listener) {
        unhandledMessageListener = listener;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }
}
