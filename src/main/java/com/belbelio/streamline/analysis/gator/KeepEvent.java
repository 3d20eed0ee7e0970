package com.belbelio.streamline.analysis.gator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An event that can be stored in spool files, decoded again through a prototype's read, and
 * written to a GatorDataWriter by timestamp.
 */
public interface KeepEvent<T> {

	public long getTimestamp();
	
	public void write(OutputStream os) throws IOException;
	
	public T read(InputStream is) throws IOException;

	public void write(GatorDataWriter writer) throws IOException;
	
}
