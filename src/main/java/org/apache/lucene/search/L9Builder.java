package org.apache.lucene.search;

/**
 * The boolean query builder for criteria that ask to disable coord. Lucene 9 has no coord factor,
 * so it builds exactly what BooleanQuery.Builder builds.
 */
public class L9Builder extends BooleanQuery.Builder {
}
