/*
 * Exercises how DataBase fills table info from a points file, and its query, against a live
 * MariaDB server. A second JDBC connection empties info before each test and reads the Data column
 * itself. Each row holds the points of one Hilbert code as "x,y,z;" items, and the counts asserted
 * are rows, not points.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import algorithm.Hilbert;

/**
 * Runs against the MariaDB server that db/start.sh starts.
 */
public class DataBaseTest {

	private static final String URL = "jdbc:mysql://localhost:3306/hilbert?allowLoadLocalInfile=true";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Hilbert hilbert = new Hilbert(3, new Point(0, 0, 0), 100);
	private DataBase db = new DataBase(URL, hilbert);
	private Connection conn;
	private String tempDir;

	@Before
	public void setUp() throws Exception {
		conn = DriverManager.getConnection(URL, "root", "DB_PASSWORD");
		// Emptied so counts see only this test's rows.
		conn.createStatement().executeUpdate("delete from info");
		tempDir = folder.newFolder("temp").getPath();
		db.open();
	}

	@After
	public void tearDown() throws Exception {
		// Dropped here so the batch test's failing trigger reaches no other test.
		conn.createStatement().executeUpdate("drop trigger if exists fail_one_row");
		db.close();
		conn.close();
	}

	private String points(String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	/** Ten points in ten leaf cells, the first two sharing their cell with one more point each. */
	private String tenCodes() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			// i%8 gives x centres -87.5 to 87.5, and i/8 moves i = 8 and 9 up to y 37.5, so there
			// are ten distinct cells.
			lines.add((i % 8 * 25 - 87.5) + "," + (i / 8 * 25 + 12.5) + ",12.5");
		}
		// These share the cells of i = 0 and i = 1: twelve points, ten rows.
		lines.add("-90,10,10");
		lines.add("-60,20,20");
		return points(lines.toArray(new String[0]));
	}

	private List<String> rows() throws Exception {
		List<String> data = new ArrayList<String>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select Data from info")) {
			while (rs.next()) {
				data.add(rs.getString(1));
			}
		}
		return data;
	}

	private void assertStoredTenCodes() throws Exception {
		List<String> rows = rows();
		assertEquals(10, rows.size());
		// Points are joined in file order and printed by Point.toString, so -90 is stored as
		// -90.0.
		assertTrue(rows.contains("-87.5,12.5,12.5;-90.0,10.0,10.0;"));
		assertTrue(rows.contains("-62.5,12.5,12.5;-60.0,20.0,20.0;"));
		assertTrue(rows.contains("-62.5,37.5,12.5;"));
	}

	@Test
	public void deprecatedInsertAppendsPointsOfTheSameCode() throws Exception {
		// The first two points share a level-0 code and -50,-50,-50 has its own, so there are two
		// rows.
		db.insert(points("12.5,12.5,12.5", "13,14,15", "-50,-50,-50"), 0, 100);
		List<String> rows = rows();
		assertEquals(2, rows.size());
		assertTrue(rows.contains("12.5,12.5,12.5;13.0,14.0,15.0;"));
	}

	@Test
	public void insertByPartitionsMergesPointsOfACode() throws Exception {
		assertEquals(10, db.insert(tenCodes(), 0, tempDir, 100, 3));
		assertStoredTenCodes();
	}

	@Test
	public void batchInsertStoresFullBatchesAndTheRemainder() throws Exception {
		// Ten rows in batches of 4 go as 4, 4 and a remainder of 2.
		assertEquals(10, db.batchInsert(tenCodes(), 0, tempDir, 100, 1, 4));
		assertStoredTenCodes();

		// A failed batch loses its own rows only: the next batch and the remainder still go in.
		conn.createStatement().executeUpdate("delete from info");
		conn.createStatement().executeUpdate("create trigger fail_one_row before insert on info for each row"
				+ " if NEW.Data = '-12.5,12.5,12.5;' then signal sqlstate '45000'; end if");
		db.batchInsert(tenCodes(), 0, tempDir, 100, 1, 4);
		List<String> rows = rows();
		// Only the batch of four holding the failing row is lost: 10 - 4 = 6.
		assertEquals(6, rows.size());
		assertTrue(rows.contains("12.5,12.5,12.5;"));
	}

	@Test
	public void loadFillsInfoFromTheLoadFile() throws Exception {
		assertEquals(10, db.load(tenCodes(), 0, tempDir, 100, 2));
		assertStoredTenCodes();
	}

	@Test
	public void partitionAndLoadFilesHaveTheirLineFormats() throws Exception {
		String src = tenCodes();
		db.writePartitions(src, 1, tempDir, hilbert, 100, 2);
		for (int i = 0; i < 2; i++) {
			for (String line : Files.readAllLines(new File(tempDir, "hilbert.part." + i).toPath())) {
				// Lines read "high,low x|y|z", and each code's mod 2 equals its file's index.
				assertTrue(line, line.matches("\\d+,\\d+ -?[\\d.]+\\|-?[\\d.]+\\|-?[\\d.]+"));
				assertEquals(i, Code.valueOf(line.split(" ")[0]).mod(2));
			}
		}
		assertEquals(10, db.writeLoadFile(src, 1, tempDir, 100, 2));
		List<String> lines = Files.readAllLines(new File(tempDir, "load.file").toPath());
		assertEquals(10, lines.size());
		for (String line : lines) {
			// The first field is the high word, 1L << 32 at level 1. It is followed by a digits
			// field, then a field of digits with dashes, colons, dots or spaces, then the points.
			assertTrue(line, line.matches((1L << 32) + "\\|\\d+\\|[-\\d: .]+\\|(-?[\\d.]+,-?[\\d.]+,-?[\\d.]+;)+"));
		}
	}

	@Test
	public void queryReturnsThePointsOfTheBoxCellsOnce() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i choose 12.5 or 37.5 for x, y and z, giving one point per cell
			// centre in [0,50]^3.
			lines.add(((i & 1) * 25 + 12.5) + "," + ((i >> 1 & 1) * 25 + 12.5) + "," + ((i >> 2) * 25 + 12.5));
		}
		lines.add("-60,-60,-60");
		db.insert(points(lines.toArray(new String[0])), 0, tempDir, 100, 2);

		List<Point> found = db.query(0, new Point(0, 0, 0), new Point(50, 50, 50));
		List<String> text = new ArrayList<String>();
		for (Point p : found) {
			text.add(p.toString());
		}
		// Both sides are sorted so the comparison ignores order.
		text.sort(null);
		lines.remove("-60,-60,-60");
		lines.sort(null);
		assertEquals(lines, text);
		assertTrue(db.query(0, new Point(50, 50, 50), new Point(0, 0, 0)).isEmpty());

		// At depth 22 the first digit lies in the high word, so this box's range runs from high 3 to
		// high 4 with the low word wrapping.
		DataBase deep = new DataBase(URL, new Hilbert(new Point(0, 0, 0), 100, 22));
		deep.open();
		// The points are the box's two corners, differing only in the sign of x, and both must
		// come back.
		deep.insert(points("-0.00001,-99.99999,-0.00001", "0.00001,-99.99999,-0.00001"), 1, tempDir, 100, 1);
		assertEquals(2, deep.query(1, new Point(-0.00001, -99.99999, -0.00001),
				new Point(0.00001, -99.99999, -0.00001)).size());
		deep.close();
	}
}
