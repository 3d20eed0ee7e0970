/*
 * Holds a unit, a color, an int mPreLiveSource and numCores + 1 lists of doubles, one more than
 * the core count.
 */
package com.belbelio.streamline.live;

import gnu.trove.TDoubleArrayList;

import java.util.ArrayList;

import org.eclipse.swt.graphics.RGB;

class Series
{
    ArrayList<TDoubleArrayList> mValues;

    int mPreLiveSource;

    public String mUnit;

    RGB mColor;

    public Series(int numCores)
    {
        mValues = new ArrayList<TDoubleArrayList>();

        for (int i = 0; i <= numCores; ++i) {
            TDoubleArrayList list = new TDoubleArrayList();
            mValues.add(list);
        }
    }
}
