package com.ixnoza.lwp.common;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes an animated GIF89a: every frame is mapped to one global 256-colour table (3 bits red,
 * 3 green, 2 blue) and LZW-compressed. The size comes from the first frame.
 */
public class AnimatedGifEncoder {
	private OutputStream out;
	private int repeat = -1;
	private int delay = 0;
	private boolean headerWritten = false;

	public boolean start(OutputStream os) {
		out = os;
		headerWritten = false;
		return os != null;
	}

	/**
	 * 0 loops forever, n &gt; 0 plays n more times; -1 (the default) writes no loop count.
	 */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	/**
	 * The frame delay, in hundredths of a second, follows from the frames per second.
	 */
	public void setFrameRate(float fps) {
		if (fps > 0f)
			delay = Math.round(100f / fps);
	}

	public boolean addFrame(Bitmap frame) {
		if (out == null || frame == null)
			return false;
		try {
			int width = frame.getWidth(), height = frame.getHeight();
			if (!headerWritten) {
				writeHeader(width, height);
				headerWritten = true;
			}
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);
			// graphic control extension: no disposal, no transparency, the frame delay
			out.write(new byte[] { 0x21, (byte) 0xF9, 4, 0 });
			writeShort(delay);
			out.write(new byte[] { 0, 0 });
			// image descriptor: the whole canvas, no local colour table
			out.write(0x2C);
			writeShort(0);
			writeShort(0);
			writeShort(width);
			writeShort(height);
			out.write(0);
			writeImageData(pixels);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (out == null)
			return false;
		try {
			out.write(0x3B);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			out = null;
		}
	}

	private void writeHeader(int width, int height) throws IOException {
		out.write("GIF89a".getBytes("US-ASCII"));
		writeShort(width);
		writeShort(height);
		// global colour table of 256 entries, 8 bits of colour resolution
		out.write(new byte[] { (byte) 0xF7, 0, 0 });
		for (int i = 0; i < 256; i++) {
			out.write(((i >> 5) & 7) * 255 / 7);
			out.write(((i >> 2) & 7) * 255 / 7);
			out.write((i & 3) * 255 / 3);
		}
		if (repeat >= 0) {
			out.write(new byte[] { 0x21, (byte) 0xFF, 11 });
			out.write("NETSCAPE2.0".getBytes("US-ASCII"));
			out.write(new byte[] { 3, 1 });
			writeShort(repeat);
			out.write(0);
		}
	}

	/**
	 * The nearest entry of the 3-3-2 colour table.
	 */
	static int colorIndex(int argb) {
		int r = ((argb >> 16) & 0xFF) * 7 + 127, g = ((argb >> 8) & 0xFF) * 7 + 127, b = (argb & 0xFF) * 3 + 127;
		return (r / 255) << 5 | (g / 255) << 2 | b / 255;
	}

	private void writeImageData(int[] pixels) throws IOException {
		final int clear = 256, end = 257;
		out.write(8);
		BitWriter bits = new BitWriter();
		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		int codeSize = 9, next = end + 1;
		bits.write(clear, codeSize);
		int prefix = colorIndex(pixels[0]);
		for (int i = 1; i < pixels.length; i++) {
			int k = colorIndex(pixels[i]);
			Integer code = table.get(prefix << 8 | k);
			if (code != null) {
				prefix = code;
				continue;
			}
			bits.write(prefix, codeSize);
			if (next < 4096) {
				table.put(prefix << 8 | k, next++);
				if (next > (1 << codeSize) && codeSize < 12)
					codeSize++;
			} else {
				bits.write(clear, codeSize);
				table.clear();
				next = end + 1;
				codeSize = 9;
			}
			prefix = k;
		}
		bits.write(prefix, codeSize);
		bits.write(end, codeSize);
		bits.flush();
		out.write(0);
	}

	private void writeShort(int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	/**
	 * Packs codes least significant bit first into data sub-blocks of up to 255 bytes.
	 */
	private class BitWriter {
		private final byte[] block = new byte[255];
		private int count = 0, current = 0, bitCount = 0;

		void write(int code, int size) throws IOException {
			current |= code << bitCount;
			bitCount += size;
			while (bitCount >= 8) {
				writeByte(current & 0xFF);
				current >>>= 8;
				bitCount -= 8;
			}
		}

		private void writeByte(int b) throws IOException {
			block[count++] = (byte) b;
			if (count == block.length)
				flushBlock();
		}

		private void flushBlock() throws IOException {
			if (count > 0) {
				out.write(count);
				out.write(block, 0, count);
				count = 0;
			}
		}

		void flush() throws IOException {
			if (bitCount > 0)
				writeByte(current & 0xFF);
			bitCount = 0;
			current = 0;
			flushBlock();
		}
	}
}
