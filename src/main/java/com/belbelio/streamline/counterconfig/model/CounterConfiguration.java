package com.belbelio.streamline.counterconfig.model;

import com.belbelio.streamline.counters.model.Events;
import com.belbelio.streamline.databrowser.IdleTargetXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counter configuration of a target: the counters and events it offers, and the counters,
 * events and templates configured on it. It is read from the target when made and written back by
 * {@link #save(boolean)}.
 */
public class CounterConfiguration {
	private final @NonNull IdleTargetXml mTarget;
	private final @NonNull CounterNames mCounterNames = new CounterNames();
	private final @NonNull Events mEvents = new Events();
	private final @NonNull Configurations mConfigurations;

	/**
	 * Reads the counters and events of the target, and, when useTargetConfiguration is set, the
	 * configuration the target has now; otherwise the configuration starts empty.
	 */
	public CounterConfiguration(@NonNull IdleTargetXml target, boolean useTargetConfiguration) throws IOException {
		mTarget = target;
		mCounterNames.load(new ByteArrayInputStream(target.getCountersXML()));
		mEvents.load(new ByteArrayInputStream(target.getEventsXML()), mCounterNames);
		mConfigurations = new Configurations(mEvents);
		if (useTargetConfiguration) {
			final byte[] configuration = target.getConfigurationXML();
			// A target that has no configuration yet sends nothing
			if (configuration.length > 0) {
				mConfigurations.load(new ByteArrayInputStream(configuration));
			}
		}
	}

	public @NonNull IdleTargetXml getTarget() {
		return mTarget;
	}

	public @NonNull CounterNames getCounterNames() {
		return mCounterNames;
	}

	public @NonNull Events getEvents() {
		return mEvents;
	}

	public @NonNull Configurations getConfigurations() {
		return mConfigurations;
	}

	/**
	 * Replaces the configuration with the one the target gives as its default.
	 */
	public void loadDefaults() throws IOException {
		mConfigurations.load(new ByteArrayInputStream(mTarget.getDefaultsXML()));
	}

	/**
	 * Replaces the configuration with the configuration file at path.
	 */
	public void importConfig(@NonNull String path) throws IOException {
		try (InputStream input = new FileInputStream(path)) {
			mConfigurations.load(input);
		}
	}

	/**
	 * Gives the configuration to the target.
	 *
	 * @param mustAccept whether a refusal by the target is an error
	 * @return whether the target took it
	 */
	public boolean save(boolean mustAccept) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		mConfigurations.save(output);
		final boolean accepted = mTarget.sendConfigurationXML(output.toByteArray());
		if (!accepted && mustAccept) {
			throw new IOException("The target did not accept the counter configuration"); //$NON-NLS-1$
		}
		return accepted;
	}
}
