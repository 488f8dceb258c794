/*
 * Groups epoch-millisecond values by calendar period: each value is formatted with the bucket's
 * pattern in its time zone and parsed back to the period's start, which becomes the long key held
 * by LongBucket. setFormatter must be called before keys are computed or written.
 */
package com.adventnet.zoho.search.dfs.buckets;

import com.adventnet.zoho.search.dfs.model.arrays.BigArrays;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * A group-by level over epoch milliseconds, keyed by the start of the period that the date format
 * expresses in the request's time zone: "yyyy-MM" groups by month, "yyyy-MM-dd HH" by hour. Keys
 * are written as formatted dates and sorted by time.
 */
public class DateBucket extends LongBucket {

	private DateTimeFormatter formatter;
	private ZoneId zone = ZoneOffset.UTC;
	private String dateAggregationType;

	public DateBucket(String fieldName, int bucketThreshold, BigArrays bigArrays, boolean isBucketToStoreMeasure) {
		super(fieldName, bucketThreshold, bigArrays, isBucketToStoreMeasure);
	}

	/**
	 * Fields the pattern leaves out are taken at the start of the period when a formatted date is
	 * read back.
	 */
	public void setFormatter(String pattern) {
		// Without these defaults a pattern such as "yyyy-MM" could not be parsed back into a
		// LocalDateTime.
		formatter = new DateTimeFormatterBuilder().appendPattern(pattern)
				.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
				.parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
				.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
				.toFormatter(Locale.ROOT);
	}

	public void setTimeZone(String timeZone) {
		// ZoneId.of throws for an unknown ID, leaving the previous zone in place.
		zone = ZoneId.of(timeZone);
	}

	public void setDateAggregationQuery(String dateAggregationType) {
		this.dateAggregationType = dateAggregationType;
	}

	/**
	 * Returns the start of the period that holds epochMillis, e.g. 2023-11-15T00:00 in the bucket's
	 * time zone for "yyyy-MM-dd".
	 */
	public long checkForDateAndReturnKey(long epochMillis) {
		String period = formatter.format(Instant.ofEpochMilli(epochMillis).atZone(zone));
		// With "yyyy-MM", any value inside a month formats to that month's text, which parses back
		// to its 1st at 00:00, so every value in the month gets the same key.
		return LocalDateTime.parse(period, formatter).atZone(zone).toInstant().toEpochMilli();
	}

	@Override
	public Object getKeyByID(int id) {
		// Formatting the stored period start with the same pattern gives back the text the period
		// was built from.
		return formatter.format(Instant.ofEpochMilli(keys.get(id)).atZone(zone));
	}
}
