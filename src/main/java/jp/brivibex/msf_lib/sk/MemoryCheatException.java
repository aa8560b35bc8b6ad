/*
 * Checked exception that CryptoString.getString throws when its two stored copies disagree.
 */
package jp.brivibex.msf_lib.sk;

public class MemoryCheatException extends Exception {

	 public MemoryCheatException() {
		 super();
	 }

	 public MemoryCheatException(String message) {
		 super(message);
	 }

}
