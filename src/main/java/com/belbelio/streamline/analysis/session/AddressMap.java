package com.belbelio.streamline.analysis.session;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.LongFunction;

/**
 * A collection of objects where each collected object is paired with an
 * address in memory.
 */
public abstract class AddressMap<V> implements Iterable<AddressMap.Entry<V>> {

  /**
   * An (address, element) pair, as given by iterating the map in address order.
   */
  public static final class Entry<V> {
    public final long address;
    public final V value;

    Entry(long address, V value) {
      this.address = address;
      this.value = value;
    }
  }

  // A map of all the elements in the map, keyed by address.
  protected TLongObjectHashMap<V> mElements;

  // A sorted array of keys to support binary searches. It may be null; run checkSortedKeys() as
  // needed to recreate it.
  protected long[] mSortedKeys;

  /**
   * Clear the mSortedKeys variable.
   */
  private void clearSortedKeys() {
    // Forces the next sorted-key access to rebuild the array from mElements.
    mSortedKeys = null;
  }

  /**
   * Must rebuild mSortedKeys from mElements' keys when it is null, in the same order that
   * binarySearch assumes.
   */
  protected abstract void checkSortedKeys();

  /**
   * Must return the index of address in mSortedKeys, or -(insertion point) - 1 when it is absent.
   */
  protected abstract int binarySearch(long address);

  /**
   * Class constructor.
   */
  public AddressMap() {
    mElements = new TLongObjectHashMap<V>();
  }

  /**
   * Add an address, element pair to the AddressMap.
   */
  public void add(long address, V e) {
    // The sorted keys are invalidated before mutating, so earlier index values no longer refer to
    // the same entries.
    clearSortedKeys();
    mElements.put(address, e);
  }

  /**
   * Find the element in AddressMap paired with address. This method won't return the nearest
   * element.
   */
  public V findAt(long address) {
    // Exact lookups use the hash map and never trigger a sort.
    return mElements.get(address);
  }

  /**
   * Remove the element in AddressMap that is paired with address.
   */
  public void removeAt(long address) {
    clearSortedKeys();
    mElements.remove(address);
  }

  /**
   * Find the nearest element to address preceding address in the map. If address is before the
   * first element in the map, return null.
   */
  public V findUpto(long address) {
    checkSortedKeys();
    int keyIx = binarySearch(address);
    if (keyIx >= 0) {
      return mElements.get(mSortedKeys[keyIx]);
    }
    // For a missing key, -keyIx - 2 is the insertion point minus one, that is, the last key below
    // address. With keys {10, 20, 30}: 25 gives -3, then 1, then key 20. 5 gives -1, then -1, so
    // the result is null.
    keyIx = -keyIx - 2;
    return (keyIx < 0) ? null : mElements.get(mSortedKeys[keyIx]);
  }

  /**
   * Return the index of address in the sorted key array, or a negative value if not found.
   */
  public int getIndex(long address) {
    checkSortedKeys();
    return binarySearch(address);
  }

  /***
   * Return the address at index "index" in the sorted key array.
   */
  public long getAddress(int index) {
    // Indices are positions in sorted order and are only valid until the next add or remove.
    checkSortedKeys();
    return mSortedKeys[index];
  }

  /**
   * Get the nth element in the sorted key array.
   */
  public V getElement(int index) {
    checkSortedKeys();
    return mElements.get(mSortedKeys[index]);
  }

  /**
   * Remove the nth element in the sorted key array.
   */
  public void remove(int index) {
    checkSortedKeys();
    // removeAt clears the sorted keys, so indices taken before this call shift.
    removeAt(mSortedKeys[index]);
  }

  /**
   * Return the total number of (address, element) pairs in the AddressMap.
   */
  public int size() {
    return mElements.size();
  }

  /**
   * Return the element paired with address, first pairing it with the element made by factory
   * if there is none.
   */
  public V computeIfAbsent(long address, LongFunction<V> factory) {
    V element = mElements.get(address);
    if (element == null) {
      element = factory.apply(address);
      add(address, element);
    }
    return element;
  }

  /**
   * Return the elements in address order.
   */
  public List<V> getList() {
    checkSortedKeys();
    List<V> list = new ArrayList<V>(mSortedKeys.length);
    for (long key : mSortedKeys) {
      list.add(mElements.get(key));
    }
    return list;
  }

  /**
   * Iterate the (address, element) pairs in address order. The map must not change meanwhile.
   */
  @Override
  public Iterator<Entry<V>> iterator() {
    checkSortedKeys();
    final long[] keys = mSortedKeys;
    return new Iterator<Entry<V>>() {
      private int mIndex;

      @Override
      public boolean hasNext() {
        return mIndex < keys.length;
      }

      @Override
      public Entry<V> next() {
        if (mIndex >= keys.length) {
          throw new NoSuchElementException();
        }
        long key = keys[mIndex++];
        return new Entry<V>(key, mElements.get(key));
      }
    };
  }
}
