package com.belbelio.streamline.analysis.session;

import java.util.Arrays;

/**
 * A collection of objects where each collected object is paired with an address in memory.
 * 32-bit version.
 */
public class AddressMap32<T> extends AddressMap<T> {

  /**
   * Keys are sorted as signed longs. This matches address order only while no key has the top bit
   * set.
   */
  @Override
  protected void checkSortedKeys() {
    if (mSortedKeys != null) {
      return;
    }
    mSortedKeys = mElements.keys();
    Arrays.sort(mSortedKeys);
  }

  @Override
  protected int binarySearch(long address) {
    checkSortedKeys();
    int low = 0;
    int high = mSortedKeys.length - 1;

    while (high >= low) {
      final int i = (low + high) / 2;
      if (address == mSortedKeys[i]) {
        return i; // key found
      } else if (address < mSortedKeys[i]) {
        high = i - 1;
      } else {
        low = i + 1;
      }
    }
    // Encodes the insertion point as -low - 1, which is what findUpto relies on.
    return -low - 1; // key not found
  }
}
