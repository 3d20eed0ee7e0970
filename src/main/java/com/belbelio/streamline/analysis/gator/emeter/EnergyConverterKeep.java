package com.belbelio.streamline.analysis.gator.emeter;

import com.belbelio.eclipse.toolkit.utility.io.CompressedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class EnergyConverterKeep implements Closeable {
	private static final String ENERGY_TEMP_DIR = "energy.temp"; //$NON-NLS-1$
	private static final int FILE_KEEP_SAMPLES = 600;

	private final String mAPCPath;
	private final int mPacketSize;
	private final int mKeepSamples;
	private final int mKeepFiles;
	private long mFileIndex;
	private OutputStream mKeepOs;
	private long mSamples;
	
	public EnergyConverterKeep(final String APCPath, final int packetSize, final int keepDurationInSeconds) throws IOException {
		mFileIndex = 0;
		mKeepOs = null;
		mSamples = 0;

		mAPCPath = APCPath;
		mPacketSize = packetSize;
		// Keep length is counted in 100 ms packets. For 60 s: (60000 + 250) / 100 = 602 packets,
		// and mKeepFiles = ceil(602 / 600) = 2.
		mKeepSamples = (int)(((keepDurationInSeconds * 1000) + 250) / 100L); // keep duration counted in 100ms packets
		mKeepFiles = (int)Math.ceil(mKeepSamples / (double)FILE_KEEP_SAMPLES);
		
		getNextKeepOs();
	}

	@Override
	public void close() throws IOException {
		if (mKeepOs != null) {
			mKeepOs.close();
			mKeepOs = null;

			InputStream is = null;
			OutputStream os = null;

			final byte[] packet = new byte[mPacketSize];
			try {
				os = new BufferedOutputStream(new FileOutputStream(mAPCPath + "/energy/" + "0000000000")); //$NON-NLS-1$
				// Concatenates the temp files that hold counted samples, oldest first. Packets are
				// skipped while more than mKeepSamples remain, so only the newest mKeepSamples are
				// copied.
				for (long fi = Math.max(0, mFileIndex - 1 - mSamples / FILE_KEEP_SAMPLES); fi < mFileIndex; fi++) {
					final File file = getTempFile(fi);
					is = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));

					for (int i = 0; i < FILE_KEEP_SAMPLES && mSamples != 0; ++i) {
						if (is.read(packet) == -1) {
							throw new EOFException();
						}

						if (mSamples <= mKeepSamples) {
							os.write(packet);
						}
						mSamples--;
					}
					is.close();
					is = null;
					file.delete();
				}

				getTempDir().delete();
			} finally {
				if (is != null) {
					is.close();
				}

				if (os != null) {
					os.close();
				}
			}
		}
	}
	
	public long getNumSamples() {
		return mSamples;
	}
	
	private File getTempDir() {
		return new File(String.format("%s/%s", mAPCPath, ENERGY_TEMP_DIR)); //$NON-NLS-1$
	}

	private File getTempFile(final long fi) {
		final File dir = getTempDir();
		// The temp directory is created on first use.
		if (!dir.isDirectory()) {
			dir.mkdir();
		}

		return new File(dir, String.format("%010d", fi)); //$NON-NLS-1$
	}

	private void getNextKeepOs() throws IOException {
		if (mKeepOs != null) {
			mKeepOs.close();
		}

		mKeepOs = new CompressedOutputStream(new FileOutputStream(getTempFile(mFileIndex++)));
	}

	public void write(final byte[] packet) throws IOException {
		mKeepOs.write(packet);
		mSamples++;

		// Delete files that are required to keep no **more** than keepSamples
		// (hence the - 1 so we don't delete a file on the cycle we
		// needed to create the initial one)
		if ((mSamples - FILE_KEEP_SAMPLES) > mKeepSamples) {
			// Once the held count exceeds the keep length by a whole file, the oldest file is
			// deleted and its packets are dropped from the count.
			getTempFile(mFileIndex - mKeepFiles - 1).delete();
			mSamples -= FILE_KEEP_SAMPLES;
		}

		// Start a new temp file every FILE_KEEP_SAMPLES packets
		if ((mSamples % FILE_KEEP_SAMPLES) == 0) {
			// Rolls to a new compressed temp file every FILE_KEEP_SAMPLES packets, so every file
			// except the current one holds exactly that many.
			getNextKeepOs();
		}
	}

}
