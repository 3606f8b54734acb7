/*
 * Callback that reports whether parsing succeeded, along with a frame index.
 */
package com.uzmap.pkg.uzmodules.photoBrowser.GifUtils;

public interface GifAction {
	/**解析图片时调用*/
	public void parseOk(boolean parseStatus,int frameIndex);
}
