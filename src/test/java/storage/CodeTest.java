/*
 * Checks Code's carry from the low into the high word, its high,low text form, its order and mod.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeTest {

	@Test
	public void carriesIntoHighAreExact() {
		// 2^62 × 4 = 2^64 = 2 · 2^63, so high is 2 and low is 0.
		Code code = new Code(0, 1L << 62).mul(4);
		assertEquals(0, code.getLow());
		assertEquals(2, code.getHigh());
		assertEquals("1,2", new Code(0, Long.MAX_VALUE - 2).add(5).toString());
		code = new Code(0, Long.MAX_VALUE - 2);
		// add(Code) changes the code in place; Long.MAX_VALUE - 2 + 5 = 2^63 + 2 gives high 1, low
		// 2.
		code.add(new Code(0, 5));
		assertEquals("1,2", code.toString());
	}

	@Test
	public void textRoundTripsAndOrderIsByHighThenLow() {
		Code code = new Code(3, 42);
		assertEquals("3,42", code.toString());
		assertEquals(code, Code.valueOf(code.toString()));
		assertTrue(new Code(1, 0).compareTo(new Code(0, Long.MAX_VALUE)) > 0);
		assertTrue(new Code(1, 5).compareTo(new Code(1, 6)) < 0);
		assertEquals(0, new Code(1, 5).compareTo(new Code(1, 5)));
	}

	@Test
	public void modUsesTheLowSevenBits() {
		// The low seven bits of 300 give 44, and 44 mod 10 is 4.
		assertEquals(4, new Code(0, 300).mod(10));
	}
}
