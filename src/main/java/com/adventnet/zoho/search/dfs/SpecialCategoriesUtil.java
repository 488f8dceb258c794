/*
 * Produces the date terms for relative date facets: the current day, month or year in GMT and the
 * n units before it, newest first. Each public method picks the Calendar field to step back and
 * the matching DateTools resolution for the shared loop.
 */
package com.adventnet.zoho.search.dfs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.document.DateTools;

/**
 * Values of the day, month and year fields for the relative date facets: the current unit and the
 * n units before it, in the form the indexer stores (DateTools, GMT: yyyyMMdd, yyyyMM, yyyy).
 */
public final class SpecialCategoriesUtil
{
	private SpecialCategoriesUtil()
	{
	}

	public static ArrayList getDaysList(int n)
	{
		return getList(n, Calendar.DAY_OF_MONTH, DateTools.Resolution.DAY);
	}

	public static ArrayList getMonthsList(int n)
	{
		return getList(n, Calendar.MONTH, DateTools.Resolution.MONTH);
	}

	public static ArrayList getYearsList(int n)
	{
		return getList(n, Calendar.YEAR, DateTools.Resolution.YEAR);
	}

	private static ArrayList<String> getList(int n, int calendarField, DateTools.Resolution resolution)
	{
		ArrayList<String> values = new ArrayList<>();
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ROOT);
		// Runs n + 1 times, so n = 2 gives three values; a negative n gives an empty list.
		for(int i = 0; i <= n; i++)
		{
			values.add(DateTools.dateToString(calendar.getTime(), resolution));
			calendar.add(calendarField, -1);
		}
		return values;
	}
}
