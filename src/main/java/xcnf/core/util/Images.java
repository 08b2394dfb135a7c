/*
 * The image is decoded from the full byte array, and the same bytes are scanned for the EXIF
 * orientation. The scan walks the JPEG segments, enters the TIFF block in the EXIF segment, and
 * finds the orientation entry. Orient then draws the image through a matching transform.
 */
package xcnf.core.util;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Reads images upright: a JPEG photo whose EXIF data tell that the camera was turned is turned
 * back.
 */
public final class Images {

	private static final int ORIENTATION_TAG = 0x0112;

	private Images() {
	}

	public static BufferedImage readWithOrientation(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return readWithOrientation(in);
		}
	}

	/** Returns the image, or null when no image reader accepts the data. */
	public static BufferedImage readWithOrientation(InputStream in) throws IOException {
		byte[] data = in.readAllBytes();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		return image == null ? null : orient(image, exifOrientation(data));
	}

	/** The EXIF orientation (1 to 8) of JPEG data, 1 (upright) where there is none. */
	static int exifOrientation(byte[] d) {
		// Data that do not start with the JPEG start marker are taken as upright.
		if (d.length < 4 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xFF) != 0xD8) {
			return 1;
		}
		int pos = 2;
		while (pos + 4 <= d.length && (d[pos] & 0xFF) == 0xFF) {
			int marker = d[pos + 1] & 0xFF;
			int length = ((d[pos + 2] & 0xFF) << 8) | (d[pos + 3] & 0xFF);
			// The TIFF header starts 10 bytes into the segment: 2 bytes for the marker, 2 for the
			// length, 4 for "Exif" and 2 padding bytes. The segment end is capped at the data
			// length.
			if (marker == 0xE1 && pos + 10 <= d.length && new String(d, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("Exif")) {
				return orientationOfTiff(d, pos + 10, Math.min(d.length, pos + 2 + length));
			}
			if (marker == 0xDA) {
				break;
			}
			// The length counts its own two bytes but not the marker, so the next marker is at pos
			// + 2 + length.
			pos += 2 + length;
		}
		return 1;
	}

	private static int orientationOfTiff(byte[] d, int tiff, int end) {
		if (tiff + 8 > end) {
			return 1;
		}
		boolean little = d[tiff] == 'I';
		// The first directory offset is relative to the TIFF header. A 4-byte value with its top
		// bit set reads as negative, which the ifd < tiff check rejects.
		int ifd = tiff + read(d, tiff + 4, 4, little);
		if (ifd + 2 > end || ifd < tiff) {
			return 1;
		}
		int entries = read(d, ifd, 2, little);
		for (int i = 0; i < entries; i++) {
			// Each entry has 12 bytes: tag (2), type (2), count (4), value (4). The short
			// orientation value sits at entry + 8.
			int entry = ifd + 2 + i * 12;
			if (entry + 12 > end) {
				break;
			}
			if (read(d, entry, 2, little) == ORIENTATION_TAG) {
				int orientation = read(d, entry + 8, 2, little);
				return orientation >= 1 && orientation <= 8 ? orientation : 1;
			}
		}
		return 1;
	}

	private static int read(byte[] d, int offset, int length, boolean little) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			// Example: bytes 0x12 0x34 read big-endian give 0x1234 and read little-endian give
			// 0x3412.
			int b = d[offset + (little ? length - 1 - i : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	/** Turns and mirrors the image as the EXIF orientation asks. */
	static BufferedImage orient(BufferedImage image, int orientation) {
		if (orientation <= 1) {
			return image;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		// Orientations 5 to 8 turn by a quarter, so the result swaps width and height.
		boolean swap = orientation >= 5;
		AffineTransform t = new AffineTransform();
		switch (orientation) {
			case 2 -> { t.translate(w, 0); t.scale(-1, 1); }
			case 3 -> { t.translate(w, h); t.rotate(Math.PI); }
			case 4 -> { t.translate(0, h); t.scale(1, -1); }
			case 5 -> t.setTransform(0, 1, 1, 0, 0, 0);
			case 6 -> { t.translate(h, 0); t.rotate(Math.PI / 2); }
			// This maps (x, y) to (h - y, w - x).
			case 7 -> t.setTransform(0, -1, -1, 0, h, w);
			case 8 -> { t.translate(0, w); t.rotate(3 * Math.PI / 2); }
			default -> { }
		}
		BufferedImage result = new BufferedImage(swap ? h : w, swap ? w : h,
				image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
		Graphics2D g = result.createGraphics();
		try {
			g.drawImage(image, t, null);
		} finally {
			g.dispose();
		}
		return result;
	}
}
