package qualavo;

import java.io.File;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;

/**
 * Reads a named metadata tag of an image.
 */
public class GenericImageMetadataReader {

	/**
	 * The description of the first tag called name, such as "Model"; "" where the image has none
	 * or cannot be read.
	 */
	public static String getImageMetadata(File image, String name) {
		try {
			for (Directory d : ImageMetadataReader.readMetadata(image).getDirectories())
				for (Tag t : d.getTags())
					if (t.getTagName().equals(name) && t.getDescription() != null)
						return t.getDescription();
		} catch (Exception e) {
			System.out.println("Could not read metadata of " + image + ": " + e.getMessage());
		}
		return "";
	}
}
