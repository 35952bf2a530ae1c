/*
 * Opens an image file by path and passes the stream to MediaImageHelper.resizeAndCompress. The
 * result reaches the subscriber through a FileResizeCallback bound to this emitter.
 */
package app.image

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.File
import java.io.FileInputStream

internal class FileResizeSource(
    private val path: String,
    private val preferredSize: Int,
    private val quality: Int,
) : SingleOnSubscribe<NativeImageInfo> {
    override fun subscribe(emitter: SingleEmitter<NativeImageInfo>) {
        MediaImageHelper.resizeAndCompress(
            FileInputStream(File(path)),
            preferredSize,
            quality,
            FileResizeCallback(emitter),
        );
    }
}
