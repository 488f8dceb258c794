/*
 * Orders Lucene ScoreDoc hits in ascending order by one of three sources. The first is a stored
 * field read through the IndexSearcher and parsed as float, int, long, double or a
 * case-insensitive string; the second is a FunctionValues expression; the third is the hit score.
 * Subclasses share the missing-value rule in handleNullValues, which is steered by the
 * missingFirst and desc flags; both default to false and must be set before sorting. Every
 * stored-field comparator loads the stored documents of both hits on each comparison.
 */
package com.adventnet.zoho.search.dfslucene9;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;

public abstract class ScoreDocComparator implements Comparator<ScoreDoc> {

	private static final Logger LOGGER   = Logger.getLogger(ScoreDocComparator.class.getName());
	
	/**
	 * Both flags affect only where a missing (null) field value is placed; the order of present
	 * values stays ascending.
	 */
	private boolean isMissingFirst    = false;
	private boolean isDescComparator = false;
	
	protected final IndexSearcher searcher;
	
	protected ScoreDocComparator(IndexSearcher sc) {
		this.searcher = sc;
	}
	
	public boolean isMissingFirst() {
		return isMissingFirst;
	}
	public void setMissingFirst(boolean isMissingFirst) {
		this.isMissingFirst = isMissingFirst;
	}
	
	public boolean isDescComparator() {
		return isDescComparator;
	}

	public void setDescComparator(boolean isDesc) {
		this.isDescComparator = isDesc;
	}


	/**
	 * The comparators here call this only when at least one value is null. Ascending with
	 * missingFirst false, compare(null, "5") returns 1, so the missing doc orders after; with
	 * missingFirst true it returns -1. In desc mode every sign is mirrored, so the same pair gives
	 * -1 unless missingFirst is set. A non-null v1 against a null v2 gets the opposite sign of the
	 * swapped call.
	 */
	protected int handleNullValues(Object v1, Object v2) {
		if(v1 == null && v2 == null)
			return 0;
		
		if(isDescComparator())
		{
			if(v1 == null)
				return isMissingFirst() ? 1 : -1;
			else
				return isMissingFirst() ? -1 : 1;
		}
		else
		{
			if(v1 == null)
				return isMissingFirst() ? -1 : 1;
			else
				return isMissingFirst() ? 1 : -1;
		}
	}

	public abstract int compare(ScoreDoc a, ScoreDoc b);
	
	public static class FloatComparator extends ScoreDocComparator {
		/**
		 * This raw set holds just the one field name, so searcher.doc loads only that stored
		 * field.
		 */
		private HashSet fieldsToLoad = new HashSet();
		private final String field;
		public FloatComparator(String field, IndexSearcher sc) {
			super(sc);
			this.field = field;
			fieldsToLoad.add(field);
		}

		public int compare(ScoreDoc i, ScoreDoc j) {
			try {
				Document doc1 = searcher.doc(i.doc, fieldsToLoad);
				Document doc2 = searcher.doc(j.doc, fieldsToLoad);
				String v1  = doc1.get(field);
				String v2  = doc2.get(field);
				// A document lacking the stored field yields null and goes to the missing-value
				// rule instead of being parsed.
				if(v1 == null || v2 == null)
					return handleNullValues(v1, v2);
				
				// Values are stored as text. An unparsable value throws NumberFormatException out
				// of compare, since only IOException is caught. NaN compares equal to everything
				// here, because neither > nor < holds.
				float val1 = Float.parseFloat(v1+"");
				float val2 = Float.parseFloat(v2+"");
				if(val1 > val2)
					return 1;
				else if(val1 < val2) {
					return -1;
				} else {
					return 0;
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception in fetching SortField Value", e);
				// A read failure is logged and the pair is reported as i greater than j, whatever
				// the hits are.
				return 1;
			}
		}																																																														
	}

	public static class ExprComparator extends ScoreDocComparator {

		private final FunctionValues functionValue;
		public ExprComparator(FunctionValues fV) {
			// No searcher is needed, because values come from the FunctionValues, whose doubleVal
			// is looked up by the hit's doc field.
			super(null);
			this.functionValue=fV;
		}
		public int compare(ScoreDoc i, ScoreDoc j) {

			double val1 =0.0, val2=0.0;
			try
			{
				val1=functionValue.doubleVal(i.doc);
			}
			catch(Exception e)
			{
				// Any failure reading a value, checked or not, is rethrown as a RuntimeException,
				// whereas the stored-field comparators log and return 1.
				throw new RuntimeException(e);
			}

			try
			{
				val2=functionValue.doubleVal(j.doc);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
			if(val1 > val2) return 1;
			else if(val1 < val2) return -1;
			else
			{
				return 0;
			}
		}

	}

