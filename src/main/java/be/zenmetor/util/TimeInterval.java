/*
 * Holds a duration as days, hours, minutes, seconds and milliseconds. It is built either by
 * parsing text or by splitting a millisecond count. toString writes the same layout that the text
 * constructor reads, and getLengthInMilliseconds rebuilds the count.
 */
package be.zenmetor.util;

import java.io.Serializable;

public class TimeInterval implements Serializable {

	private static final long serialVersionUID = -5251967760337130846L;

	/**
	 * Expects days, a space, then hours:minutes:seconds'milliseconds. For example "1 2:03:04'5"
	 * gives 1 day, 2 h, 3 min, 4 s and 5 ms. A missing part throws ArrayIndexOutOfBoundsException
	 * and a non-number throws NumberFormatException.
	 */
	public TimeInterval(String in) {
		String[] a1 = in.split(" ");
		days = Long.parseLong(a1[0]);
		String[] a2 = a1[1].split(":");
		hours = Long.parseLong(a2[0]);
		minutes = Long.parseLong(a2[1]);
		String[] a3 = a2[2].split("'");
		seconds = Long.parseLong(a3[0]);
		milliseconds = Long.parseLong(a3[1]);
	}

	/**
	 * complete length in milliseconds of the time interval
	 */
	public long getLengthInMilliseconds() {
		// For 1 day 2:03:04'5, ((24+2)*60+3)*60+4 = 93784 s, and 93784*1000+5 = 93784005 ms.
		long everything = ((((((days * 24) + hours) * 60) + minutes) * 60) + seconds) * 1000 + milliseconds;

		return everything;
	}

	/**
	 * The chained divisions give the total count in each unit, and the modulo steps keep only the
	 * part below the next larger unit. Days stay unbounded. For example, 93784005 ms becomes 1
	 * day, 2 h, 3 min, 4 s, 5 ms.
	 */
	public TimeInterval(long milliseconds) {
		long seconds = milliseconds / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		this.seconds = seconds;
		this.minutes = minutes;
		this.hours = hours;
		this.days = days;

		this.hours = hours % 24;
		this.minutes = minutes % 60;
		this.seconds = seconds % 60;
		this.milliseconds = milliseconds % 1000;
	}

	private long seconds, minutes, hours, days, milliseconds;

	@Override
	public String toString() {
		// Minutes and seconds are zero-padded to two digits but hours and milliseconds are not, so
		// 5 ms prints as '5.
		return days + " " + hours + ":" + (minutes < 10 ? "0" + minutes : minutes) + ":"
				+ (seconds < 10 ? "0" + seconds : seconds) + "'" + milliseconds;
	}

	/**
	 * @return the days
	 */
	public long getDays() {
		return days;
	}

	/**
	 * @return the hours
	 */
	public long getHours() {
		return hours;
	}

	/**
	 * @return the milliseconds
	 */
	public long getMilliseconds() {
		return milliseconds;
	}

	/**
	 * @return the minutes
	 */
	public long getMinutes() {
		return minutes;
	}

	/**
	 * @return the seconds
	 */
	public long getSeconds() {
		return seconds;
	}

}
