/*
 * Runs a three-line command file through BatchExec and checks three things: the #-prefixed line is
 * skipped, @@fnmx becomes IMG_0042, and the sleep ends once the 1500 ms wait limit passes.
 */
package qualavo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BatchExecTest extends SettingsRestoringTest {
	@Test
	public void runsFilledCommandsSkipsCommentsAndKillsSlowOnes() throws Exception {
		File dir = tmp.getRoot();
		File batch = tmp.newFile("run.txt");
		Files.write(batch.toPath(), ("#touch " + dir + "/comment\n" + "touch " + dir + "/@@fnmx\n" + "sleep 30\n")
				.getBytes());
		StringReplacer r = new StringReplacer("@@");
		r.setImageFile(new File("photos/IMG_0042.jpg"));
		QualaVoMain.properties.setProperty("batchExecWaitMillis", "1500");

		long start = System.currentTimeMillis();
		BatchExec.execFile(batch, r);
		long took = System.currentTimeMillis() - start;

		assertTrue(new File(dir, "IMG_0042").exists());
		assertFalse(new File(dir, "comment").exists());
		// Ten seconds is far below the thirty-second sleep, so passing shows the sleep was cut
		// short.
		assertTrue("took " + took, took < 10000);
	}
}
