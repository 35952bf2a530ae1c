/*
 * Stand-in for the image picker library's builder (not served here), under the names GalleryPlugin
 * calls: b(int) is the most images to pick, c(int) the request code, e(boolean) closing by itself
 * once that many are picked, and a() opens PickerActivity with startActivityForResult. The setters
 * whose meaning the caller does not show (a(boolean), b(boolean), c(boolean), d(boolean) and the
 * colour setters a(int, int, boolean) and a(int)) are accepted and change nothing.
 */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;

public final class e_2 {
    private final Activity activity;
    private int maxCount = 1;
    private int requestCode;
    private boolean autoClose;

    e_2(Activity activity) {
        this.activity = activity;
    }

    public e_2 b(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public e_2 c(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public e_2 e(boolean autoClose) {
        this.autoClose = autoClose;
        return this;
    }

    public e_2 a(boolean unused) {
        return this;
    }

    public e_2 b(boolean unused) {
        return this;
    }

    public e_2 c(boolean unused) {
        return this;
    }

    public e_2 d(boolean unused) {
        return this;
    }

    public e_2 a(int colour, int darkColour, boolean unused) {
        return this;
    }

    public e_2 a(int colour) {
        return this;
    }

    public void a() {
        Intent intent = new Intent(activity, PickerActivity.class)
                .putExtra(PickerActivity.MAX_COUNT, maxCount)
                .putExtra(PickerActivity.AUTO_CLOSE, autoClose);
        activity.startActivityForResult(intent, requestCode);
    }
}
