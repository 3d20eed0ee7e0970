package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.analysis.UserFriendlyIOException;
import com.belbelio.streamline.common.model.CommonModelMessages;
import com.belbelio.streamline.common.model.InvalidVersionException;
import com.belbelio.streamline.common.model.ProtocolType;

import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Helper methods to convert protocol info into the relevant exceptions.
 */
public class GatorProtocolVerifier  {

	/**
	 * Returns true if the protocol version is the current protocol version.
	 */
	public static boolean isSuitableForLive(@NonNull GatorProtocolVersion protocolVersion) {
		return protocolVersion.isCurrentProtocolVersion();
	}

	/**
	 * Abstract away exception creation.
	 * <p>
	 * Allows for the reuse of the verification code for both analysis and live.
	 *
	 * @param <T> The specific {@link Throwable} specialisation.
	 */
	public static interface IGatorProtocolVerificationExceptionFactory<T extends Throwable> {

		@NonNull T getInvalidDevVersionException(@NonNull GatorProtocolVersion protocolVersion);

		@NonNull T getInvalidUnknownVersionException();

		@NonNull T getInvalidVersionExpectedCurrent();

		@NonNull T getInvalidVersionTooHighException(@NonNull GatorProtocolVersion protocolVersion);

		@NonNull T getInvalidVersionTooLowException(@NonNull GatorProtocolVersion protocolVersion);
	}