	public static class IntegerComparator extends ScoreDocComparator {
		private HashSet fieldsToLoad = new HashSet();
		private final String field;
		public IntegerComparator(String field, IndexSearcher sc) {
			super(sc);
			this.field = field;
			fieldsToLoad.add(field);
		}

		public int compare(ScoreDoc i, ScoreDoc j) {
			try {
				Document doc1 = searcher.doc(i.doc, fieldsToLoad);
				Document doc2 = searcher.doc(j.doc, fieldsToLoad);
				String v1  = doc1.get(field);
				String v2  = doc2.get(field);
				if(v1 == null || v2 == null)
					return handleNullValues(v1, v2);
				
				// The same null and IOException rules apply as in FloatComparator; a value outside
				// int range fails to parse.
				int val1 = Integer.parseInt(v1+"");
				int val2 = Integer.parseInt(v2+"");
				if(val1 > val2)
					return 1;
				else if(val1 < val2) {
					return -1;
				} else {
					return 0;
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception in fetching SortField Value", e);
				return 1;
			}
		}																																																														
	}

	public static class LongComparator extends ScoreDocComparator {
		private HashSet fieldsToLoad = new HashSet();
		private final String field;
		public LongComparator(String field, IndexSearcher sc) {
			super(sc);
			this.field = field;
			fieldsToLoad.add(field);
		}

		public int compare(ScoreDoc i, ScoreDoc j) {
			try {
				Document doc1 = searcher.doc(i.doc, fieldsToLoad);
				Document doc2 = searcher.doc(j.doc, fieldsToLoad);
				String v1  = doc1.get(field);
				String v2  = doc2.get(field);
				if(v1 == null || v2 == null)
					return handleNullValues(v1, v2);
				
				long val1 =  Long.parseLong(v1+"");
				long val2 =  Long.parseLong(v2+"");
				if(val1 > val2)
					return 1;
				else if(val1 < val2) {
					return -1;
				} else {
					return 0;
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception in fetching SortField Value", e);
				return 1;
			}
		}																																																														
	}

	public static class DoubleComparator extends ScoreDocComparator {
		private HashSet fieldsToLoad = new HashSet();
		private final String field;
		public DoubleComparator(String field, IndexSearcher sc) {
			super(sc);
			this.field = field;
			fieldsToLoad.add(field);
		}

		public int compare(ScoreDoc i, ScoreDoc j) {
			try {
				Document doc1 = searcher.doc(i.doc, fieldsToLoad);
				Document doc2 = searcher.doc(j.doc, fieldsToLoad);
				String v1  = doc1.get(field);
				String v2  = doc2.get(field);
				if(v1 == null || v2 == null)
					return handleNullValues(v1, v2);
				
				double val1 =  Double.parseDouble(v1+"");
				double val2 =  Double.parseDouble(v2+"");
				if(val1 > val2)
					return 1;
				else if(val1 < val2) {
					return -1;
				} else {
					return 0;
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception in fetching SortField Value", e);
				return 1;
			}
		}																																																														
	}

	public static class StringComparator extends ScoreDocComparator {
		private HashSet fieldsToLoad = new HashSet();
		private final String field;
		public StringComparator(String field, IndexSearcher sc) {
			super(sc);
			this.field = field;
			fieldsToLoad.add(field);
		}

		public int compare(ScoreDoc i, ScoreDoc j) {
			try {
				Document doc1 = searcher.doc(i.doc, fieldsToLoad);
				Document doc2 = searcher.doc(j.doc, fieldsToLoad);
				String v1  = doc1.get(field);
				String v2  = doc2.get(field);
				if(v1 == null || v2 == null)
					return handleNullValues(v1, v2);
				
				// Case is ignored, so "Apple" and "apple" compare equal and tie.
				return v1.compareToIgnoreCase(v2);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception in fetching SortField Value", e);
				return 1;
			}
		}																																																														
	}

	public static class ScoreComparator extends ScoreDocComparator {
		public ScoreComparator(IndexSearcher sc) {
			super(sc);
		}

		/**
		 * A higher score returns 1, so scores sort ascending like the field comparators.
		 */
		public int compare(ScoreDoc i, ScoreDoc j) {
			Object v1  = i.score;
			Object v2  = j.score;
			if(v1 == null)
			{
				if(v2 == null)
				{
					return 0;
				}
				else
					return -1;
			}
			else if(v2 == null)
			{
				return 1;
			}

			// The boxed score is turned back into text and reparsed, which gives the same float.
			float val1 =  Float.parseFloat(v1+"");
			float val2 =  Float.parseFloat(v2+"");
			if(val1 > val2)
				return 1;
			else if(val1 < val2) {
				return -1;
			} else {
				return 0;
			}
		}																																																														
	}
}
