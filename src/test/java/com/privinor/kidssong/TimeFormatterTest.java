/*
 * Checks how TimeFormatter turns milliseconds into time labels, covering truncation and the switch
 * to hours.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The time labels of the music controls. */
public class TimeFormatterTest {
	@Test
	public void minutesAndSecondsThenHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms is 65.999 s, which truncates to 65 s and so reads 1:05.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		// 3607000 ms is one hour and seven seconds, so an hour field appears.
		assertEquals("1:00:07", TimeFormatter.format(3607000));
	}
}
