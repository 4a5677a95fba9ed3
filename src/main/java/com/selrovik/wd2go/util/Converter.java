/*
 * Converts primitives to and from big-endian byte arrays, and epoch seconds to Date values and
 * duration labels. toBytes(int) pairs with toInt and toBytes(long) with toLong as inverses, while
 * a seconds string passes through converLongSecondToDate and convertDateToTime to become an
 * h:mm:ss or m:ss label.
 */
package com.selrovik.wd2go.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Converter {

	private static final String TAG = Log.getTag(Converter.class);

	private Converter() {
		// hide constructor
	}

	public static byte[] toBytes(int value) {

		byte[] ret = new byte[4];

		for (int i = 0; i < 4; i++) {
			// Most significant byte first: 0x01020304 gives {1, 2, 3, 4}, as i = 0 shifts by 24
			// bits.
			ret[i] = (byte) (value >>> (4 - i - 1) * 8);
		}

		return ret;
	}

	public static int toInt(byte[] buff) {
		if (buff.length < 4) {
			Log.e(TAG, "Buffer length < size of Integer");
			throw new IllegalArgumentException();
		}

		int ret = 0;

		for (int i = 0; i < 4; i++) {
			// Masking with 0xFF stops a negative byte from sign-extending; bytes after the fourth
			// are ignored.
			ret |= (buff[i] & 0xFF) << (4 - i - 1) * 8;
		}

		return ret;
	}

	public static byte[] toBytes(long value) {

		byte[] ret = new byte[8];

		for (int i = 0; i < 8; i++) {
			ret[i] = (byte) (value >>> (8 - i - 1) * 8);
		}

		return ret;
	}

	public static long toLong(byte[] buff) {
		if (buff.length < 8) {
			Log.e(TAG, "Buffer length < size of Long");
			throw new IllegalArgumentException();
		}

		long ret = 0;

		for (int i = 0; i < 8; i++) {
			// Widening before shifting is needed because an int shift uses only five bits of the
			// count, so a shift of 56 would wrap to 24.
			ret |= (((long) (buff[i] & 0xFF)) << (8 - i - 1) * 8);
		}

		return ret;
	}

	public static Date converLongSecondToDate(long longSecond) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(longSecond * 1000);
		return calendar.getTime();
	}

	public static String convertStringTimetoDateFormattedTime(String longTime) {
		long longValue = 0;
		try {
			longValue = Long.parseLong(longTime);
		} catch (Exception e) {
			return new String();
		}
		
		try {
			if (longValue == 0)
				return new String();
			Date convertedDate = converLongSecondToDate(longValue);
			String stringTime = convertDateToTime(convertedDate); 
			if (stringTime != null && stringTime.startsWith("0")){
				// "75" formats as "01:15" and returns "1:15"; zero or unparsable input returns an
				// empty string instead.
				return stringTime.substring(1);
			}
			return stringTime;
			
		} catch (Exception e) {
			return null;
		}
	}

	public static String convertDateToTime(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The Date is read as a duration: hours are not wrapped at 24, and UTC keeps minutes and
		// seconds unshifted, so 3725 seconds gives "1:02:05".
		long hours = date.getTime() / 3600000L;
		return hours > 0 ? hours + ":" + formatter.format(date) : formatter.format(date);

	}

	public static long converDateToLongSecond(Date date, boolean isStart) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (isStart) {
			calendar.set(Calendar.HOUR_OF_DAY, 00);
			calendar.set(Calendar.MINUTE, 00);
			calendar.set(Calendar.SECOND, 00);
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
		}
		// Milliseconds are not reset, but dividing by 1000 drops them; the day boundary is taken
		// in the default time zone.
		return (calendar.getTimeInMillis()) / 1000;

	}
	
	public static long converDateToLongSeconds(Date date) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return (calendar.getTimeInMillis()) / 1000;

	}

}
