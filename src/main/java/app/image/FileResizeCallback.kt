package app.image

import c.a.c_2

internal class FileResizeCallback(private val emitter: c_2<NativeImageInfo>) : (NativeImageInfo?) -> Unit {
    override fun invoke(info: NativeImageInfo?) {
        // Null means decoding or JPEG compression failed. The error is passed only when
        // emitter.a() is false.
        if (info != null) {
            emitter.onSuccess(info);
            return;
        }
        if (!emitter.a()) emitter.a(Throwable("Cannot resize image"));
    }
}
