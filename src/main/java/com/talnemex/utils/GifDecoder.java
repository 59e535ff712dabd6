/*
 * Turns the bytes of a GIF into a list of full-screen bitmaps with their delays. read checks the
 * signature and runs readContents, which walks the block stream: control extensions set the
 * pending disposal, transparency and delay, and each image descriptor decodes its LZW data through
 * decodeImageData, draws it onto one shared canvas and snapshots that canvas as a frame. The read
 * cursor and the LZW tables are instance state, so one decoder must not read two GIFs at once.
 */
package com.talnemex.utils;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * Decodes a whole GIF (87a or 89a) into full-size ARGB frames. Each frame is the logical screen
 * after that image was drawn, with the previous image's disposal method applied first.
 */
public class GifDecoder {
	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;
	private static final int STATUS_OPEN_ERROR = 2;

	/** LZW codes have at most 12 bits. */
	private static final int MAX_CODES = 4096;

	private static final int DISPOSE_BACKGROUND = 2;
	private static final int DISPOSE_PREVIOUS = 3;

	protected Vector<GifFrame> frames = new Vector<GifFrame>();

	private int mWidth;
	private int mHeight;

	// input
	private byte[] mData;
	private int mPos;

	// Graphic Control Extension of the next image
	private int mDispose;
	private boolean mTransparency;
	private int mTransIndex;
	private int mDelay;

	// LZW tables
	private final short[] mPrefix = new short[MAX_CODES];
	private final byte[] mSuffix = new byte[MAX_CODES];
	/**
	 * One slot more than the table, for the byte pushed before a string in the KwKwK case.
	 */
	private final byte[] mStack = new byte[MAX_CODES + 1];

	static class GifFrame {
		Bitmap image;
		/** Display time in milliseconds. */
		int delay;

		GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	/**
	 * Decodes the GIF in data, replacing any frames decoded before.
	 *
	 * @return 0 on success; non-zero when data is not a GIF or holds no complete image
	 */
	public int read(byte[] data) {
		// Frames from an earlier read are freed first, even when this read then fails.
		recycleFrames();
		if (data == null || data.length == 0) {
			return STATUS_OPEN_ERROR;
		}
		mData = data;
		mPos = 0;
		mDispose = 0;
		mTransparency = false;
		mDelay = 0;
		try {
			if (readByte() != 'G' || readByte() != 'I' || readByte() != 'F') {
				return STATUS_FORMAT_ERROR;
			}
			mPos += 3; // version, "87a" or "89a"
			readContents();
		} catch (ArrayIndexOutOfBoundsException e) {
			// Truncated data: the frames completed so far are kept.
		} finally {
			mData = null;
		}
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	public int getFrameCount() {
		return frames.size();
	}

	/**
	 * @return display time of frame n in milliseconds, 0 when there is no such frame
	 */
	public int getDelay(int n) {
		return (n >= 0 && n < frames.size()) ? frames.get(n).delay : 0;
	}

	/**
	 * Returns a copy of frame n, which the caller owns and may recycle; null when there is no such
	 * frame or its bitmap has been recycled.
	 */
	public Bitmap getFrame(int n) {
		if (n < 0 || n >= frames.size()) {
			return null;
		}
		final Bitmap image = frames.get(n).image;
		return (image == null || image.isRecycled()) ? null : image.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Logical screen width. */
	public int getWidth() {
		return mWidth;
	}

	/** Logical screen height. */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * Frees all frame bitmaps; afterwards there are no frames until the next read.
	 */
	public void recycleFrames() {
		for (GifFrame frame : frames) {
			if (frame.image != null) {
				frame.image.recycle();
				frame.image = null;
			}
		}
		frames.clear();
	}

	private void readContents() {
		// Logical Screen Descriptor
		mWidth = readShort();
		mHeight = readShort();
		final int packed = readByte();
		mPos += 2; // background colour index, pixel aspect ratio
		// The low three bits give the table size as 2 << n: n = 7 gives 256 colours, n = 0 gives
		// 2.
		final int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		// A zero-size screen returns before any image, so read reports a format error.
		if (mWidth == 0 || mHeight == 0) {
			return;
		}

		// One canvas persists through the whole stream; createBitmap copies it, so later drawing
		// does not change earlier frames.
		final int[] canvas = new int[mWidth * mHeight];
		int[] saved = null;
		int lastDispose = 0;
		int lastX = 0, lastY = 0, lastW = 0, lastH = 0;

		while (true) {
			final int code = readByte();
			if (code == 0x2C) { // Image Descriptor
				final int ix = readShort();
				final int iy = readShort();
				final int iw = readShort();
				final int ih = readShort();
				final int flags = readByte();
				final int[] table = (flags & 0x80) != 0 ? readColorTable(2 << (flags & 7)) : globalTable;
				// With neither table there is nothing to map indices to, so decoding stops and the
				// earlier frames stand.
				if (table == null) {
					return;
				}
				final byte[] pixels = new byte[iw * ih];
				final int count = decodeImageData(pixels);

				// The previous image's disposal is applied before this one is drawn.
				if (lastDispose == DISPOSE_BACKGROUND) {
					fill(canvas, lastX, lastY, lastW, lastH);
				} else if (lastDispose == DISPOSE_PREVIOUS && saved != null) {
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				}
				if (mDispose == DISPOSE_PREVIOUS) {
					// Saved after the previous disposal and before this image is drawn, so a later
					// restore returns to exactly that state.
					saved = canvas.clone();
				}

				draw(canvas, pixels, count, table, ix, iy, iw, ih, (flags & 0x40) != 0);
				frames.add(new GifFrame(Bitmap.createBitmap(canvas, mWidth, mHeight, Bitmap.Config.ARGB_8888), mDelay));

				lastDispose = mDispose;
				lastX = ix;
				lastY = iy;
				lastW = iw;
				lastH = ih;
				// The control extension applies to one image only.
				mDispose = 0;
				mTransparency = false;
				mDelay = 0;
			} else if (code == 0x21) { // Extension
				final int label = readByte();
				if (label == 0xF9) { // Graphic Control Extension
					final int size = readByte();
					final int gce = readByte();
					mDispose = (gce >> 2) & 7;
					mTransparency = (gce & 1) != 0;
					// The stored delay counts hundredths of a second, so 5 becomes 50 ms.
					mDelay = readShort() * 10;
					mTransIndex = readByte();
					// The block size is normally 4, which skips nothing; extra bytes in a longer
					// block are passed over, and skipBlocks then reads the terminator.
					mPos += size - 4;
				}
				// Any other extension's data is skipped as sub-blocks.
				skipBlocks();
			} else { // 0x3B Trailer, or anything unknown
				return;
			}
		}
	}

	/**
	 * Draws the decoded colour indices into the canvas, clipped to the logical screen; transparent
	 * pixels leave the canvas as it is.
	 */
	private void draw(int[] canvas, byte[] pixels, int count, int[] table, int ix, int iy, int iw, int ih,
			boolean interlaced) {
		int pass = 0, step = interlaced ? 8 : 1, line = 0;
		// Stops at the last row the decoded pixels reach, so a short image leaves the rest of its
		// rectangle untouched.
		for (int row = 0; row < ih && row * iw < count; row++) {
			if (interlaced) {
				// Rows come in four passes: every 8th from 0, every 8th from 4, every 4th from
				// 2, every 2nd from 1.
				while (line >= ih && pass < 3) {
					// Trace for ih = 10: pass 0 draws rows 0 and 8; line reaches 16, so pass 1
					// draws 4, pass 2 draws 2 and 6, and pass 3 draws 1, 3, 5, 7 and 9.
					pass++;
					line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
					step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
				}
			}
			final int y = iy + (interlaced ? line : row);
			line += step;
			// Rows below the screen are skipped, but line has already advanced, so the interlace
			// order is kept.
			if (y >= mHeight) {
				continue;
			}
			final int start = row * iw;
			final int end = Math.min(start + iw, count);
			for (int i = start, x = ix; i < end && x < mWidth; i++, x++) {
				final int index = pixels[i] & 0xFF;
				// Indices past the end of the table are ignored, as when a 2-colour table meets an
				// index up to 255.
				if (!(mTransparency && index == mTransIndex) && index < table.length) {
					canvas[y * mWidth + x] = table[index];
				}
			}
		}
	}

	private void fill(int[] canvas, int x0, int y0, int w, int h) {
		// Clipped like draw; zero is transparent black in ARGB, so the area shows nothing.
		final int right = Math.min(x0 + w, mWidth);
		final int bottom = Math.min(y0 + h, mHeight);
		for (int y = y0; y < bottom; y++) {
			for (int x = x0; x < right; x++) {
				canvas[y * mWidth + x] = 0;
			}
		}
	}

	/**
	 * Decodes the LZW data sub-blocks of one image into pixels.
	 *
	 * @return the number of pixels decoded, less than pixels.length for short data
	 */
	private int decodeImageData(byte[] pixels) {
		final int minCodeSize = readByte();
		// Example: minCodeSize 2 gives clear 4, end 5, first free code 6, and 3-bit codes with
		// mask 7.
		final int clear = 1 << minCodeSize;
		final int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int available = clear + 2;
		int oldCode = -1;
		int first = 0;
		for (int code = 0; code < clear && code < MAX_CODES; code++) {
			mPrefix[code] = 0;
			mSuffix[code] = (byte) code;
		}

		int count = 0;
		int bits = 0, datum = 0;
		int blockLeft = 0;
		// A zero-pixel image decodes nothing, but its sub-blocks are still skipped below.
		boolean done = pixels.length == 0;
		while (!done) {
			// fill the bit buffer from the sub-blocks, least significant bit first
			while (bits < codeSize) {
				if (blockLeft == 0) {
					blockLeft = readByte();
					if (blockLeft == 0) {
						return count; // block terminator before the end code
					}
				}
				// Bytes enter above the bits already held, so codes come out least significant bit
				// first.
				datum |= readByte() << bits;
				bits += 8;
				blockLeft--;
			}
			int code = datum & codeMask;
			datum >>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				available = clear + 2;
				oldCode = -1;
				continue;
			}
			if (code == end || code > available) {
				break;
			}
			if (oldCode == -1) {
				if (code >= clear) {
					break;
				}
				pixels[count++] = mSuffix[code];
				oldCode = first = code;
				done = count >= pixels.length;
				continue;
			}

			final int inCode = code;
			int sp = 0;
			if (code == available) {
				// the KwKwK case: the new string is the old one plus its own first byte
				mStack[sp++] = (byte) first;
				code = oldCode;
			}
			// Walks the prefix chain back to a root byte, pushing suffixes so the string lies
			// reversed on the stack.
			while (code > end) {
				mStack[sp++] = mSuffix[code];
				code = mPrefix[code];
			}
			first = mSuffix[code] & 0xFF;
			mStack[sp++] = (byte) first;

			if (available < MAX_CODES) {
				// The new entry is the previous string plus the first byte of the current one.
				mPrefix[available] = (short) oldCode;
				mSuffix[available] = (byte) first;
				available++;
				// Widens codes when the next free code needs another bit: with mask 7, reaching 8
				// gives 4-bit codes and mask 15. At 4096 the table is full and the size stays at
				// 12.
				if ((available & codeMask) == 0 && available < MAX_CODES) {
					codeSize++;
					codeMask += available;
				}
			}
			oldCode = inCode;

			while (sp > 0 && count < pixels.length) {
				pixels[count++] = mStack[--sp];
			}
			done = count >= pixels.length;
		}
		// the rest of the current sub-block, then the remaining ones
		mPos += blockLeft;
		skipBlocks();
		return count;
	}

	private int[] readColorTable(int size) {
		final int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			final int r = readByte();
			final int g = readByte();
			final int b = readByte();
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	/** Skips data sub-blocks up to and including the block terminator. */
	private void skipBlocks() {
		int size;
		while ((size = readByte()) > 0) {
			mPos += size;
		}
	}

	private int readByte() {
		return mData[mPos++] & 0xFF;
	}

	private int readShort() {
		return readByte() | (readByte() << 8);
	}
}
