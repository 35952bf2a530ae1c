package app.image;

import android.graphics.Bitmap;

/**
 * A source that yields one bitmap; recycle() frees what it holds.
 */
public interface BitmapSource {
    Bitmap getBitmap();

    void recycle();
}
