/*
 * Stand-in for the image picker library that GalleryPlugin calls (not served here), under the
 * names the plugin calls: d_2.a(activity).a(adapter) gives the builder e_2.
 */
package com.sangcomz.fishbun;

import android.app.Activity;

import com.sangcomz.fishbun.m.a.b.a_2;

public final class d_2 {
    private final Activity activity;

    private d_2(Activity activity) {
        this.activity = activity;
    }

    public static d_2 a(Activity activity) {
        return new d_2(activity);
    }

    public e_2 a(a_2 imageAdapter) {
        return new e_2(activity);
    }
}
