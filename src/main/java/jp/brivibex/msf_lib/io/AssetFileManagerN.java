/*
 * Serves files either from the APK's assets or from a ZIP expansion package extracted into private
 * storage. setExpansionFile must run first: it records the mode in static fields and, in expansion
 * mode, extracts each file entry before returning, reporting failure with a dialog that finishes
 * the activity. Instances read those statics: the constructor fetches the AssetManager only in
 * asset mode, and the open methods read from the extracted directory or from assets accordingly.
 * The class's static initializer calls nativeClassInit and throws if it fails. Existence, size and
 * output operations are unsupported.
 */
package jp.brivibex.msf_lib.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetFileManagerN implements FileManager
{
	private static Context m_context;
	private static boolean m_isExpansionFile = false;
	/**
	 * True from the start of extraction until every entry has been written; it stays true if
	 * extraction fails.
	 */
	private static boolean m_expansionFileLoading = false;
	private static String m_expansionFilePath;
	private static String m_expansionFileName;
	private static boolean m_callOnStart = false;
	private static StorageManager m_storageManager;

	/// @brief 拡張ファイルの設定
	/// 最初に呼ぶこと
	/// trueなら拡張パッケージを展開し、assetsの代わりに展開したファイルを読み出す
	public static boolean setExpansionFile(Activity activity, boolean isExpansionFile, String expansionFileName)
	{
		m_context = activity;
		m_isExpansionFile = isExpansionFile;
		m_expansionFileName = expansionFileName;
		ZipFile zipfile = null;

		if (m_isExpansionFile == true) {
			m_expansionFileLoading = true;
			m_storageManager = (StorageManager)m_context.getSystemService(Context.STORAGE_SERVICE);

			File extdir = Environment.getExternalStorageDirectory();
			// The package is expected at <external storage>/Android/obb/<package
			// name>/<expansionFileName>.
			String srcPath = extdir.getPath() + "/Android/obb/" + m_context.getPackageName() + "/" + m_expansionFileName;
			File srcFile = new File(srcPath);

			if (srcFile.exists() == false) {
				/// エラーウインドウ作成
				final Activity f_activity = activity;
				// A Handler made without a looper argument posts to the calling thread's looper,
				// so the dialog appears after this method has returned false; its OK button
				// finishes the activity.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(f_activity);
						alertDialog.setMessage("正常にインストールされていません。\nお手数ですがアプリをインストールし直してください。");
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								f_activity.finish();
							}});
						alertDialog.show(); 
					}
				});

				return false;
			}

			try {
				// getDir creates the private zipData directory if needed; extracted files replace
				// earlier copies with the same name.
				File dstFile = m_context.getDir("zipData", Context.MODE_PRIVATE);
				m_expansionFilePath = dstFile.getPath();
				// The trailing separator makes the prefix check below match only paths inside this
				// directory, not a sibling such as zipDataX.
				String dstBasePath = dstFile.getCanonicalPath() + File.separator;

				zipfile = new ZipFile(srcPath);
				// 全てのエントリ情報をリストアップする
				Enumeration<? extends ZipEntry> entries = zipfile.entries();

				while (entries.hasMoreElements()) {
					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;

					try {
						ZipEntry entry = entries.nextElement();

						// ディレクトリのエントリは無視
						if (entry.isDirectory()) {
							continue;
						}

						File outFile = new File(m_expansionFilePath + "/" + entry.getName());
						// Resolving the canonical path catches entry names such as ../x that would
						// land outside the target directory; the thrown exception leads to the
						// corrupted-file dialog below.
						if (!outFile.getCanonicalPath().startsWith(dstBasePath)) {
							throw new IOException("invalid zip entry: " + entry.getName());
						}
						// Entries inside subfolders need their folders made first.
						outFile.getParentFile().mkdirs();

						bis = new BufferedInputStream(zipfile.getInputStream(entry));
						bos = new BufferedOutputStream(new FileOutputStream(outFile));

						int size = 0;
						// Copies in 1024-byte chunks until the entry stream reports end with -1.
						byte[] buf = new byte[1024];
						while ((size = bis.read(buf)) != -1) {
						bos.write(buf, 0, size);
					}
					} catch (Exception e) {
						System.out.println(e.toString());
						/// エラーウインドウ作成
						final Activity f_activity = activity;
						Handler handler = new Handler();
						handler.post(new Runnable() {
						public void run() {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(f_activity);
								alertDialog.setMessage("ファイルが壊れています。\nお手数ですがアプリをインストールし直してください。");
								alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										f_activity.finish();
									}});
								alertDialog.show(); 
							}
						});

						// A failure on any one entry abandons extraction; files already written
						// stay on disk and m_expansionFileLoading stays true.
						return false;
					} finally {
						try{
							bos.close();
						} catch (Exception e) {
						}
						try{
							bis.close();
						} catch (Exception e) {
						}
					}
				}
				m_expansionFileLoading = false;
				return true;
			} catch (Exception e) {
				// Errors outside the per-entry handler, such as a ZIP that cannot be opened, take
				// the same dialog path.
				System.out.println(e.toString());
				/// エラーウインドウ作成
				final Activity f_activity = activity;
				Handler handler = new Handler();
				handler.post(new Runnable() {
				public void run() {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(f_activity);
						alertDialog.setMessage("ファイルが壊れています。\nお手数ですがアプリをインストールし直してください。");
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								f_activity.finish();
							}});
						alertDialog.show(); 
					}
				});

				return false;
			} finally {
				// The ZIP is closed on success and on failure.
				if (null != zipfile) {
					try{
						zipfile.close();
					} catch (Exception e) {
					}
				}
			}
		}

		// In asset mode nothing is extracted and the call always reports success.
		return true;
	}

	/// @brief 拡張ファイル使用するか
	public static boolean isExpansionFile()
	{
		return m_isExpansionFile;
	}

	/// @brief 拡張ファイル展開中か
	/// 最初に解凍に時間かかるので表示用
	public static boolean isExpansionFileLoading()
	{
		return m_expansionFileLoading;
	}

	/// @brief constructor
	public AssetFileManagerN(Context context)
	{
		// In expansion mode m_assets stays null and every read goes through the extracted
		// directory.
		if (m_isExpansionFile == false) {
			m_assets = context.getAssets();
		}
	}

	/// @brief 拡張ファイル展開先のパスを取得
	public static String getExpansionFilePath()
	{
		return m_expansionFilePath;
	}

	/// @brief (interface method)
	public boolean exists(String path) throws Exception
	{
		// Unsupported; throws for any path.
		throw new UnsupportedOperationException();
	}

	/// @brief (interface method)
	public int getSize(String path) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	/// @brief (interface method)
	public InputStream openInputStream(String name) throws Exception
	{
		if (m_isExpansionFile == true) {
			// name is resolved relative to the extraction directory; a missing file makes
			// FileInputStream throw FileNotFoundException.
			File file = new File(m_expansionFilePath + "/" + name);
			return new FileInputStream(file);
		} else {
			return m_assets.open(name);
		}
	}

	/// @brief (interface method)
	public OutputStream openOutputStream(String name) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	/// @brief 指定されたpathのファイルを開いてByteBufferInputStreamを返す
	public ByteBufferInputStream openByteBufferInputStream(String path) throws Exception
	{
		// ファイルサイズ取得
		long streamSize = -1;
		AssetFileDescriptor fd = null;
		try {
			if (m_isExpansionFile == true) {
				File file = new File(m_expansionFilePath + "/" + path);
				// File.length gives 0 for a missing file rather than failing.
				streamSize = file.length();
			} else {
				// If openFd or getLength throws, the exception is swallowed below and the size
				// stays -1, meaning unknown.
				fd = m_assets.openFd(path);
				streamSize = fd.getLength();
			}
			// -1 stays unknown, and sizes above Integer.MAX_VALUE also become -1 so the int cast
			// below cannot wrap.
			if ((-1 == streamSize) || (Integer.MAX_VALUE < streamSize)) { streamSize = -1; }
		} catch (Exception e) {
		} finally {
			if (null != fd) { try { fd.close(); } catch (Throwable t) {} }
		}

		InputStream stream = openInputStream(path);
		// Closes the opened stream if building the wrapper throws; once the wrapper exists it owns
		// the stream, and its close releases it.
		boolean streamReleased = false;
		try {
			ByteBufferInputStream ret = new ByteBufferInputStream(stream, (int)streamSize);
			streamReleased = true;
			if (null == ret) { stream.close(); }
			return ret;
		} finally {
			if (false == streamReleased) { stream.close(); }
		}
	}
	private static native boolean nativeClassInit();

	// もろもろ
	private AssetManager m_assets;

	static {
		if (!nativeClassInit()) {
			throw new RuntimeException("AssetFileManagerN#nativeClassInit failed");
		}
	}
}
