package app.image

import android.content.Context
import android.net.Uri
import c.a.c_2
import c.a.e_2

internal class UriResizeSource(private val context: Context, private val uri: Uri, private val rotation: Int, private val quality: Int) : e_2<NativeImageInfo> {
    override fun a(emitter: c_2<NativeImageInfo>) {
        // A null stream is reported as "Cannot resolve uri". Every other outcome arrives through
        // UriResizeCallback.
        context.contentResolver.openInputStream(uri)?.let { MediaImageHelper.resizeAndCompress(it, rotation, quality, UriResizeCallback(emitter)) } ?:
            run { if (!emitter.a()) emitter.a(Throwable("Cannot resolve uri")) };
    }
}
