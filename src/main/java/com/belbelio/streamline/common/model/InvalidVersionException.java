/*
 * Builds IOException instances that report data written in a newer or older format than this
 * reader accepts. Each factory fills the localized INVALID_VERSION pattern with a subject and a
 * direction word from InvalidVersionException_LS, and only the no-argument variants append the
 * RESOLUTION text.
 */
package com.belbelio.streamline.common.model;

import java.io.IOException;
import java.text.MessageFormat;

public class InvalidVersionException extends IOException
{
	public static final InvalidVersionException createVersionTooNewException(String what)
	{
		// The subject becomes argument 0 of the pattern and NEWER becomes argument 1.
		return new InvalidVersionException(MessageFormat.format(InvalidVersionException_LS.INVALID_VERSION, what, InvalidVersionException_LS.NEWER));
	}

	public static final InvalidVersionException createVersionTooNewException()
	{
		// With no subject given, the generic ANALYSIS_DATA text is used, and RESOLUTION is
		// appended after formatting, so it is never parsed as pattern text.
		return new InvalidVersionException(MessageFormat.format(InvalidVersionException_LS.INVALID_VERSION, InvalidVersionException_LS.ANALYSIS_DATA, InvalidVersionException_LS.NEWER)
			+ InvalidVersionException_LS.RESOLUTION);
	}

	public static final InvalidVersionException createVersionTooOldException(String what)
	{
		return new InvalidVersionException(MessageFormat.format(InvalidVersionException_LS.INVALID_VERSION, what, InvalidVersionException_LS.OLDER));
	}

	public static final InvalidVersionException createVersionTooOldException()
	{
		return new InvalidVersionException(MessageFormat.format(InvalidVersionException_LS.INVALID_VERSION, InvalidVersionException_LS.ANALYSIS_DATA, InvalidVersionException_LS.OLDER)
			+ InvalidVersionException_LS.RESOLUTION);
	}

	/**
	 * These wrappers pass a fixed subject to the String overloads, so their messages carry no
	 * RESOLUTION suffix.
	 */
	public static final InvalidVersionException createGatorVersionTooNewException()
	{
		return createVersionTooNewException(InvalidVersionException_LS.GATOR);
	}

	public static final InvalidVersionException createGatorVersionTooOldException()
	{
		return createVersionTooOldException(InvalidVersionException_LS.GATOR);
	}

	public static final InvalidVersionException createReportDirectoryVersionTooNewException()
	{
		return createVersionTooNewException(InvalidVersionException_LS.REPORT_DIRECTORY);
	}

	public static final InvalidVersionException createReportDirectoryVersionTooOldException()
	{
		return createVersionTooOldException(InvalidVersionException_LS.REPORT_DIRECTORY);
	}

	/**
	 * Private, so the static factories above are the only way to create one.
	 */
	private InvalidVersionException(String message)
	{
		super(message);
	}
}
