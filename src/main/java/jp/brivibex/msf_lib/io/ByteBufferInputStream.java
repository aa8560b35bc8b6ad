/*
 * Buffers an InputStream through a 64 KiB array and copies bytes into a caller's ByteBuffer, or
 * skips them. A non-negative streamSize caps the total handed out and sets eof once that many
 * bytes are delivered; -1 means unknown, so reading runs until the source returns -1. The range
 * m_putPtr to m_endPtr marks buffered bytes not yet delivered, and read and skip drain it before
 * touching the source. The class's static initializer calls nativeClassInit and throws if it
 * fails.
 */
package jp.brivibex.msf_lib.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream
{
	public ByteBufferInputStream(InputStream stream, int streamSize)
	{
		m_srcStream = stream;
		m_streamSize = streamSize;
	}

	/// @brief 読み込み
	/// bufferのposition以降に指定サイズ分のデータを返す
	/// @returns 返したサイズ
	public int read(ByteBuffer buffer, int size) throws Exception
	{
		if (size <= 0) { return 0; }

		// 返却サイズ
		int resultSize = 0;

		// streamの残りが無ければ おわり
		int readSize = calcRemainingSize(size);
		// Example with streamSize 100000 and size 80000: a first refill of 65536 is delivered
		// whole, a second refill reads min(65536, 34464) bytes and delivers 14464 of them, leaving
		// 20000 buffered.
		while (readSize > 0) {
			if (m_putPtr < m_endPtr) {
				// バッファに残りがある
				int useSize = m_endPtr - m_putPtr; 
				if (useSize >= readSize) {
					// 指定サイズ分渡す
					useSize = readSize;
				}
				// The caller's buffer must have at least size bytes remaining, or put throws
				// BufferOverflowException.
				buffer.put(m_buffer, m_putPtr, useSize);
				m_putPtr += useSize;
				m_totalPutSize += useSize;
				if ((m_streamSize >= 0) && (m_totalPutSize >= m_streamSize)) { m_eof = true; }
				readSize -= useSize;
				resultSize += useSize;
			} else {
				// バッファに読み込み
				m_putPtr = 0;
				m_endPtr = 0;

				try {
					int fileReadSize = m_buffer.length;
					if (m_streamSize >= 0) {
						int canReadSize = m_streamSize - m_totalReadSize;
						if (canReadSize < fileReadSize) {
							fileReadSize = canReadSize;
						}
					}

					int actualReadSize = m_srcStream.read(m_buffer, 0, fileReadSize);
					if (actualReadSize == -1) {
						// streamを読みきった？
						m_eof = true;
						if (resultSize == 0) {
							// -1 only when the source ended before any byte was delivered; once a
							// known size has been fully delivered, a later call returns 0 because
							// calcRemainingSize gives 0.
							return -1;
						}
						return resultSize;
					}

					// 読み込めたサイズを記録
					m_endPtr = actualReadSize;
					m_totalReadSize += actualReadSize;
				} catch (Throwable e) {
					// The first failure is wrapped and thrown; after a partial read, the bytes
					// already delivered are returned and the error is dropped.
					if (resultSize == 0) {
						// 1バイトも読めなかった
						throw new Exception(e);
					}
					return resultSize;
				}
			}
		}

		return resultSize;
	}

	/// @brief データをスキップ
	/// 指定サイズ分のデータを読み飛ばす
	/// @returns スキップしたサイズ
	public int skip(int size) throws Exception
	{
		if (size <= 0) { return 0; }

		// 返却サイズ
		int resultSize = 0;

		// streamの残りが無ければ おわり
		int readSize = calcRemainingSize(size);
		while (readSize > 0) {
			if (m_putPtr < m_endPtr) {
				// バッファに残りがある
				int useSize = m_endPtr - m_putPtr; 
				if (useSize >= readSize) {
					// 指定サイズ分渡す
					useSize = readSize;
				}
				m_putPtr += useSize;
				m_totalPutSize += useSize;
				if ((m_streamSize >= 0) && (m_totalPutSize >= m_streamSize)) { m_eof = true; }
				readSize -= useSize;
				resultSize += useSize;
			} else {
				// バッファは空のまま、streamを直接スキップ
				m_putPtr = 0;
				m_endPtr = 0;

				try {
					// Buffered bytes are used first; the rest is skipped on the source directly
					// without refilling the array.
					long actualReadSize = m_srcStream.skip(readSize);
					// A source skip of 0 is taken as end of stream.
					if (actualReadSize == 0) {
						// streamを読みきった？
						m_eof = true;
						if (resultSize == 0) {
							return 0;
						}
						return resultSize;
					}

					// スキップしたサイズを加算
					m_totalReadSize += actualReadSize;
					m_totalPutSize += actualReadSize;
					if ((m_streamSize >= 0) && (m_totalPutSize >= m_streamSize)) { m_eof = true; }
					readSize -= actualReadSize;
					resultSize += actualReadSize;
				} catch (Throwable e) {
					if (resultSize == 0) {
						// 1バイトも読めなかった
						throw new Exception(e);
					}
					return resultSize;
				}
			}
		}

		return resultSize;
	}

	/// @brief 閉じる
	public void close() throws Exception
	{
		// Drops the source and any buffered bytes; calling again only resets the pointers.
		if (null != m_srcStream) {
			m_srcStream.close();
			m_srcStream = null;
		}
		m_putPtr = 0;
		m_endPtr = 0;
	}

	/// @brief 長さ
	public int length()
	{
		// -1 when the size was unknown at construction.
		return m_streamSize;
	}

	/**
	 * Example: streamSize 100, 90 delivered, request 50 gives 10; with an unknown size the request
	 * is returned unchanged.
	 */
	private int calcRemainingSize(int size)
	{
		int resultSize = size;
		if (m_streamSize >= 0) {
			int streamRemain = m_streamSize - m_totalPutSize;
			if (streamRemain < resultSize) {
				resultSize = streamRemain;
			}
		}
		return resultSize;
	}

	/// @brief eofか
	public boolean eof()
	{
		return m_eof;
	}

	// ------------------------------------
	// private

	// native
	private static native boolean nativeClassInit();

	// member
	private InputStream m_srcStream;
	private int m_streamSize; /// 結果的に読めるサイズ
	private int m_totalReadSize; /// 実際読み込んだ総計
	private int m_totalPutSize; /// 取り出した総計
	private byte[] m_buffer = new byte[65536];
	private int m_putPtr;	/// 読み位置
	private int m_endPtr;	/// 次に読み込めるところ＋1
	private boolean m_eof;

	static {
		if (!nativeClassInit()) {
			throw new RuntimeException("ByteBufferInputStream#nativeClassInit failed");
		}
	}
}
