package qualavo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies and deletes files and folders.
 */
public class FileCopy {

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		Files.delete(f.toPath());
	}

	/**
	 * Copies a file to a file, or the contents of a folder into a folder, recursively.
	 */
	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File c : from.listFiles())
				copy(c, new File(to, c.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void copy(String from, String to) throws IOException {
		copy(new File(from), new File(to));
	}
}
