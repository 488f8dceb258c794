package com.adventnet.dfs.lucene.l9xmlquerybuilders;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.xml.DOMUtils;
import org.apache.lucene.queryparser.xml.ParserException;
import org.apache.lucene.queryparser.xml.QueryBuilder;
import org.apache.lucene.search.Query;
import org.w3c.dom.Element;

/**
 * Creates a point range query given a
 * {@link org.w3c.dom.Element} with the following attributes:
 * <ul>
 * <li><code>fieldName</code>: The field name. This attribute is mandatory.</li>
 * <li><code>lowerTerm</code>: The lower term of the range. This attribute is
 * mandatory. It will be parsed using the appropriate parse method depending on
 * the <code>type</code>.</li>
 * <li><code>upperTerm</code>: The upper term of the range. This attribute is
 * mandatory. It will be parsed using the appropriate parse method depending on
 * the <code>type</code>.</li>
 * <li><code>includeLower</code>: Whether to include the lower term. Included
 * by default.</li>
 * <li><code>includeUpper</code>: Whether to include the upper term. Included
 * by default.</li>
 * <li><code>type</code>: forms a valid range for the respective type [long,
 * int, double, float]. The default is int</li>
 * </ul>
 */
public class NumericRangeQueryBuilder implements QueryBuilder {

    @Override
    public Query getQuery(Element e) throws ParserException {
        String field = DOMUtils.getAttributeWithInheritanceOrFail(e, "fieldName");
        String lowerTerm = DOMUtils.getAttributeOrFail(e, "lowerTerm");
        String upperTerm = DOMUtils.getAttributeOrFail(e, "upperTerm");
        boolean lowerInclusive = DOMUtils.getAttribute(e, "includeLower", true);
        boolean upperInclusive = DOMUtils.getAttribute(e, "includeUpper", true);
        // type is matched ignoring case. Unknown types fail with ParserException.
        String type = DOMUtils.getAttribute(e, "type", "int");

        try {
            Query query;
            if (type.equalsIgnoreCase("int")) {
                int lower = Integer.parseInt(lowerTerm);
                int upper = Integer.parseInt(upperTerm);
                // Point range queries are always inclusive, so an exclusive bound moves to the
                // neighbouring value. Example: exclusive lower 5 becomes 6, and exclusive upper 10
                // becomes 9.
                if (lowerInclusive == false) {
                    // addExact throws ArithmeticException on overflow, e.g. an exclusive lower of
                    // Integer.MAX_VALUE. That is not caught here, so it does not become a
                    // ParserException.
                    lower = Math.addExact(lower, 1);
                }
                if (upperInclusive == false) {
                    upper = Math.addExact(upper, -1);
                }
                // If lower ends above upper, e.g. exclusive 5 to exclusive 6, the query matches
                // nothing.
                query = IntPoint.newRangeQuery(field, lower, upper);
            } else if (type.equalsIgnoreCase("long")) {
                long lower = Long.parseLong(lowerTerm);
                long upper = Long.parseLong(upperTerm);
                if (lowerInclusive == false) {
                    lower = Math.addExact(lower, 1);
                }
                if (upperInclusive == false) {
                    upper = Math.addExact(upper, -1);
                }
                query = LongPoint.newRangeQuery(field, lower, upper);
            } else if (type.equalsIgnoreCase("double")) {
                double lower = Double.parseDouble(lowerTerm);
                double upper = Double.parseDouble(upperTerm);
                if (lowerInclusive == false) {
                    // Exclusive floating bounds move to the adjacent representable value rather
                    // than by 1.
                    lower = DoublePoint.nextUp(lower);
                }
                if (upperInclusive == false) {
                    upper = DoublePoint.nextDown(upper);
                }
                query = DoublePoint.newRangeQuery(field, lower, upper);
            } else if (type.equalsIgnoreCase("float")) {
                float lower = Float.parseFloat(lowerTerm);
                float upper = Float.parseFloat(upperTerm);
                if (lowerInclusive == false) {
                    lower = FloatPoint.nextUp(lower);
                }
                if (upperInclusive == false) {
                    upper = FloatPoint.nextDown(upper);
                }
                query = FloatPoint.newRangeQuery(field, lower, upper);
            } else {
                throw new ParserException("type attribute must be one of: [long, int, double, float]");
            }
            return query;
        } catch (NumberFormatException ex) {
            throw new ParserException("Could not parse lowerTerm or upperTerm into a number", ex);
        }
    }
}
