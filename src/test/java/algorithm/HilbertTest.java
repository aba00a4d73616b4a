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

	@Test
	public void getCodeNumbersOctantsInCornerOrder() {
		Hilbert hilbert = new Hilbert(1, ORIGIN, 100);
		double[][] corners = { { -50, 50, -50 }, { -50, 50, 50 }, { -50, -50, 50 }, { -50, -50, -50 },
				{ 50, -50, -50 }, { 50, -50, 50 }, { 50, 50, 50 }, { 50, 50, -50 } };
		for (int i = 0; i < corners.length; i++) {
			Code code = hilbert.getCode(new Point(corners[i][0], corners[i][1], corners[i][2]), 2);
			assertEquals(i, code.getLow());
			assertEquals(2L << 32, code.getHigh());
		}
		assertEquals(8, hilbert.getCode(new Point(150, 0, 0), 0).getLow());
	}

	@Test
	public void getRangeCoversEveryPointOfTheBox() {
		Hilbert hilbert = new Hilbert(3, ORIGIN, 100);
		List<Range> ranges = hilbert.getRange(1, new Point(-30, -10, 5), new Point(20, 40, 60));
		for (double x = -30; x <= 20; x += 5) {
			for (double y = -10; y <= 40; y += 5) {
				for (double z = 5; z <= 60; z += 5) {
					Code code = hilbert.getCode(new Point(x, y, z), 1);
					assertTrue(code.toString(), ranges.stream().anyMatch(
							r -> r.getBegin().compareTo(code) <= 0 && code.compareTo(r.getEnd()) <= 0));
				}
			}
		}
		assertTrue(hilbert.getRange(1, new Point(50, 50, 50), ORIGIN).isEmpty());
	}
}
