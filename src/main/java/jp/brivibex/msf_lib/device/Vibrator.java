/*
 * Device vibration: start for a time, stop, and report availability.
 */
package jp.brivibex.msf_lib.device;

public interface Vibrator {
	public void start(int time);
	public void stop();
	public boolean enabled();
}
