import java.io.File;
import java.util.List;

import algorithm.Hilbert;
import algorithm.ISample;
import algorithm.RandomSample;
import storage.DataBase;
import storage.Point;

/**
 * Samples a points file into level files, loads every level into MariaDB and prints the points
 * that a box query returns. Arguments: points file, work directory, level, then the box as
 * leftBottom x y z and rightTop x y z.
 */
public class Example {

	public static void main(String[] args) {
		String src = args[0];
		String workDir = args[1];
		int level = Integer.parseInt(args[2]);
		Point leftBottom = new Point(Double.parseDouble(args[3]), Double.parseDouble(args[4]),
				Double.parseDouble(args[5]));
		Point rightTop = new Point(Double.parseDouble(args[6]), Double.parseDouble(args[7]),
				Double.parseDouble(args[8]));
		new File(workDir).mkdirs();

		ISample sample = new RandomSample();
		sample.fileToFile(src, workDir);

		// Points must lie in [-100,100]^3.
		Hilbert hilbert = new Hilbert(6, new Point(0, 0, 0), 100);
		DataBase db = new DataBase("jdbc:mysql://localhost:3306/hilbert?allowLoadLocalInfile=true", hilbert);
		db.open();
		for (File file : new File(workDir).listFiles((dir, name) -> name.matches("level-\\d+\\.data"))) {
			int fileLevel = Integer.parseInt(file.getName().replaceAll("\\D", ""));
			db.load(file.getPath(), fileLevel, workDir, Integer.MAX_VALUE, 1);
		}

		List<Point> points = db.query(level, leftBottom, rightTop);
		for (Point p : points) {
			System.out.println(p);
		}
		System.out.println(points.size() + " points");
		db.close();
	}
}
