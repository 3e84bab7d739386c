/*
 * Tests ImageWatermarker on grey JPEGs made by TestImages by reading back the written file and
 * sampling the blue channel of its pixels. Values are compared with a tolerance of 6 because JPEG
 * compression shifts them slightly.
 */
package qualavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class ImageWatermarkerTest extends SettingsRestoringTest {
	@Test
	public void drawsBoxAndTextAndResizes() throws Exception {
		File in = TestImages.jpeg(tmp.newFile("in.jpg"), 400, 200);
		File out = tmp.newFile("out.jpg");
		ImageWatermarker wm = new ImageWatermarker(in, out);
		wm.setAlignment(0, 0, ImageWatermarker.CENTER, ImageWatermarker.CENTER);
		wm.setBackground(60, 40, Color.white, 0.5f, 10);
		wm.setText("Line 1ÕÒLine 2", ImageWatermarker.CENTER, ImageWatermarker.CENTER, new Font("Serif", Font.BOLD, 12),
				Color.black, 1.0f);
		wm.setResize(200);
		wm.doWatermark(in, out);

		BufferedImage result = ImageIO.read(out);
		// Resizing 400 x 200 to 200 keeps the aspect, so the height halves to 100.
		assertEquals(200, result.getWidth());
		assertEquals(100, result.getHeight());
		int corner = result.getRGB(2, 2) & 0xff;
		// Color.gray is 128 in each channel, and this corner lies outside the box.
		assertEquals(128, corner, 6);
		// the 60 x 40 box, centred on the resized image, lightens the middle; the text darkens part
		// of it
		int lightest = 0, darkest = 255;
		// The box spans x 70..130 and y 30..70, and the loop stays two pixels inside its edges.
		// White at half opacity over 128 gives about 191, which is above 170.
		for (int x = 72; x < 128; x++)
			for (int y = 32; y < 68; y++) {
				int v = result.getRGB(x, y) & 0xff;
				lightest = Math.max(lightest, v);
				darkest = Math.min(darkest, v);
			}
		assertTrue("box drawn: " + lightest, lightest > 170);
		assertTrue("text drawn: " + darkest, darkest < 60);

		// an input that is no JPEG writes nothing, not the previous image
		File none = new File(tmp.getRoot(), "none.jpg");
		wm.doWatermark(tmp.newFile("notes.txt"), none);
		assertFalse(none.exists());
	}

	@Test
	public void rightAndBottomMarginsKeepTheBoxInside() throws Exception {
		File in = TestImages.jpeg(tmp.newFile("in.jpg"), 200, 100);
		File out = tmp.newFile("out.jpg");
		ImageWatermarker wm = new ImageWatermarker(in, out);
		// With 10 px margins, the box's right edge lands at 200 - 10 = 190 and its bottom at 100 -
		// 10 = 90.
		wm.setAlignment(10, 10, ImageWatermarker.BOTTOM, ImageWatermarker.RIGHT);
		wm.setBackground(60, 40, Color.white, 1.0f, 0);
		wm.doWatermark(in, out);

		BufferedImage result = ImageIO.read(out);
		// the box spans x 130..190 and y 50..90
		assertEquals(255, result.getRGB(160, 70) & 0xff, 6);
		// This point lies in the margin outside the box, so it stays grey.
		assertEquals(128, result.getRGB(195, 95) & 0xff, 6);
	}

	@Test
	public void embedsThumbnailAndKeepsTheInput() throws Exception {
		File in = TestImages.jpeg(tmp.newFile("in.jpg"), 300, 150);
		File out = tmp.newFile("out.jpg");
		ImageWatermarker wm = new ImageWatermarker(in, out);
		wm.embedThumbnail(60);
		assertTrue(wm.saveImage());

		ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(out)) {
			reader.setInput(iis);
			// The JPEG reader reports the thumbnails stored with the first image; one is expected,
			// 60 px wide.
			assertEquals(1, reader.getNumThumbnails(0));
			assertEquals(60, reader.getThumbnailWidth(0, 0));
		}

		// Saving over the input file is refused, so saveImage returns false.
		wm.setOutput(in);
		assertFalse(wm.saveImage());
	}
}
