/*
 * Runs a drill-down search and builds facet counts for its hits. getResults narrows the base query
 * with any traversed string and numeric paths. It then runs the query while a FacetsCollector
 * records the matching documents, and derives all facets from that same collector. String facets
 * come from sorted-set doc values, either as counts for requested labels or as the top labels of a
 * field. Numeric facets come from explicit ranges or from ranges split automatically over the
 * hits, counted by a long, float or double counter chosen by an integer field type code. Each
 * step's elapsed time is reported as a global average statistic, and all results accumulate in one
 * CategorySearchResult.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.ZSCategoryResult;
import com.adventnet.zoho.search.dfs.ZSFacetResult;
import com.adventnet.zoho.search.dfslucenecommon.CategorySearchResult;
import com.adventnet.zoho.search.dfslucenecommon.NumericCategory;
import com.adventnet.zoho.search.fs.exception.EarlyTerminationException;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.stats.handler.StatsClient;
import com.adventnet.zoho.search.stats.object.MIStatsENUM;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.facet.range.DoubleRangeFacetCounts;
import org.apache.lucene.facet.range.LongRange;
import org.apache.lucene.facet.range.LongRangeFacetCounts;
import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.queries.function.valuesource.DoubleFieldSource;
import org.apache.lucene.queries.function.valuesource.FloatFieldSource;
import org.apache.lucene.queries.function.valuesource.LongFieldSource;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.TopDocs;
import org.json.JSONArray;
import org.json.JSONObject;

public class DrillDownCategorySearch extends DrillDownSearcher {
	/**
	 * Built lazily on the first string facet request from the searcher's index reader; if building
	 * fails it stays null and string facets are skipped for that call.
	 */
	protected SortedSetDocValuesReaderState docValuesReaderState = null;
	/**
	 * Set by computeFacet from the reader state and the collector; getFacetResult and
	 * getSpecificValueCount read it, so computeFacet must run before either.
	 */
	private SortedSetDocValuesFacetCounts drillDownFacet = null;
	/**
	 * Filled by getTopDocs during the search; every string and numeric facet below counts only the
	 * hits recorded here, so faceting must follow the search.
	 */
	private FacetsCollector facetsCollector = new FacetsCollector();
	/**
	 * Accumulates the top docs and every category result produced by this instance.
	 */
	private CategorySearchResult searchResults = new CategorySearchResult();
	private static final Log LOGGER = LogFactory.getLog(DrillDownCategorySearch.class.getName());
		
	/**
	 * Only stores the inputs in inherited fields; the query, search and facets all happen in
	 * getResults.
	 */
	public DrillDownCategorySearch(String serviceName,String storeName,CategorySearchParams searchParams){
		this.serviceName = serviceName;
		this.storeName = storeName;
		this.searchParams = searchParams;
	}
	
	@Override
	public CategorySearchResult getResults() throws Exception {
		JSONObject inputCategoryObj = searchParams.getCategoryObj();
		// A fresh query per call wraps the base query from the search parameters; it must exist
		// before the populate calls below receive the traversed paths.
		drillDownQuery = new DrillDownQuery(facetsConfig, searchParams.getSearchQuery());
	    if (inputCategoryObj.has("path_traversed")) {
	    	populateDrillDownQuery(inputCategoryObj.getJSONObject("path_traversed"));        	
	    }
	    if (inputCategoryObj.has("numeric_path_traversed")) {
	    	 // Numeric traversal also needs numeric_fields_obj; getJSONObject throws when that key
	    	 // is absent, and getResults then fails.
	    	 populateTraversedNumericRangeQuery(inputCategoryObj.getJSONObject("numeric_fields_obj"),inputCategoryObj.getJSONObject("numeric_path_traversed"));
		}

	    long time = System.currentTimeMillis();
	    // Search and facet collection happen in this single pass; every later facet step reads the
	    // collector filled here.
	    TopDocs topDocs = getTopDocs(drillDownQuery,facetsCollector);
	    // With the default getMiParam this is reported as dfs.newcategory.avg.search.time.alone.
	    // followed by the service name.
	    collectMiStat(".avg.search.time.alone.",time);
	    searchResults.setTopDocs(topDocs);
	    
	    //Set Categories for String Type Fields.    
	    if (inputCategoryObj.has("category_obj")) {
	    	// A failure to build the reader state only disables string facets; the top docs and
	    	// numeric facets are still returned.
	    	boolean isDocValueReaderOpened = true;
	    	if (docValuesReaderState == null) {
	    		try {
					initSortedSetDocValuesReader();
				} catch (Exception ex) {
					LOGGER.info("Facet Exception: While initializing SortedSetDocValuesReaderState:::  ServiceName : "
							+ serviceName + "  StoreName : " + storeName, ex);
					isDocValueReaderOpened = false;
				}
			}
	    	if (isDocValueReaderOpened) {
	    		time = System.currentTimeMillis();
	    	    JSONObject categVsCountObj = null; // Number of records to be fetched for given Category
		    	if (inputCategoryObj.has("categ_count")) {
		    		categVsCountObj = inputCategoryObj.getJSONObject("categ_count");
		    	}
		    	// A missing categ_count passes null, so every dynamic category falls back to the
		    	// default count from the search parameters.
		    	populateCategResult(inputCategoryObj.getJSONObject("category_obj"),categVsCountObj);
		    	collectMiStat(".avg.string.facet.time.",time);
			}
	    }
	    // This timer covers the numeric block, and its stat is recorded even when neither numeric
	    // key is present.
	    time = System.currentTimeMillis();
	  //Set Facets for NumericFields
	  	JSONObject numericRangeObj = null;// Numeric Ranges to be computed
	  	JSONObject numericSplitObj = null; // Numeric Range Split Values to be computed
	  	if (inputCategoryObj.has("numeric_facet_ranges")) {
	  		numericRangeObj = inputCategoryObj.getJSONObject("numeric_facet_ranges");
	    }
	  	if (inputCategoryObj.has("numeric_facet_split")) {
	  		numericSplitObj = inputCategoryObj.getJSONObject("numeric_facet_split");
	    }
	  	if (numericRangeObj != null || numericSplitObj != null) {
	  		populateNumericCategResult(numericRangeObj,numericSplitObj);
	  	}
	  	collectMiStat(".avg.numeric.facet.time.",time);
	    LOGGER.debug("CategoryResult: " + searchResults.getCategory());
	    return searchResults;
	}
	
	/**
	 * Averages the milliseconds since startTime, stamped with the end time, under getMiParam() +
	 * subParam + serviceName; e.g. subParam .avg.string.facet.time. and service s1 give
	 * dfs.newcategory.avg.string.facet.time.s1.
	 */
	private void collectMiStat(String subParam,long startTime) throws Exception{
		long endTime = System.currentTimeMillis();
        final StatsClient statsClient = ZSComponent.getStatsClient();
        statsClient.average(MIStatsENUM.ScopeConstants.GLOBAL, getMiParam()+subParam+serviceName,endTime,endTime-startTime);
	}
	/**
	 * Prefix of every stat key built by collectMiStat; an override changes all of them.
	 */
	protected String getMiParam(){
		return "dfs.newcategory";
	}
	
	@Override
	protected void computeFacet() throws Exception {
		 drillDownFacet = new SortedSetDocValuesFacetCounts(docValuesReaderState, facetsCollector);
	}

	@Override
	protected FacetResult getFacetResult(String fieldName, int count) throws Exception {
	      // Top count labels of the field by hit count; a null result is treated by the caller as
	      // no category.
	      return drillDownFacet.getTopChildren(count, fieldName);		
	}

	@Override
	protected long getSpecificValueCount(String fieldName, String value) throws Exception {
		// Hit count for one exact label; getStaticCategoryResult turns -1 into 0.
		return drillDownFacet.getSpecificValue(fieldName, value).longValue();		
	}

	@Override
	protected void initSortedSetDocValuesReader() throws Exception {
		long time = System.currentTimeMillis();
	    // Built over the whole index reader, not only the hits, so its size caps how many labels a
	    // dynamic category may request.
	    docValuesReaderState = new DefaultSortedSetDocValuesReaderState(searchParams.getIndexSearcher().getIndexReader());
	    collectMiStat(".avg.docvalue.readerstate.time.",time);
	}

	/**
	 * Each entry of categoryObj maps a category id to an object whose first key is the field and
	 * whose value maps facet ids to labels; a non-empty map yields counts for those labels only,
	 * an empty one yields the field's top labels. An EarlyTerminationException ends all remaining
	 * categories and is rethrown, while any other failure inside one category is logged at debug
	 * level and loses only that category.
	 */
	public void populateCategResult(JSONObject categoryObj, JSONObject categIdVsCountObj) throws EarlyTerminationException {
		try {
				computeFacet();
				Iterator<?> iterator = categoryObj.keys();
				while (iterator.hasNext()) {
					String categoryId = (String) iterator.next();
					// The entry is parsed outside the inner try, so a malformed entry or a field
					// value that is not an object goes to the outer catch and ends the loop for
					// all later categories.
					JSONObject categFieldVsFacetValuesObj = new JSONObject("" + categoryObj.get(categoryId));
					// Only the first key is used; any further keys in the entry are ignored.
					String categoryField = categFieldVsFacetValuesObj.keys().next().toString();
					JSONObject facetValuesObj = categFieldVsFacetValuesObj.getJSONObject(categoryField);
					try {
						ZSCategoryResult categoryResult = null;
						if (facetValuesObj != null && facetValuesObj.length() > 0) {
							categoryResult = getStaticCategoryResult(categoryId, categoryField, facetValuesObj); //This goes here for Static 
						} else {
							int dimensionsCount = searchParams.getCategoryCountToFetch(); // Get Values for the Field
							if(categIdVsCountObj != null && categIdVsCountObj.has(categoryId)){
								dimensionsCount = categIdVsCountObj.getInt(categoryId); // Number of facet values to be populated for particular field
							}
							// For example a request for 50 labels with 10 ordinals asks for 10,
							// and with no ordinals asks for 1, since Math.max keeps the count
							// positive.
							if (docValuesReaderState != null && dimensionsCount > docValuesReaderState.getSize()) {
								dimensionsCount = Math.max(docValuesReaderState.getSize(), 1); // A field cannot have more values than the ordinals available
							}
							categoryResult = getDynamicCategoryResult(categoryId, categoryField,dimensionsCount);
						}
						if (categoryResult != null) {
							searchResults.addCategory(categoryResult);
						}
					} catch (EarlyTerminationException e) {
						LOGGER.warn("EarlyTerminationException while getting facet result count for fieldName :  "
								+ categoryField + " . Facet computation stopped for remaining categories.", e);
						throw e;
					} catch (Exception e) {
						String msg = "Exception while getting facet result count for fieldName :  " + categoryField;
						LOGGER.debug(msg, e);
					}
				}
			} catch (EarlyTerminationException ex) {
				throw ex;
			} catch (Exception ex) {
				String message = "Facet Exception: While computing facets.    ServiceName : " + serviceName
						+ " StoreName : " + storeName;
				LOGGER.warn(message, ex);
			}
	  }
	
	/**
	 * Request-defined facets keep their own ids; each id is counted by the label it maps to, taken
	 * in string form.
	 */
	private ZSCategoryResult getStaticCategoryResult(String categId, String categField, JSONObject facetIdVsValueObj) throws Exception {
		 ZSCategoryResult categoryResult = new ZSCategoryResult(categId, categField);
		 Iterator<?> iterator = facetIdVsValueObj.keys();
		 while (iterator.hasNext()) {
			String facetId = iterator.next().toString();
			String facetLabel = facetIdVsValueObj.get(facetId)+"";
			long count = getSpecificValueCount(categField, facetLabel);
			// -1 becomes 0 so no negative count is reported for a requested label.
			if(count == -1){
				count = 0;
			}
			ZSFacetResult zsFacetResult = new ZSFacetResult(facetId, count);
			categoryResult.setFacetResult(zsFacetResult);
		 }
		 return categoryResult;	
	}
	
	/**
	 * Dynamic facet ids join the category id and label; e.g. category c1 and label red give
	 * DYNAMIC_c1$$red, with red as the display name.
	 */
	private ZSCategoryResult getDynamicCategoryResult(String categId, String categField, int dimensionCount) throws Exception {
		ZSCategoryResult categoryResult;
		FacetResult facetResult = getFacetResult(categField, dimensionCount);
		if (facetResult != null) {
			categoryResult = new ZSCategoryResult(categId, categField);
			for (LabelAndValue lab : facetResult.labelValues) {
				String facetLabel = lab.label;
				long count = lab.value.longValue();
				String facetId = "DYNAMIC_" + categId + "$$" + facetLabel;
				ZSFacetResult zsFacetResult = new ZSFacetResult(facetId, count);
				zsFacetResult.setDisplayName(facetLabel);
				categoryResult.setFacetResult(zsFacetResult);
			}	
		} else {
			// A null facet result yields no category rather than an empty one, so the caller adds
			// nothing.
			String msg = "FacetResult is null for CategoryId: " + categId + " , CategoryField: " + categField;
			LOGGER.debug(msg);
			categoryResult = null;
		}
		return categoryResult;
	}
	
	/**
	 * numericRangeObj maps a category id to a field and a list of {id, s, e} ranges;
	 * numericSplitObj maps a category id to a field and a split count. Each field's type code is
	 * looked up in numeric_fields_obj, and any exception other than EarlyTerminationException is
	 * logged and stops all remaining numeric categories.
	 */
	public void populateNumericCategResult(JSONObject numericRangeObj,JSONObject numericSplitObj) throws EarlyTerminationException{
		try {				
			JSONObject numericFieldsObj = searchParams.getCategoryObj().getJSONObject("numeric_fields_obj"); // Numeric Fields
			if(numericRangeObj != null){
				Iterator<?> iterator = numericRangeObj.keys();
				while (iterator.hasNext()) {
					String categId = iterator.next().toString(); // category Id
					JSONObject categFieldObj = new JSONObject("" + numericRangeObj.get(categId));
					String categField = categFieldObj.keys().next().toString(); //category Field
					JSONArray ranges = new JSONArray("" + categFieldObj.get(categField)); //Range Array
				    // The type code is cast straight from the JSON value, so it must be stored as
				    // an integer; a missing field or another value type throws into the outer
				    // catch.
				    NumericCategory category =  processRangesAndGetNumericCategory(categId,categField,(int)numericFieldsObj.get(categField),ranges);
				    populateNumericFacet(category,(int)numericFieldsObj.get(categField),"numeric_facet_ranges");
				}
			}

			if(numericSplitObj != null){
				if (facetsCollector.getMatchingDocs().size() > 0) { // Splits are computed only when documents matched
					Iterator<?> iterator = numericSplitObj.keys();
					while (iterator.hasNext()) {
						String categId = iterator.next().toString();
						JSONObject categFieldObj = new JSONObject("" + numericSplitObj.get(categId));
						String categField = categFieldObj.keys().next().toString();
						int fieldType = (int) numericFieldsObj.get(categField);
						// The split count is parsed from its string form, so a JSON number or a
						// numeric string both work.
						int splitCount = Integer.parseInt(""+categFieldObj.get(categField)); // Number of splits to be created
												
						LongRange[] longRanges =null;
						DoubleRange[] doubleRanges = null;
						// Field type codes: 1 and 2 are read as long, 3 (float values) and 4 as
						// double. Any other code produces no split.
						if(fieldType == 1 || fieldType == 2){
							longRanges = getLongRanges(categField,splitCount);
						}
						else if(fieldType == 4 || fieldType == 3){
							doubleRanges = getDoubleRanges(categField,splitCount,fieldType);
						}
						// Both arrays stay null for an unknown type code or when no matched
						// document holds a value, and then no category is added.
						if(null != longRanges || null != doubleRanges){
							NumericCategory category = getNumericCategory(categId, categField, doubleRanges, longRanges, fieldType);
							populateNumericFacet(category,fieldType,"numeric_facet_split");
						}					
					}
				}
			}		
	 } catch(EarlyTerminationException e){
			LOGGER.warn("EarlyTerminationException while computing numeric category facet. Facet computation stopped for remaining numeric categories.",e);
			throw e;
	} catch (Exception e) {
		String message = "Facet Exception: While computing numeric category search.  ServiceName : " + serviceName
				+ " StoreName : " + storeName;
		LOGGER.warn(message, e);
	} 
	}
	/**
	 * Picks the range counter by type code: 1 and 2 long, 3 float, 4 double; any other code adds
	 * nothing. Failures other than EarlyTerminationException are logged and skip only this
	 * category.
	 */
	private void populateNumericFacet(NumericCategory category,int fieldType,String numericFacetType) throws EarlyTerminationException{
		try{
			Facets rangeFacets = null;
			if(fieldType == 1 || fieldType == 2){
				rangeFacets = new LongRangeFacetCounts(category.getField() , facetsCollector, category.getLongRanges());
				populateNumericFacetCount(rangeFacets, category,numericFacetType);
			}
			else if(fieldType == 3){
				rangeFacets = new FloatRangeFacetCounts(category.getField() , facetsCollector, category.getDoubleRanges());
				populateNumericFacetCount(rangeFacets, category,numericFacetType);
			}else if(fieldType == 4){
				rangeFacets = new DoubleRangeFacetCounts(category.getField(), facetsCollector, category.getDoubleRanges());
				populateNumericFacetCount(rangeFacets, category,numericFacetType);
			}
		}catch(EarlyTerminationException e){
			LOGGER.warn("EarlyTerminationException while computing numeric facet for field :  "
					 + category.getField() + " . Facet computation stopped for remaining numeric categories.", e);
			throw e;
		}catch (Exception ex) {
		String message = "Facet Exception: While computing range for numeric facet.  ServiceName : " + serviceName
				+ " StoreName : " + storeName;
		LOGGER.warn(message, ex);
	} 
	}
	
	protected void populateNumericFacetCount(Facets rangeFacets,NumericCategory numericCategory,String numericFacetType) throws Exception{		
			// Asks for as many children as the category has ranges so none is cut off; the
			// category is added only when childCount is positive.
			FacetResult facetResult= rangeFacets.getTopChildren(numericCategory.getRangeSize(), numericCategory.getField());
	        if(facetResult.childCount > 0) {
	        	 ZSCategoryResult categoryResult = new ZSCategoryResult(numericCategory.getId(), numericCategory.getField());
	        	 LabelAndValue[] label = facetResult.labelValues;
	        	for (LabelAndValue lab : label) {
	        		long count = lab.value.longValue();
					String facetLabel = lab.label;
					// Split ranges get DYNAMIC_ ids with the range label as display name;
					// request-defined ranges use the id from the request, which is their label, as
					// the facet id.
					if (numericFacetType.equals("numeric_facet_split")) {
						ZSFacetResult zsFacetResult = new ZSFacetResult("DYNAMIC_" + numericCategory.getId() + "$$" + facetLabel, count);
						zsFacetResult.setDisplayName(lab.label);
						categoryResult.setFacetResult(zsFacetResult);
					} else {
						ZSFacetResult zsFacetResult = new ZSFacetResult(facetLabel, count);
						categoryResult.setFacetResult(zsFacetResult);
					}
	        	 }
	        	searchResults.addCategory(categoryResult);
	        }
	}
	
	/**
	 * Turns each {id, s, e} entry into a range inclusive at both ends and labelled with its id;
	 * e.g. id cheap, s 0, e 100 on type 1 gives LongRange cheap covering 0 to 100. For types 1 and
	 * 2, s and e must parse as whole numbers.
	 */
	protected NumericCategory processRangesAndGetNumericCategory(String categId,String categField,int fieldType,JSONArray ranges) throws Exception{
		DoubleRange[] doubleRanges = null;
		LongRange[] longRanges = null;
		int size = ranges.length();
		if(fieldType == 1 || fieldType == 2){
			longRanges = new LongRange[size];
		}
		else if(fieldType == 4 || fieldType == 3){
			doubleRanges =new DoubleRange[size];
		}
		for(int i = 0 ;i < ranges.length() ; i++){
			JSONObject facetRangesObj = (JSONObject) ranges.get(i);
			String facetId = "" + facetRangesObj.get("id");
			String startRange = "" + facetRangesObj.get("s");
			String endRange = "" + facetRangesObj.get("e");
			if (fieldType == 1 || fieldType == 2) {
				longRanges[i] = new LongRange(facetId, Long.parseLong(startRange), true, Long.parseLong(endRange), true);
			} else if (fieldType == 4 || fieldType == 3) {
				doubleRanges[i] = new DoubleRange(facetId, Double.parseDouble(startRange), true, Double.parseDouble(endRange), true);
			}
		}
		NumericCategory category = getNumericCategory(categId, categField, doubleRanges, longRanges,fieldType);
		// Set again so the size equals the request's range count even for a type code outside 1 to
		// 4, where getNumericCategory sets none.
		category.setRangeSize(size);
		return category;
	}
	
	/**
	 * Stores only the array matching the type code and takes the range size from its length.
	 */
	private NumericCategory getNumericCategory(String categId,String categField,DoubleRange[] doubleRanges,LongRange[] longRanges,int fieldType){
		NumericCategory category = new NumericCategory(categId, categField);
		category.setFieldType(fieldType);
		 if(fieldType == 1 || fieldType == 2){
			category.setLongRanges(longRanges);
			category.setRangeSize(longRanges.length);
		}else if(fieldType == 4 || fieldType == 3){
			category.setDoubleRanges(doubleRanges);
			category.setRangeSize(doubleRanges.length);
		}
		return category;
	}
	
	private DoubleRange[] getDoubleRanges(String field,int splitCount,int fieldType) throws Exception { 
		int roundingMode = BigDecimal.ROUND_CEILING;
		int scale = 2;// Set to two Decimal values
		double rangeGap= 0.01; // For Separating two distinct ranges
		double minValue=-1,maxValue=-1;
		int size =0;
		// Type 3 reads float doc values and type 4 double ones; both are handled as double below.
		ValueSource source = fieldType == 3 ? new FloatFieldSource(field) : new DoubleFieldSource(field);
		for(FacetsCollector.MatchingDocs hits:facetsCollector.getMatchingDocs()){
			FunctionValues fv= source.getValues(Collections.emptyMap(), hits.context);
			DocIdSetIterator docs = hits.bits.iterator();
			for (int doc; (doc = docs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS;) {
				// Only documents holding a value count toward size, minimum and maximum.
				if(fv.exists(doc)){
					double currentValue = fv.doubleVal(doc);
					if(size == 0){
						maxValue = currentValue;
						minValue = currentValue;
					}else {
							if(currentValue > maxValue)
								maxValue = currentValue;
							else if(currentValue < minValue)
								minValue = currentValue;
						}
					size++;	 
				}
			}
		}
		splitCount = minValue == maxValue ? 1 : splitCount;//If Max value and Min value are same create only one range 
		if(size > 1){
			splitCount = Math.min(splitCount, size); // No more ranges than matched values
			// For example, values from 1.234 to 5.0 with two splits give a gap of 1.883; the first
			// range is 1.23_3.12, floored start and ceiling end, and the second covers values
			// above 3.12 up to 5.01, the ceiling of 3.12 + 1.883.
			double diffValue = (maxValue-minValue)/splitCount;	
			double startRange = minValue;
			 DoubleRange[] doubleRanges = new DoubleRange[splitCount];
			 for(int i = 0 ; i < splitCount ;i ++){
				 double endRange = minValue + diffValue;
				 startRange = new BigDecimal(""+startRange).setScale(scale, i == 0 ? BigDecimal.ROUND_FLOOR : roundingMode).doubleValue();
				 endRange = new BigDecimal(""+endRange).setScale(scale, roundingMode).doubleValue();
				
				 // The label is start_end as populateDoubleRange writes it. The first range includes
				 // its start; a later one begins just above the previous end, so neighbouring ranges
				 // share no value and leave no gap, while its label starts 0.01 above that end.
				 doubleRanges[i] = new DoubleRange(startRange+"_"+endRange, i == 0 ? startRange : minValue, i == 0, endRange, true);
				 startRange = endRange+rangeGap;
				 // Each end is computed from the previous rounded end, so rounding up can carry
				 // the last end past the maximum, as 5.01 passes 5.0.
				 minValue = endRange;				 
			 }
		 return doubleRanges;	
		}
		else if(size == 1){
			DoubleRange[] doubleRanges = new DoubleRange[1];
			 // For example 7.456 gives the range 0.0_7.46 and -2.345 gives -2.35_0.0.
			 double endRange = new BigDecimal(""+minValue).setScale(scale, roundingMode).doubleValue();
			 double startRange = Math.min(0.00, new BigDecimal(""+minValue).setScale(scale, BigDecimal.ROUND_FLOOR).doubleValue());
			 // With a single matched value the range runs between 0.00 and that value, rounded
			 // outward to two decimals.
			 populateDoubleRange(0, startRange, Math.max(0.00, endRange), doubleRanges);
			return doubleRanges;	
		}
		 // No matched document holds a value for the field, so no split is made.
		 return null;
	 }
	
	/**
	 * Same scan as getDoubleRanges on long doc values, but ranges are whole-number steps from an
	 * integer gap, with no rounding.
	 */
	private LongRange[] getLongRanges(String field,int splitCount) throws Exception{ 
		long minValue=-1,maxValue=-1;
		int size =0;
		LongFieldSource source = new LongFieldSource(field);
		
		for(FacetsCollector.MatchingDocs hits:facetsCollector.getMatchingDocs()){
			FunctionValues fv= source.getValues(Collections.emptyMap(), hits.context);
			DocIdSetIterator docs = hits.bits.iterator();
			for (int doc; (doc = docs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS;) {
				if(fv.exists(doc)){
					long currentValue = fv.longVal(doc);
					if(size == 0){
						maxValue = currentValue;
						minValue = currentValue;
					}else {
							if(currentValue > maxValue)
								maxValue = currentValue;
							else if(currentValue < minValue)
								minValue = currentValue;
						}
						size++;	 
					}
			}
		}
		
		if(size > 1){
			 splitCount = Math.min(splitCount, size); // No more ranges than matched values
			 // Integer division: each range spans diffValue + 1 whole numbers, so at most
			 // splitCount ranges are built and sometimes fewer.
			 long diffValue = (maxValue-minValue)/splitCount;
			 if(diffValue >= 1){
				 Map<Long,Long> rangesMap = new HashMap<Long,Long>();
				 long endRange=0;
				 long startRange = minValue;
				 // For example min 0, max 10 and three splits give a gap of 3 and the ranges 0_3,
				 // 4_7 and 8_11; the last end may pass the maximum.
				 while(endRange < maxValue ){
					endRange = startRange + diffValue;
					rangesMap.put(startRange, endRange);
					startRange = endRange + 1;
				 }
				 // Starts strictly increase, so each range has its own key; the array order
				 // follows HashMap iteration and need not follow the starts.
				 LongRange[] longRanges = new LongRange[rangesMap.size()];
				 Iterator<Long> iterator = rangesMap.keySet().iterator();
				 int i =0;
				 while (iterator.hasNext()) {
					long startFromMap = iterator.next();
					long endFromMap = rangesMap.get(startFromMap);
					populateLongRange(i, startFromMap, endFromMap, longRanges);
					i++;				 
				 }
				 return longRanges;		
			 } 
			 else{ // Not further splitting. Dump with minimum and maximum values
				 // Reached when the gap rounds down to zero, including when every value is equal;
				 // e.g. min 0, max 2 and five splits give the single range 0_2.
				 LongRange[] longRanges = new LongRange[1];
				 populateLongRange(0, minValue, maxValue, longRanges);
				 return longRanges;
			 }
		}else if(size == 1){
			// For example 7 gives 0_7 and -3 gives -3_0.
			LongRange[] longRanges = new LongRange[1];
			// With a single matched value the range runs between 0 and that value.
			populateLongRange(0 ,Math.min(0, maxValue),  Math.max(0, maxValue), longRanges);
			return longRanges;
		}
		// No matched document holds a value for the field, so no split is made.
		return null;
	}
	
	private void populateLongRange(int i,long startRange,long endRange,LongRange[] longRanges){
		 // The label is start_end and both ends are inclusive; the range is written at index i.
		 longRanges[i] = new LongRange(startRange+"_"+endRange, startRange, true, endRange, true);
	}
	
	private void populateDoubleRange(int i,double startRange,double endRange,DoubleRange[] doubleRanges){
		 // Same for doubles; the label uses Java's double formatting, so zero appears as 0.0.
		 doubleRanges[i] = new DoubleRange(startRange+"_"+endRange, startRange, true, endRange, true);
	}
}
