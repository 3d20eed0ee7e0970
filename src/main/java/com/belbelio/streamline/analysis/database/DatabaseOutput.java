/*
 * Writes one table as a "<name>.db" directory. create writes info.xml with version 1, protocol 1,
 * the description and one field tag per field name, then opens the data file through
 * CompressedOutputStream. Timestamps are written as deltas from the previous one, and integers and
 * string lengths are packed with Compression.packInt. This is the layout DatabaseInput expects.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.CompressedOutputStream;
import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A simple data stream to write information to the gator.db. The data file
 * is written compressed.
 */
public class DatabaseOutput implements Closeable {
	public static final Charset CHARSET = Charset.forName("UTF-8");

	public static final String ENCODING = "UTF-8";

	public static final String TAG_DATABASE = "database";

	public static final String TAG_FIELDS = "fields";

	public static final String TAG_FIELD = "field";

	public static final String ATTR_DESCRIPTION = "description";

	public static final String ATTR_NAME = "name";

	public static final String ATTR_PROTOCOL = "protocol";

	public static final String ATTR_VERSION = "version";

	private OutputStream mOut;

	/**
	 * The order of the fields argument sets the column order in info.xml. For example,
	 * CounterWriter passes "timestamp" followed by the counter name.
	 */
	public static DatabaseOutput create(String fileName, String description,
		String... fields) throws IOException {

		fileName += ".db";

		File file = new File(fileName);
		file.mkdirs();

		XMLGenerator infoXml = null;
		try {
			infoXml = XMLGenerator.create(new File(file, "info.xml"));
			infoXml.startDocument();
			infoXml.startTag(TAG_DATABASE);
			infoXml.addAttribute(ATTR_VERSION, 1);
			infoXml.addAttribute(ATTR_PROTOCOL, 1);
			infoXml.addAttribute(ATTR_DESCRIPTION, description);
			infoXml.startTag(TAG_FIELDS);
			for (String field : fields) {
				infoXml.startEmptyTag(TAG_FIELD);
				infoXml.addAttribute(ATTR_NAME, field);
			}
			infoXml.endTag();
			infoXml.endTag();
			infoXml.endDocument();
		} finally {
			if (infoXml != null) {
				infoXml.close();
			}
		}
		return new DatabaseOutput(new CompressedOutputStream(
				new FileOutputStream(new File(file, "data"))));
	}

	private long mLastTimestamp = 0;

	public DatabaseOutput(OutputStream out) {
		mOut = out;
	}

	public void writeTimestamp(long l) throws IOException {
		// Stores only the delta from the previous timestamp, starting from 0. For example, 1000
		// then 1250 writes 1000 then 250.
		writeInteger(l - mLastTimestamp);
		mLastTimestamp = l;
	}

	public void writeInteger(long l) throws IOException {
		Compression.packInt(l, mOut);
	}

	public void writeString(String s) throws IOException {
		// Both null and "" are written as length 0 with no bytes after it.
		if (s == null) {
			writeInteger(0);
			return;
		}

		byte[] buf = s.getBytes(CHARSET);
		writeInteger(buf.length);
		if (s.length() > 0) {
			mOut.write(buf);
		}
	}

	@Override
	public void close() throws IOException {
		// A second close throws, the same as in DatabaseInput.
		if (mOut == null) {
			throw new IOException("GatorOutput close() already closed");
		}
		mOut.close();
		mOut = null;
	}
}
