/*
 * One GIF frame with its bitmap and delay, linked to the next frame.
 */
package com.uzmap.pkg.uzmodules.photoBrowser.GifUtils;

import android.graphics.Bitmap;

public class GifFrame {
	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
	}

	public Bitmap image;

	public int delay;

	public GifFrame nextFrame = null;

}
