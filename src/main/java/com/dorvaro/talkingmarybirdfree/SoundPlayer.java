/*
 * Plays numbered raw sounds one at a time. Each play releases the previous MediaPlayer before it
 * creates the next one, and isPlaying tracks whether the current player is still running.
 */
package com.dorvaro.talkingmarybirdfree;

import android.content.Context;
import android.media.MediaPlayer;

// Plays sound n, the raw resource "sound" + n
public class SoundPlayer {
	/**
	 * Volatile because the completion callback clears it outside the lock, while callers read it
	 * without synchronizing.
	 */
	public volatile boolean isPlaying = false;
	private Context context;
	private MediaPlayer player;

	public SoundPlayer(Context context) {
		this.context = context;
	}

	public synchronized void play(int n) {
		release();
		player = MediaPlayer.create(context, context.getResources().getIdentifier(
				"sound" + n, "raw", context.getPackageName()));
		// MediaPlayer.create gives null when the resource is missing or fails to open. In that
		// case isPlaying stays false, as release() left it.
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				isPlaying = false;
			}
		});
		isPlaying = true;
		player.start();
	}

	public synchronized void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		isPlaying = false;
	}
}
