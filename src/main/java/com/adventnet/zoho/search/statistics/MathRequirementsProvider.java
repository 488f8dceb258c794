/*
 * Declares which of the count and sums must be gathered, so that a worker collects only what one
 * input's formula uses.
 */
package com.adventnet.zoho.search.statistics;

import java.util.Set;

/**
 * Names the sums a statistics worker must gather for an input.
 */
public interface MathRequirementsProvider {

	Set<CommonStatisticsComponents> getRequiredMathList();
}
