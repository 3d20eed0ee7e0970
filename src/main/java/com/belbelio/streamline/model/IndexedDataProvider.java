/*
 * Decodes a raw byte block read from disk into a data object.
 */
package com.belbelio.streamline.model;

import java.io.IOException;

public interface IndexedDataProvider<T_Data>
{
	T_Data loadData(byte[] bytes, boolean decompress) throws IOException;
}
