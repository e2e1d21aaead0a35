/*
 * Callback for receivers of text replies and bitmaps.
 */
package com.aldabex;

import android.graphics.Bitmap;

public interface MT4IntentTemplate {
	public void ProcessResult(String result);
	public void ProcessBitmap(Bitmap bitmap);
}
