/*
 * Holds one socket link to a target session and the counter names, events and configurations read
 * through it. The constructor connects at once, and reestablishLink drops any old link before
 * opening a new one. load must follow a successful connect and runs in a fixed order: counter
 * names, then events that are checked against those names, then configurations that need the
 * events. save serialises the configurations in memory and sends them to the target; importConfig
 * only loads a local file.
 */
package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.UserFriendlyIOException;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.views.documents.GatorTarget;
import com.belbelio.streamline.views.documents.TargetLauncher_LS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CounterConfiguration {
	private Session mSession;
	private Socket mSocket;
	private GatorTarget mTarget;

	private CounterNames mCounterNames = new CounterNames();
	private Events mEvents = new Events();
	private Configurations mConfigurations;
	private boolean mSupportsEBS;
	
	public CounterConfiguration(Session session) throws IOException {
		mSession = session;

		// Created before connecting, since Configurations keeps this object as its owner.
		mConfigurations = new Configurations(this);

		reestablishLink();
	}
	
	public boolean supportsEBS() {
		return mSupportsEBS;
	}
	
	public Session getSession() {
		return mSession;
	}
	
	public GatorTarget getTarget() {
		return mTarget;
	}
	
	public void dispose() {
		// The target is disconnected before its socket is closed; each field is cleared only when
		// its close succeeds.
		if (mTarget != null) {
			try {
				mTarget.disconnect();
				mTarget = null;
			} catch (IOException exception) {
				// Ignored
			}
		}

		if (mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException exception) {
				// Ignored
			}
		}
	}

	public void load() throws IOException {
		mCounterNames.load(mTarget);
		// Events are parsed after counter names, because they are validated against them.
		mEvents.load(new ByteArrayInputStream(mTarget.getEventsXML()), mCounterNames);
		mConfigurations.load();
	}
	
	public void importConfig(String path) throws IOException {
		XMLParser in = null;
		try {
			in = XMLParser.create(new File(path));
			// The imported file replaces the current configurations in memory but is not sent to
			// the target; save does that.
			getConfigurations().loadDocument(in);
		} finally {
			FileUtils.ignoredClose(in);
		}
	}
	
	public void save() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mConfigurations.save(baos);
		mTarget.sendXML(baos.toByteArray());
	}

	public void reestablishLink() throws IOException {
		// Any earlier link is closed first, so at most one socket stays open.
		dispose();

		try {
			mSocket = new Socket();
			// Connection attempts give up after a 5000 millisecond timeout.
			mSocket.connect(new InetSocketAddress(mSession.getTargetAddress(), mSession.getTargetPort()), 5000);

			mTarget = new GatorTarget(mSocket, true, true);
			mSupportsEBS = true;
		} catch (UserFriendlyIOException exception) {
			dispose();
			throw exception;
		} catch (UnknownHostException exception) {
			dispose();
			throw new IOException(String.format(TargetLauncher_LS.UNKNOWN_HOST, mSession.getTargetAddress()));
		} catch (IOException exception) {
			dispose();

			// Other connection failures are reported with the session's address and port, keeping
			// the original exception as the cause.
			throw new IOException(String.format(TargetLauncher_LS.CONNECT_FAILED, mSession.getTargetAddress(),
					mSession.getTargetPort(), 8), exception);
		}
	}
	
	public CounterNames getCounterNames() {
		return mCounterNames;
	}
	
	public Events getEvents() {
		return mEvents;
	}
	
	public Configurations getConfigurations() {
		return mConfigurations;
	}
}
