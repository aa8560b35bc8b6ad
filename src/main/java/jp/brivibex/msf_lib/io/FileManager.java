/*
 * Declares path-based file access: existence and size checks and opening input or output streams,
 * each allowed to throw any Exception.
 */
package jp.brivibex.msf_lib.io;

import java.io.InputStream;
import java.io.OutputStream;

/// @brief ファイルI/F
public interface FileManager
{
	public boolean exists(String path) throws Exception;
	public int getSize(String path) throws Exception;
	public InputStream openInputStream(String path) throws Exception;
	public OutputStream openOutputStream(String path) throws Exception;
}
