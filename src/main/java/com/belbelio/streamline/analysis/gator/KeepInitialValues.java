package com.belbelio.streamline.analysis.gator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * State carried across spool files: saved from events, written as a file header, read back from
 * headers, and emitted before cropped output.
 */
public interface KeepInitialValues<T extends KeepEvent<T>> {

	public void save(T event);
	
	public void write(OutputStream os) throws IOException;
	
	public void clear();

	public void read(InputStream is, boolean first) throws IOException;

	public void write(GatorDataWriter mWriter, long cropTime) throws IOException;
	
}
