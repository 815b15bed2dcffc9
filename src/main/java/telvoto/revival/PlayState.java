/*
 * Two playback states: playing or paused.
 */
package telvoto.revival;

public enum PlayState {
	PLAYING, PAUSED
}
