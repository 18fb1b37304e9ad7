/*
 * Formats a date in US English as month/day/year with a 12-hour clock and an AM/PM marker.
 */
package cn.dalbenor.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil
{
	public static String toString(Date date)
	{
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
		return fmt.format(date);
	}
}
