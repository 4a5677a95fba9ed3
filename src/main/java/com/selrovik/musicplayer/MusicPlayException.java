/*
 * Checked exception type that adds nothing to Exception beyond its own type.
 */
package com.selrovik.musicplayer;

public class MusicPlayException extends Exception {

	private static final long serialVersionUID = 4819515126794177862L;

}
