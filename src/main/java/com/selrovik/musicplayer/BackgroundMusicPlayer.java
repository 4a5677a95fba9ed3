/*
 * Plays one local audio file at a time through a single shared MediaPlayer, separate from the main
 * music player in MusicPlayerFragment. Before a clip starts, the main player is paused if it was
 * playing. When the clip ends, fails or is stopped, the main player is resumed. The
 * pauseMainPlayer flag ties these steps together: the main player is restarted only if this class
 * was the one that paused it.
 */
package com.selrovik.musicplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.model.WdActivity;

import java.io.File;

/**
 * Play the background music 
 * 
 * with single mode
 * */
public class BackgroundMusicPlayer {
	
	private static String tag = BackgroundMusicPlayer.class.getSimpleName();
	private MediaPlayer mediaPlayer;
	
	/**
	 * Eager singleton built when the class loads, so the MediaPlayer and its listeners exist
	 * before the first getInstance call.
	 */
	private static BackgroundMusicPlayer  instance = new  BackgroundMusicPlayer ();  
	
	
	/**
	 * Set only when pauseMainPlayer actually paused a playing main player, and cleared once it is
	 * resumed, so a main player the user paused is never restarted here.
	 */
	private boolean pauseMainPlayer;
	/**
	 * The item most recently passed to play; stop(file) compares against it to decide whether to
	 * act.
	 */
	private WdActivity playingWdactivity;
	
	private BackgroundMusicPlayer () {
		     
		    mediaPlayer = new MediaPlayer();
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					try{
						// reset returns the player to the idle state, so the next play can call
						// setDataSource on it again.
						mp.reset();
						resumeMainPlayer();
					} catch (Exception e) {
						
					}					
				}
			});
	        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try{
						mp.reset();
						resumeMainPlayer();
					} catch (Exception e) {
						
					}					
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
	}
	
	public void play(WdActivity file) {
		try {			
			// Always stops any current clip first; stop only acts while something is playing, so
			// an idle player is left as is.
			stop(null);
			if (file != null) {
				
				String path = file.fullPath;
		 
				File f = new File(path);
				// Paths that are missing or not regular files are ignored silently, and the main
				// player is left untouched.
				if(f.exists() && f.isFile()) {
					 // The main player is paused before the synchronous prepare, so the two never
					 // sound together.
					 pauseMainPlayer();					 				 
					 playingWdactivity = file;
				     mediaPlayer.setDataSource(path);
				     mediaPlayer.prepare();
				     mediaPlayer.start();
				}
				
			}
		} catch (Exception e) {
		    Log.e(tag, "play music : " + file.name + " exception : " + e.getMessage(), e);
		    try {
		    	// Puts the player back to idle after a failed setDataSource or prepare, so later
		    	// play calls can still work.
		    	mediaPlayer.reset();
		    } catch (Exception ignored) {}
		    resumeMainPlayer();
		}
		
	}
	
	public void stop(WdActivity file) {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			     
				 // A null file stops unconditionally; otherwise only the item last started is
				 // stopped, e.g. stop(B) while A plays does nothing.
				 if (file == null || playingWdactivity == null || file.equals(playingWdactivity)) {
					 mediaPlayer.stop();
				     mediaPlayer.reset();
				     
				     resumeMainPlayer();
				 }		     
			}
		} catch (Exception e) {
			Log.e(tag, "stop player exception: " + e.getMessage(), e);
		}		
	}
	
	public void release() {
		try {
			stop(null);
			// After release, mediaPlayer still refers to the released object; nothing here creates
			// a new one.
			if (mediaPlayer != null) {
			    mediaPlayer.release();
			}			
		} catch (Exception e) {
			Log.e(tag, "release player exception: " + e.getMessage(), e);
		}		
	}

	public static BackgroundMusicPlayer getInstance() {
		return instance;
	}
	
	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			if (mediaPlayer != null) {
				isPlaying = mediaPlayer.isPlaying();
			}
		} catch (Exception e) {}
		return isPlaying;
	}
	
	private void pauseMainPlayer() {
		try {
			if (MusicPlayerFragment.player.isPlaying()) {
				MusicPlayerFragment.player.pause();
				pauseMainPlayer = true;
			}
		} catch (Exception e) {}
	}
	
	private void resumeMainPlayer() {
		try {
			// Resumes only when the main player is idle and this class paused it; a failure while
			// checking is ignored.
			if (!MusicPlayerFragment.player.isPlaying() 
					&& pauseMainPlayer) {
				MusicPlayerFragment.player.play(true);
				pauseMainPlayer = false;
			}
		} catch (Exception e) {}
	}
	
}
