/*
 * Checks that TimeInterval splits milliseconds into days through milliseconds, and that its string
 * form parses back to the same length and text.
 */
package be.zenmetor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeIntervalTest {

	@Test
	public void splitsMillisecondsIntoParts() {
		TimeInterval t = new TimeInterval(93784005L); // 1 d 2 h 3 min 4 s 5 ms
		assertEquals(1, t.getDays());
		assertEquals(2, t.getHours());
		assertEquals(3, t.getMinutes());
		assertEquals(4, t.getSeconds());
		assertEquals(5, t.getMilliseconds());
		assertEquals(93784005L, t.getLengthInMilliseconds());
	}

	@Test
	public void parsesItsOwnString() {
		// Covers zero, less than one second, the split case above and 1036747042 ms, which has
		// two-digit days and hours and minutes at their top.
		for (long ms : new long[] { 0L, 999L, 93784005L, 11 * 86400000L + 23 * 3600000L + 59 * 60000L + 7000L + 42L }) {
			TimeInterval back = new TimeInterval(new TimeInterval(ms).toString());
			assertEquals(ms, back.getLengthInMilliseconds());
			assertEquals(new TimeInterval(ms).toString(), back.toString());
		}
	}
}
