/*
 * Holds one process-wide latest camera preview frame, created on first getQueue call; each
 * setPreview replaces the previous frame.
 */
package com.cyvirix.easywifiexplorer;

import android.graphics.YuvImage;

public class ImageQueue {

	private static ImageQueue queue;
	
	public static ImageQueue getQueue() {
		if (queue == null)
			queue = new ImageQueue();
		return queue;
	}
	
	private YuvImage preview;
	
	public YuvImage getPreview() {
		return preview;
	}
	
	public void setPreview(YuvImage preview) {
		this.preview = preview;
	}
	
}
