/*
 * Feeds RandomSample 600 distinct lines in a temporary folder and reads back the level files it
 * writes, named level-N.data, checking each file's line count.
 */
package algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomSampleTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachLevelIsARandomEighthOfTheLevelAbove() throws Exception {
		List<String> points = new ArrayList<String>();
		// The first coordinate i makes every line unique, so indexOf finds exactly one match.
		for (int i = 0; i < 600; i++) {
			points.add(i + "," + (i % 7) + "," + (i % 11));
		}
		File src = folder.newFile("pts.csv");
		Files.write(src.toPath(), points);
		File dest = folder.newFolder("lv");

		ISample sample = new RandomSample();
		sample.fileToFile(src.getPath(), dest.getPath());

		// Expected sizes drop by a factor of eight with the remainder discarded: 600/8 = 75, 75/8
		// = 9, 9/8 = 1; level 0 keeps all 600.
		int[] sizes = { 1, 9, 75, 600 };
		List<String> above = points;
		for (int level = 3; level >= 0; level--) {
			List<String> lines = Files.readAllLines(new File(dest, "level-" + level + ".data").toPath());
			assertEquals(sizes[level], lines.size());
			int last = 0;
			for (String line : lines) {
				int index = above.indexOf(line);
				assertTrue(line, index >= 0);
				last = Math.max(last, index);
			}
			if (level == 1 || level == 2) {
				assertTrue("level " + level + " holds only the first lines", last > lines.size());
			}
			above = lines;
		}
	}
}
