/*
 * Collects uid and score pairs in insertion order in two parallel growable arrays that share the
 * inherited size counter. Entry i of each array belongs to the same put call, and uidAt and
 * scoreAt read that entry back.
 */
package com.adventnet.zoho.search.dfslucene9;

import com.adventnet.zoho.search.dfs.model.arrays.BigFloatArray;
import com.adventnet.zoho.search.dfs.model.arrays.BigLongArray;
import com.adventnet.zoho.search.util.UIDScoreIndex;

public class UIDScoreIndexWrite extends UIDScoreIndex {
	BigLongArray optimizedUIDs = new BigLongArray(16);
	BigFloatArray optimizedScore = new BigFloatArray(16);

	public UIDScoreIndexWrite() {
		super(0);
	}

	@Override
	public void put(long uid,float score) {
		if (size >= optimizedUIDs.size()) {
			long currentCap = optimizedUIDs.size();
			// Growth adds half the current length, with 16 as the floor, so a length of 16 grows
			// to 24 and then 36, and both arrays stay the same length.
			long n = Math.max(( currentCap + (currentCap >> 1)), 16);
			optimizedUIDs.resize(n);
			optimizedScore.resize(n);
		}
		optimizedUIDs.set(size, uid);
		optimizedScore.set(size, score);
		size++;
	}

	public long uidAt(int i) {
		return optimizedUIDs.get(i);
	}

	public float scoreAt(int i) {
		return optimizedScore.get(i);
	}

}
