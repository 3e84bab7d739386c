package qualavo;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Scales images so that their longer side is a given size, keeping the aspect.
 */
public class ThumbnailGenerator {

	/**
	 * Reads in, writes the scaled image to out as JPEG and returns it.
	 */
	public static BufferedImage generateThumbnail(File in, File out, int size) throws IOException {
		BufferedImage thumb = generateThumbnail(ImageIO.read(in), size);
		ImageIO.write(thumb, "jpg", out);
		return thumb;
	}

	public static BufferedImage generateThumbnail(BufferedImage img, int size) {
		int w = img.getWidth(), h = img.getHeight();
		if (w >= h) {
			h = Math.max(1, Math.round((float) h * size / w));
			w = size;
		} else {
			w = Math.max(1, Math.round((float) w * size / h));
			h = size;
		}
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return thumb;
	}
}
