/*
 * Renders one character at a time into an 8-bit alpha bitmap with an Android Paint, then copies
 * the pixels into a direct ByteBuffer for other code to read. The static initialaize must run
 * before any constructor, because the constructor loads asset fonts through the context it stores.
 * The buffer is sized once from the font metrics. Each writeChar overwrites the buffer and records
 * that character and its advance width, which the getters then report.
 */
package jp.brivibex.msf_lib.draw.ttgl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TTGLFontContext
{
	/// @brief コンストラクタ
	/// size:フォントサイズ(ドット数)
	/// isBold:true→太文字
	/// fontname:空でなければassetsのフォントを使う
	public TTGLFontContext(int size, boolean isBold, String fontname)
	{
		m_paint.setTextSize(size);
		m_paint.setColor(0xffffffff);
		m_paint.setAlpha(255);
		m_paint.setAntiAlias(true);

		if (fontname.length() > 0) {
			m_paint.setFakeBoldText(false);
			// Needs initialaize to have set m_context first; an asset font turns fake bolding off,
			// so isBold is ignored on this path.
			Typeface font = Typeface.createFromAsset(m_context.getAssets(), fontname);
			m_paint.setTypeface(font);
		} else {
			m_paint.setFakeBoldText(isBold);
		}
		// Metrics are read once the typeface is set, so the buffer height follows the font in use.
		m_paint.getFontMetricsInt(m_fm);

		// top is negative (above the baseline) and bottom positive, so this is the full line
		// height; for example top -11 and bottom 3 give 14, and the width below then rounds up to
		// 16.
		m_bufferH = m_fm.bottom - m_fm.top;
		m_bufferW = ((m_bufferH + 3) & ~3);	// 幅は4の倍数に切り上げる

		m_bitmap = Bitmap.createBitmap(m_bufferW, m_bufferH, Bitmap.Config.ALPHA_8);
		// ALPHA_8 rows may be padded, so the bitmap's real row stride becomes the width; the
		// direct buffer sized from it must match for copyPixelsToBuffer to fit.
		m_bufferW = m_bitmap.getRowBytes();

		m_canvas = new Canvas(m_bitmap);

		int bufferSize = m_bufferH * m_bufferW;
		m_buffer = ByteBuffer.allocateDirect(bufferSize);

		// The reported height stays the buffer height for every character; only the width changes
		// per character.
		m_currentCharH = m_bufferH;
	}

	public static void initialaize(Context context)
	{
		m_context = context;
		if (!nativeClassInit()) {
				throw new RuntimeException("TTGLFontContext#nativeClassInit failed");
		}
	}

	/// @brief 内部バッファ取得
	public ByteBuffer getBuffer()
	{
		return m_buffer;
	}

	/// @brief 内部バッファ幅
	public int getBufferW()
	{
		return m_bufferW;
	}

	/// @brief 内部バッファ高さ
	public int getBufferH()
	{
		return m_bufferH;
	}

	/// @brief 最後に書き込んだ文字の文字コード(UNICODE)
	public char getCurrentChar()
	{
		return m_currentChar;
	}

	/// @brief 最後に書き込んだ文字の幅
	public int getCurrentCharW()
	{
		return m_currentCharW;
	}

	/// @brief 最後に書き込んだ文字の高さ
	public int getCurrentCharH()
	{
		return m_currentCharH;
	}

	/// @brief 文字の幅
	public int charWidth(char c)
	{
		// The single-element scratch arrays, canvas and bitmap are shared, so width queries and
		// drawing lock on the same object.
		synchronized (m_charBuff) {
			m_charBuff[0] = c;
			m_paint.getTextWidths(m_charBuff, 0, 1, m_stringWidthBuff);
			// Rounds the advance up unless its fraction is below 0.1: 7.2 gives 8, 7.05 gives 7.
			return (int)(m_stringWidthBuff[0] + 0.9f);
		}
	}

	/// @brief 文字を内部に描画
	public void writeChar(char c)
	{
		synchronized (m_charBuff) {
			// canvasをクリア
			m_canvas.drawColor(0, PorterDuff.Mode.SRC);

			// 文字を描画
			m_charBuff[0] = c;
			// Drawing with the baseline at -top puts the font's highest ascent at row 0.
			m_canvas.drawText(m_charBuff, 0, 1, 0.0f, -m_fm.top, m_paint);

			// 外部バッファにコピー
			((Buffer) m_buffer).clear();
			// clear beforehand puts the position at 0 so the copy fills from the start, and
			// position(0) afterwards lets readers start at the first pixel.
			m_bitmap.copyPixelsToBuffer(m_buffer);
			((Buffer) m_buffer).position(0);

			// 幅とかをセット
			m_paint.getTextWidths(m_charBuff, 0, 1, m_stringWidthBuff);
			m_currentCharW = (int)(m_stringWidthBuff[0] + 0.9f);
			m_currentChar = c;
		}
	}

	/// @brief 上付き線領域幅取得
	public int getAscent()
	{
		// top is negative, so negating it gives the ascent as a positive pixel count.
		return -m_fm.top;
	}

	/// @brief 下付き線領域幅取得
	public int getDescent()
	{
		return m_fm.bottom;
	}

	// private
	private static native boolean nativeClassInit();
	private static Context m_context;

	// メンバ変数
	private float[] m_stringWidthBuff = new float[1];
	private char[] m_charBuff = new char[1];
	private Paint m_paint = new Paint();
	private Paint.FontMetricsInt m_fm = new Paint.FontMetricsInt();
	private Bitmap m_bitmap;
	private Canvas m_canvas;
	private ByteBuffer m_buffer;
	private char m_currentChar;
	private int m_currentCharW;
	private int m_currentCharH;
	private int m_bufferW;
	private int m_bufferH;
}
