/*
 * Turns the data and format name in an intent's extras into an image of the code. The constructor
 * reads ENCODE_DATA and ENCODE_FORMAT, falling back to QR_CODE when the name is missing or
 * unknown. encodeAsBitmap then asks ZXing for a matrix of modules and paints each one black or
 * white into an ARGB bitmap.
 */
package com.evlalio.zxing.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the text of an encode intent (extras ENCODE_DATA, ENCODE_FORMAT) as a black on white
 * code bitmap of dimension x dimension pixels.
 */
public final class QRCodeEncoder {

	/**
	 * Opaque white and opaque black, in ARGB form.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private final String contents;
	private final BarcodeFormat format;
	/**
	 * Side length in pixels requested for both width and height.
	 */
	private final int dimension;

	/** Only text is encoded here, so useVCard (for contact data) changes nothing. */
	public QRCodeEncoder(Context ctx, Intent intent, int dimension, boolean useVCard) {
		this.dimension = dimension;
		// A null intent leaves no contents, and encodeAsBitmap then returns null.
		this.contents = intent == null ? null : intent.getStringExtra("ENCODE_DATA");
		BarcodeFormat f = BarcodeFormat.QR_CODE;
		String name = intent == null ? null : intent.getStringExtra("ENCODE_FORMAT");
		if (name != null) {
			try {
				// valueOf needs the exact enum name, for example "QR_CODE". Any other text throws
				// and is caught.
				f = BarcodeFormat.valueOf(name);
			} catch (IllegalArgumentException e) {
				// Unknown format: QR code.
			}
		}
		this.format = f;
	}

	/** null when the intent has no data. */
	public Bitmap encodeAsBitmap() throws WriterException {
		if (contents == null || contents.isEmpty()) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// The UTF-8 hint is added only when the text has characters outside ISO-8859-1. Latin-1
		// text is encoded without the hint.
		if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(contents)) {
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		}
		// Leaves a quiet zone of one module around the code.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
		} catch (IllegalArgumentException e) {
			// e.g. contents a format cannot hold
			throw new WriterException(e);
		}
		// The bitmap takes the matrix's own size, as ZXing returned it, and not the requested
		// dimension.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Pixels are stored row by row, so the pixel at (x, y) is at index y * width + x.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A stride equal to the width matches the row-by-row array built above.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
