/*
 * Orders addresses with UnsignedUtil.lessThan for both sorting and searching. This gives
 * AddressMap the sorted key array and the search results it needs for index lookups and
 * nearest-match lookups.
 */
package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.analysis.elfdwarf.UnsignedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A collection of objects where each collected object is paired with an address in memory.
 * Addresses are compared as unsigned values.
 */
public class AddressMap64<V> extends AddressMap<V> {

  @Override
  protected int binarySearch(long address) {
    checkSortedKeys();
    int low = 0;
    int high = mSortedKeys.length - 1;

    while (high >= low) {
      // The unsigned shift keeps the midpoint non-negative even if low + high overflows.
      int i = (low + high) >>> 1;
      if (address == mSortedKeys[i]) {
        return i; // key found
      } else if (UnsignedUtil.lessThan(address, mSortedKeys[i])) {
        high = i - 1;
      } else {
        low = i + 1;
      }
    }
    // Encodes the insertion point: for keys 0x10 and 0x20 and address 0x18, low ends at 1 and the
    // result is -2, which findUpto turns into index 0.
    return -low - 1; // key not found
  }

  @Override
  protected void checkSortedKeys() {
    // The array is rebuilt only after add or removeAt has cleared the cache.
    if (mSortedKeys != null) {
      return;
    }
    mSortedKeys = mElements.keys();
    ArrayList<Long> list = new ArrayList<Long>(mSortedKeys.length);
    for (long l : mSortedKeys) {
      list.add(l);
    }
    Collections.sort(list, new Comparator<Long>() {

      @Override
      public int compare(Long o1, Long o2) {
        long l1 = o1;
        long l2 = o2;
        if (l1 == l2) {
          return 0;
        }
        // Uses the same ordering as binarySearch, so the search and the sorted array always agree.
        if (UnsignedUtil.lessThan(l1, l2)) {
          return -1;
        } else {
          return 1;
        }
      }
    });
    for (int i = 0; i < mSortedKeys.length; i++) {
      mSortedKeys[i] = list.get(i);
    }
  }
}
