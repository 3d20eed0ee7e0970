/*
 * Runs a background analysis thread that pulls byte buffers from an APCReader and hands each one
 * to a protocol-version decoder. The decoder reports what it decodes to a GatorProtocolInterface
 * sink. The constructor first picks the sink from the live and process flags, then picks the
 * decoder from the protocol type and file protocol number, and only then lowers the thread
 * priority and starts the thread. process() loops until it is interrupted or runs out of readable
 * input, and closes the sink in its finally block.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.Debug;
import com.belbelio.streamline.analysis.Analysis;
import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.gatekeeper.Gatekeeper;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;

public class GatorDatabase extends Analysis {

	private boolean fActivated = true;
	private APCReader fTarget;
	private ProtocolVersion fPV;
	private GatorProtocolInterface fGPI;

	public GatorDatabase(APCReader target, String name, SessionProcessor sc, GatorCapturedXML gcr, boolean live, boolean process, Gatekeeper gatekeeper) throws IOException {
		super(sc);
		fTarget = target;

		ProtocolType type = gcr.getProtocolType();
		// add analytics to track protocol usage
		AnalyticsCollector.addToCount("streamline", "capture_version" + "_" + type + "_" + gcr.getProtocol(), 1L);

		// pick the forwarder, streaming, or db creator
		if (live && !process) {
			// Streaming only: events go to the live sink and no database is built.
			fGPI = new GatorProtocolLive(gcr, sc);
		} else if (!live && process) {
			// Database only: events go to the builder that writes the .apc database.
			fGPI = new GatorProtocol(gcr, sc, gatekeeper);
		} else {
			// Both flags true and both flags false land here. Every event is copied to the live
			// sink first and then to the database builder.
			fGPI = new GatorProtocolForwarder(new GatorProtocolLive(gcr, sc),
					new GatorProtocol(gcr, sc, gatekeeper));
		}

		// protocol-specific instance
		int protocol = gcr.getFileProtocol();
		// For GHARIAL captures the file protocol number is ignored. Any other type is chosen by
		// number: 0 to 7 are rejected, 9 and 10 share one decoder, and anything not listed (for
		// example 20, or a negative value) falls to GatorProtocolV14.
		switch (type) {
		case GHARIAL:
			// every file protocol uses the same decoder
			switch (protocol) {
			default:
				fPV = new GharialProtocolV1(fGPI);
				break;
			}
			break;
		default:
			switch (protocol) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				throw new IOException(MessageFormat.format(GatorProtocol_LS.PROTOCOL_NOT_SUPPORTED,
						gcr.getProtocol()));
			case 8:
				fPV = new GatorProtocolV8(gcr, fGPI);
				break;
			case 9:
			case 10:
				fPV = new GatorProtocolV9(gcr, fGPI);
				break;
			case 11:
				fPV = new GatorProtocolV11(gcr, fGPI);
				break;
			case 12:
				fPV = new GatorProtocolV12(gcr, fGPI);
				break;
			case 13:
				fPV = new GatorProtocolV13(gcr, fGPI);
				break;
			default:
				fPV = new GatorProtocolV14(fGPI);
				break;
			}
		}
		// Called last, so fGPI and fPV are both assigned before the thread begins work.
		setName("Gator Database", name);
		// lower this thread's priority
		setPriorityLower();
		start();
	}

	@Override
	protected void process() {
		final Debug timing = new Debug();
		try {
			// The loop ends on interrupt, on a null buffer, or on a buffer that cannot be read.
			// The last two both count as a normal end and get the timing log.
			while (!isInterrupted()) {
				ByteStreamer in = fTarget.readBuffer();
				if (in == null) {
					break;
				}
				if (!in.canRead()) {
					break;
				}

				fPV.process(in);
			}
			// finished successful
			if (StreamlinePlugin.ANALYSIS_TIMING_ENABLED) {
				StreamlinePlugin.info(timing + " seconds to process the raw gator data"); //$NON-NLS-1$
			}
		} catch (InterruptedIOException ex) {
			// interrupted from thread
		} catch (EOFException sd) {
			// don't report this exception
		} catch (ArrayIndexOutOfBoundsException ex) {
			// this can happen in protocol decoding
			ex.initCause(new Throwable(GatorDatabase_LS.ERROR_READING_INPUT));
			// warn about file protocol mismatch
			WarningItem warn = new WarningItem(Warnings.WarningType.GATOR_PROTOCOL, Warnings.WarningSeverity.MEDIUM, null,
					ex.getMessage());
			// Decoding overruns are reported twice: as a medium GATOR_PROTOCOL warning that
			// carries the exception message, and as an error whose cause is the localized
			// ERROR_READING_INPUT text.
			warning(warn);
			error(ex);
		} catch (Exception ex) {
			// something bad happened
			error(ex);
		} finally {
			// This runs after a normal end and after every caught exception, so the sink is closed
			// either way. A failure to close is reported as an error rather than thrown.
			try {
				if (fGPI != null) {
					fGPI.close();
				}
			} catch (IOException ex) {
				error(ex);
			}
		}
	}

	/**
	 * Always returns true, because fActivated is private and is never reassigned.
	 */
	public boolean isActivated() {
		return fActivated;
	}
}
