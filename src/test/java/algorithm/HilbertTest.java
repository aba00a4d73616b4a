/*
 * Checks Hilbert on a cube of half size 100 at the origin: octant numbering by getCode, the vertex
 * walk, and that getRange covers a box. A code counts as covered when it lies between a range's
 * begin and end, both inclusive.
 */
package algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import storage.Code;
import storage.Point;
import storage.Range;

public class HilbertTest {

	private static final Point ORIGIN = new Point(0, 0, 0);

	private static void assertInSomeRange(List<Range> ranges, Code code) {
		assertTrue(code.toString(), ranges.stream().anyMatch(
				r -> r.getBegin().compareTo(code) <= 0 && code.compareTo(r.getEnd()) <= 0));
	}

	@Test
	public void getCodeNumbersOctantsInCornerOrder() {
		Hilbert hilbert = new Hilbert(1, ORIGIN, 100);
		// Consecutive corners differ in one coordinate's sign, so codes 0 to 7 step between
		// neighbouring octants; the high word is level 2 shifted left 32 bits.
		double[][] corners = { { -50, 50, -50 }, { -50, 50, 50 }, { -50, -50, 50 }, { -50, -50, -50 },
				{ 50, -50, -50 }, { 50, -50, 50 }, { 50, 50, 50 }, { 50, 50, -50 } };
		for (int i = 0; i < corners.length; i++) {
			Code code = hilbert.getCode(new Point(corners[i][0], corners[i][1], corners[i][2]), 2);
			assertEquals(i, code.getLow());
			assertEquals(2L << 32, code.getHigh());
		}
		// A point past the cube's edge gets 8, one past the last octant.
		assertEquals(8, hilbert.getCode(new Point(150, 0, 0), 0).getLow());
	}

	@Test
	public void getVerticesFollowTheCurve() {
		for (int depth = 2; depth <= 3; depth++) {
			Hilbert hilbert = new Hilbert(depth, ORIGIN, 100);
			List<Point> vertices = hilbert.getVertices();
			assertEquals(1 << (3 * depth), vertices.size());
			for (int i = 0; i < vertices.size(); i++) {
				assertEquals(i, hilbert.getCode(vertices.get(i), 0).getLow());
				if (i > 0) {
					Point a = vertices.get(i - 1), b = vertices.get(i);
					double step = Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY())
							+ Math.abs(a.getZ() - b.getZ());
					// Consecutive vertices lie getMinSize apart when their coordinate differences
					// are summed.
					assertEquals(hilbert.getMinSize(), step, 1e-9);
				}
			}
		}
	}

	@Test
	public void getRangeCoversEveryPointOfTheBox() {
		Hilbert hilbert = new Hilbert(3, ORIGIN, 100);
		List<Range> ranges = hilbert.getRange(1, new Point(-30, -10, 5), new Point(20, 40, 60));
		// Steps of 5 include both bounds, so cells on the box faces are tested too.
		for (double x = -30; x <= 20; x += 5) {
			for (double y = -10; y <= 40; y += 5) {
				for (double z = 5; z <= 60; z += 5) {
					assertInSomeRange(ranges, hilbert.getCode(new Point(x, y, z), 1));
				}
			}
		}
		// A box with its corners swapped yields no ranges.
		assertTrue(hilbert.getRange(1, new Point(50, 50, 50), ORIGIN).isEmpty());
	}

	@Test
	public void getRangeTakesCellsOnTheBoxFacesOnce() {
		Hilbert hilbert = new Hilbert(3, ORIGIN, 100);
		List<Range> ranges = hilbert.getRange(0, ORIGIN, new Point(50, 50, 50));
		for (int i = 1; i < ranges.size(); i++) {
			// Each range ends before the next begins, so no code is taken twice.
			assertTrue(ranges.get(i - 1).getEnd().compareTo(ranges.get(i).getBegin()) < 0);
		}
		for (double x = 12.5; x < 50; x += 25) {
			for (double y = 12.5; y < 50; y += 25) {
				for (double z = 12.5; z < 50; z += 25) {
					assertInSomeRange(ranges, hilbert.getCode(new Point(x, y, z), 0));
				}
			}
		}
	}
}
