/*
 * Common handle for stream and pool sounds, released through dispose.
 */
package jp.brivibex.msf_lib.audio;

public interface Sound {
    void dispose();
}
