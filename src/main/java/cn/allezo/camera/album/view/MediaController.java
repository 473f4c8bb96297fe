/*
 * Subclasses the platform media controller with only a context constructor, so it behaves as the
 * framework one does.
 */
package cn.allezo.camera.album.view;

import android.content.Context;

/**
 * The playback bar of the app's video screens (play/pause, seek, and next/prev when set).
 */
public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}
}
