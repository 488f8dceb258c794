/*
 * Names the aggregation kinds, the field data codes and the measures computed per group-by row.
 * The lookups scan values() in declaration order and compare names without regard to case.
 */
package com.adventnet.zoho.search.aggregations;

/**
 * Aggregation types of a search request. Names are matched case-insensitively, e.g. "sum" or
 * "GROUPBY".
 */
public enum Type {
	MAX, MIN, SUM, AVG, COUNT, CARDINALITY, PERCENTILE, GROUPBY;

	/**
	 * Returns null for a name that is no aggregation type, e.g. a statistics measure such as
	 * "correlation".
	 */
	public static Type getAggregatorType(String name) {
		for (Type type : values()) {
			// equalsIgnoreCase(null) is false, so a null name falls through to null instead of
			// throwing.
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Field type codes of the aggregation side: NUMERIC fields carry long doc values, DECIMAL
	 * fields double doc values (stored as long bits) and STRING fields sorted doc values.
	 */
	public enum FieldDataType {
		/**
		 * Each constant carries a fixed code starting at 1; for example, DECIMAL.getValue()
		 * returns 3.
		 */
		NUMERIC(1), STRING(2), DECIMAL(3);

		private final int value;

		FieldDataType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Measures computed per group-by row. Names are matched case-insensitively.
	 */
	public enum MeasureType {
		MAX, MIN, SUM, AVG, CORRELATION, COEFFICIENT_OF_VARIATION, STD_DEVIATION;

		/**
		 * Returns null for an unknown name.
		 */
		public static MeasureType getMeasureType(String name) {
			for (MeasureType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * True for the measures computed by a statistics worker.
		 */
		public boolean isStatistics() {
			// MAX, MIN, SUM and AVG are plain measures, so they return false.
			return this == CORRELATION || this == COEFFICIENT_OF_VARIATION || this == STD_DEVIATION;
		}
	}
}
