package qualavo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Makes the JPEGs the tests read. */
class TestImages {

	/** A grey JPEG of the given size. */
	static File jpeg(File f, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.gray);
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** A JPEG whose EXIF block holds one tag, Model. */
	static File jpegWithModel(File f, String model) throws IOException {
		byte[] jpg = Files.readAllBytes(jpeg(f, 64, 48).toPath());
		byte[] value = (model + "\0").getBytes("US-ASCII");
		// big-endian TIFF header, IFD0 at offset 8 with one entry: 0x0110 ASCII, value at 26
		ByteBuffer tiff = ByteBuffer.allocate(26 + value.length);
		tiff.put("MM".getBytes()).putShort((short) 42).putInt(8).putShort((short) 1);
		tiff.putShort((short) 0x0110).putShort((short) 2).putInt(value.length).putInt(26).putInt(0).put(value);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpg, 0, 2);
		int length = 2 + 6 + tiff.capacity();
		out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length });
		out.write("Exif\0\0".getBytes());
		out.write(tiff.array());
		out.write(jpg, 2, jpg.length - 2);
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}
}
