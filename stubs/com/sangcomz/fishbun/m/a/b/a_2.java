/*
 * Stand-in for the image picker library's image adapter (not served here): GalleryPlugin hands one
 * to the picker, which lists names and draws no thumbnails with it.
 */
package com.sangcomz.fishbun.m.a.b;

public final class a_2 {
}