	/**
	 * Returns normally only when the versions pass. An UNKNOWN type throws the factory's
	 * unknown-version exception, and any type other than PERF or UNKNOWN raises AssertionError.
	 */
	public static <T extends Throwable> void verifyCaptureProtocol(@NonNull ProtocolInfo info,
			@NonNull IGatorProtocolVerificationExceptionFactory<T> exceptionFactory) throws T {
		// Splits protocol and product version checks into exceptions from a caller-supplied
		// factory, so the same decisions produce InvalidVersionException for analysis and
		// UserFriendlyIOException for live. PERF captures use the split check when the protocol
		// version reports distinct protocol and product numbers, and otherwise use the legacy
		// single-number check.
		switch (info.getType()) {
		case PERF:
			GatorProtocolVersion protocolVersion = info.getGatorProtocolVersion();
			GatorProtocolVersion productVersion = info.getGatorProductVersion();

			// The flag on the protocol version alone picks the scheme; the product version is only
			// examined in the split path.
			if (protocolVersion.isProtocolAndProductVersionDistinct()) {
				verifyCaptureProductAndProtocolVersions(protocolVersion, productVersion, exceptionFactory);
			} else {
				verifyCaptureLegacyProtocolVersionOnly(protocolVersion, exceptionFactory);
			}
			break;
		case UNKNOWN:
			throw exceptionFactory.getInvalidUnknownVersionException();
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Verifies that the protocol is exactly equal to the current protocol version.
	 */
	public static <T extends Throwable> void verifyLiveAgentProtocolNo(@NonNull GatorProtocolVersion protocolVersion,
			@NonNull IGatorProtocolVerificationExceptionFactory<T> exceptionFactory) throws T {
		// Stricter than capture checking: any version other than the current one fails, even a
		// compatible one.
		if (!isSuitableForLive(protocolVersion)) {
			throw exceptionFactory.getInvalidVersionExpectedCurrent();
		}
	}

	private static <T extends Throwable> void verifyCaptureLegacyProtocolVersionOnly(
			@NonNull GatorProtocolVersion protocolVersion,
			@NonNull IGatorProtocolVerificationExceptionFactory<T> exceptionFactory) throws T {
		assert !protocolVersion.isProtocolAndProductVersionDistinct();
		// An incompatible legacy version of 0 means no usable version and maps to unknown. A dev
		// build is reported as such, and anything else is called too low, because this path has no
		// too-high case.
		if (!protocolVersion.isCompatibleProtocolVersion()) {
			if (protocolVersion.getVersionNumber() == 0) {
				// We don't seem have a valid protocol
				throw exceptionFactory.getInvalidUnknownVersionException();
			} else if (protocolVersion.isDevBuild()) {
				throw exceptionFactory.getInvalidDevVersionException(protocolVersion);
			} else {
				throw exceptionFactory.getInvalidVersionTooLowException(protocolVersion);
			}
		}
	}

	private static <T extends Throwable> void verifyCaptureProductAndProtocolVersions(
			@NonNull GatorProtocolVersion protocolVersion, @NonNull GatorProtocolVersion productVersion,
			@NonNull IGatorProtocolVerificationExceptionFactory<T> exceptionFactory) throws T {
		assert protocolVersion.isProtocolAndProductVersionDistinct();
		// The product version is checked first, and the protocol version is reached only when the
		// product is compatible. An incompatible product above CURRENT_RELEASED_VERSION is too
		// high; one at or below it is too low.
		if (!productVersion.isCompatibleProductVersion()) {
			if (productVersion.getVersionNumber() == 0) {
				// We don't seem have a valid protocol
				throw exceptionFactory.getInvalidUnknownVersionException();
			} else if (productVersion.isDevBuild()) {
				throw exceptionFactory.getInvalidDevVersionException(productVersion);
			} else if (productVersion.compareTo(GatorProtocolVersionConstants.CURRENT_RELEASED_VERSION) > 0) {
				throw exceptionFactory.getInvalidVersionTooHighException(productVersion);
			} else {
				throw exceptionFactory.getInvalidVersionTooLowException(productVersion);
			}
		}
		// An incompatible protocol with bad encoding or a dev build maps to unknown. Above the
		// maximum split version it is too high, and below the minimum it is too low. One that lies
		// inside that range yet is still incompatible also maps to unknown.
		if (!protocolVersion.isCompatibleProtocolVersion()) {
			if (!protocolVersion.isValidEncoding() || protocolVersion.isDevBuild()) {
				throw exceptionFactory.getInvalidUnknownVersionException();
			} else if (protocolVersion.compareTo(GatorProtocolVersion.getMaxSupportedSplitProtocolVersion()) > 0) {
				throw exceptionFactory.getInvalidVersionTooHighException(protocolVersion);
			} else if (protocolVersion.compareTo(GatorProtocolVersion.getMinSupportedSplitProtocolVersion()) < 0) {
				throw exceptionFactory.getInvalidVersionTooLowException(protocolVersion);
			} else {
				throw exceptionFactory.getInvalidUnknownVersionException();
			}
		}
	}

	/**
	 * Ignores the version argument. Only the too-high case yields a too-new exception; every other
	 * case yields too-old.
	 */
	public static final @NonNull IGatorProtocolVerificationExceptionFactory<InvalidVersionException> ANALYSIS_EXCEPTION_FACTORY = //
			new IGatorProtocolVerificationExceptionFactory<InvalidVersionException>() {

				@Override
				public @NonNull InvalidVersionException getInvalidDevVersionException(
						@NonNull GatorProtocolVersion unused) {
					return InvalidVersionException.createGatorVersionTooOldException();
				}

				@Override
				public @NonNull InvalidVersionException getInvalidUnknownVersionException() {
					return InvalidVersionException.createGatorVersionTooOldException();
				}

				@Override
				public @NonNull InvalidVersionException getInvalidVersionExpectedCurrent() {
					// Only verifyLiveAgentProtocolNo asks for this exception, so the assert fails
					// here when assertions are enabled; without assertions a too-old exception is
					// returned.
					assert false;
					return InvalidVersionException.createGatorVersionTooOldException();
				}

				@Override
				public @NonNull InvalidVersionException getInvalidVersionTooHighException(
						@NonNull GatorProtocolVersion unused) {
					return InvalidVersionException.createGatorVersionTooNewException();
				}

				@Override
				public @NonNull InvalidVersionException getInvalidVersionTooLowException(
						@NonNull GatorProtocolVersion unused) {
					return InvalidVersionException.createGatorVersionTooOldException();
				}
			};

	/**
	 * Builds user-facing messages that carry the offending version number, so the live connection
	 * can show why it was refused.
	 */
	public static final @NonNull IGatorProtocolVerificationExceptionFactory<UserFriendlyIOException> LIVE_EXCEPTION_FACTORY = //
			new IGatorProtocolVerificationExceptionFactory<UserFriendlyIOException>() {

				@Override
				public @NonNull UserFriendlyIOException getInvalidDevVersionException(
						@NonNull GatorProtocolVersion protocolVersion) {
					// Pads the number to eight digits, so 1234 becomes "00001234"; the too-high
					// and too-low messages use the unpadded %d form.
					String protocolString = String.format("%08d", protocolVersion.getVersionNumber()); //$NON-NLS-1$
					return new UserFriendlyIOException(
							MessageFormat.format(AnalysisMessages.GATOR_DEV_BUILD, protocolString));
				}

				@Override
				public @NonNull UserFriendlyIOException getInvalidUnknownVersionException() {
					return new UserFriendlyIOException(AnalysisMessages.GATOR_MISMATCH_VERY_MIN);
				}

				@Override
				public @NonNull UserFriendlyIOException getInvalidVersionExpectedCurrent() {
					return new UserFriendlyIOException(CommonModelMessages.InvalidVersionException_LIVE_NOT_CURRENT);
				}

				@Override
				public @NonNull UserFriendlyIOException getInvalidVersionTooHighException(
						@NonNull GatorProtocolVersion protocolVersion) {
					String protocolString = String.format("%d", protocolVersion.getVersionNumber()); //$NON-NLS-1$
					return new UserFriendlyIOException(
							MessageFormat.format(AnalysisMessages.GATOR_MISMATCH_MAX, protocolString));
				}

				@Override
				public @NonNull UserFriendlyIOException getInvalidVersionTooLowException(
						@NonNull GatorProtocolVersion protocolVersion) {
					String protocolString = String.format("%d", protocolVersion.getVersionNumber()); //$NON-NLS-1$
					return new UserFriendlyIOException(
							MessageFormat.format(AnalysisMessages.GATOR_MISMATCH_MIN, protocolString));
				}
			};

}
