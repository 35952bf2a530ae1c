package app.image

import io.reactivex.SingleEmitter

internal class UriResizeCallback(private val emitter: SingleEmitter<NativeImageInfo>) : (NativeImageInfo?) -> Unit {
    override fun invoke(info: NativeImageInfo?) {
        // Null means decoding or JPEG compression failed. The error is passed only when
        // emitter.isDisposed() is false.
        if (info != null) {
            emitter.onSuccess(info);
            return;
        }
        if (!emitter.isDisposed()) emitter.onError(Throwable("Cannot resize image"));
    }
}
