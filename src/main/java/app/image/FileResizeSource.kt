package app.image

import c.a.c_2
import c.a.e_2
import java.io.File
import java.io.FileInputStream

internal class FileResizeSource(
    private val path: String,
    private val rotation: Int,
    private val quality: Int,
) : e_2<NativeImageInfo> {
    override fun a(emitter: c_2<NativeImageInfo>) {
        // A missing path makes FileInputStream throw before any resizing starts.
        MediaImageHelper.resizeAndCompress(
            FileInputStream(File(path)),
            rotation,
            quality,
            FileResizeCallback(emitter),
        );
    }
}
