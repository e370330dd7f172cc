package com.dravalix.plugin.camera;

import android.graphics.Bitmap;

/**
 * The game's callbacks for one clip; ClipImg calls them through setOnClipListener.
 */
public interface ClipImgListener 
{
	/** The JPEG stands at bitmapPath; bm is null when the crop wrote the file itself. */
	void onClipSuccess(String bitmapPath, Bitmap bm);

	void onClipFail();
}
