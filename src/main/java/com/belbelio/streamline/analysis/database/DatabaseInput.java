/*
 * Reads one table written by DatabaseOutput, a "<name>.db" directory holding info.xml and a data
 * file of packed integers. create requires version 1 and protocol 1 in info.xml and counts the
 * field tags nested in fields. It then opens data through GZIPInputStream, buffered so that isEof
 * can peek with mark and reset. Timestamps are stored as deltas, so every timestamp must be read
 * in stream order for the running total to stay correct.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A simple data stream to read information from the gator.db. The database file
 * is in gzipped format.
 */
public class DatabaseInput implements Closeable {
	private InputStream mIn;
	private int mFieldCount;

	public static DatabaseInput create(String fileName)
		throws IOException {

		// Callers pass the table path without the suffix. For example, "c/core0" opens
		// "c/core0.db/info.xml" and "c/core0.db/data".
		fileName += ".db";
		int fieldCount = 0;

		XMLParser infoXML = null;
		try {
			infoXML = XMLParser.create(new File(fileName, "info.xml"));

			String tag;
			while ((tag = infoXML.nextTag()) != null) {
				if (DatabaseOutput.TAG_DATABASE.equals(tag)) {
					int version = infoXML.getIntegerAttribute(
							DatabaseOutput.ATTR_VERSION, 0);
					// A missing attribute defaults to 0 and is rejected the same way as a wrong
					// version.
					if (version != 1) {
						throw new IOException(String.format(
								"DatabaseInput invalid XML version = %d. " +
								"Expecting version 1", version));
					}

					int protocol = infoXML.getIntegerAttribute(
							DatabaseOutput.ATTR_PROTOCOL, 0);
					if (protocol != 1) {
						throw new IOException(
								"DatabaseInput does not match version");
					}

					// The marker bounds the inner loops to the database tag's contents, so only
					// field tags inside fields are counted.
					String databaseTag = infoXML.getMarker();
					while ((tag = infoXML.nextTag(databaseTag)) != null) {
						if (DatabaseOutput.TAG_FIELDS.equals(tag)) {
							String fieldsTag = infoXML.getMarker();
							while ((tag = infoXML.nextTag(fieldsTag)) != null) {
								if (DatabaseOutput.TAG_FIELD.equals(tag)) {
									fieldCount++;
								}
								infoXML.skip();
							}
						} else {
							infoXML.skip();
						}
					}
				} else {
					infoXML.skip();
				}
			}
		} finally {
			if (infoXML != null) {
				infoXML.close();
			}
		}

		// If building the gzip stream fails, for example because of a bad header, the raw file
		// stream is closed before the exception is rethrown.
		FileInputStream fileIn = new FileInputStream(fileName + "/data");
		try {
			return new DatabaseInput(new BufferedInputStream(
				new GZIPInputStream(fileIn)), fieldCount);
		} catch (IOException e) {
			fileIn.close();
			throw e;
		}
	}

	private long mLastTimestamp = 0;

	public DatabaseInput(InputStream in, int fieldCount) {
		mIn = in;
		mFieldCount = fieldCount;
	}

	protected int getFieldCount() {
		return mFieldCount;
	}

	public long readTimestamp() throws IOException {
		// Each stored timestamp is a delta from the previous one. For example, stored 100 then 5
		// reads back as 100 then 105.
		long timestamp = mLastTimestamp + readInteger();
		mLastTimestamp = timestamp;
		return timestamp;
	}

	public long readInteger() throws IOException {
		return Compression.unpackInt(mIn);
	}

	public String readString() throws IOException {
		int len = (int) readInteger();
		// A length of 0 gives "". DatabaseOutput writes 0 for both null and "", so null reads back
		// as the empty string.
		if (len <= 0) {
			return "";
		}

		byte[] buf = new byte[len];
		// Expects one read call to fill the buffer. A shorter read raises EOFException.
		if (mIn.read(buf) != len) {
			throw new EOFException();
		}

		return new String(buf, DatabaseOutput.CHARSET);
	}

	@Override
	public void close() throws IOException {
		// A second close throws instead of passing silently.
		if (mIn == null) {
			throw new IOException("GatorInput close() already closed");
		}
		mIn.close();
		mIn = null;
	}

	public boolean isEof() throws IOException {
		// Peeks one byte and puts it back, leaving the next read unaffected.
		mIn.mark(1);
		boolean eof = (mIn.read() == -1);
		mIn.reset();
		return eof;
	}
}
