/*
 * Static wrappers that report native heap size, allocated bytes and free bytes from
 * android.os.Debug, and the Java heap's total, maximum and free bytes from Runtime.
 */
package jp.brivibex.app;

import android.os.Debug;

public class DebugMemoryAccessor {
	public static long getNativeHeapSize() {
		return Debug.getNativeHeapSize();
	}
	
	public static long getNativeHeapAllocatedSize() {
		return Debug.getNativeHeapAllocatedSize();
	}
	
	public static long getNativeheapFreeSize() {
		return Debug.getNativeHeapFreeSize();
	}
	
	public static long getDalvikTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}
	
	public static long getDalvikMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}
	
	public static long getDalvikFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

}
