/*
 * Decides whether two wifi scans look like different places by counting the access points they
 * share.
 */
package com.almeren.client.android;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares two wifi scans by the access points they share.
 */
class WifiOverlapChecker {

	/**
	 * True when fewer than half the BSSIDs of the smaller scan appear in the other, or when a scan
	 * is empty.
	 */
	public boolean isOverlapBelowThreshold(List<WifiResult> first, List<WifiResult> second) {
		if (null == first || null == second || first.isEmpty() || second.isEmpty()) {
			return true;
		}
		// On equal sizes the first list counts as the smaller one.
		List<WifiResult> smaller = first.size() <= second.size() ? first : second;
		List<WifiResult> larger = smaller == first ? second : first;

		// BSSIDs of the larger scan go into a set so that each BSSID of the smaller scan is a
		// single lookup.
		Set<String> bssids = new HashSet<String>();
		for (WifiResult r : larger) {
			bssids.add(r.getBssid());
		}
		int shared = 0;
		for (WifiResult r : smaller) {
			if (bssids.contains(r.getBssid())) {
				shared++;
			}
		}
		Logger.debug("WifiOverlapChecker", "shared access points: ", shared + " of " + smaller.size());
		// Integer form of shared < size / 2: with 5 in the smaller scan, 2 shared gives 4 < 5,
		// true, and 3 shared gives 6 < 5, false.
		return shared * 2 < smaller.size();
	}
}
