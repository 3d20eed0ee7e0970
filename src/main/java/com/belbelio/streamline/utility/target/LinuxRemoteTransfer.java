/*
 * Copies a file from a Linux target over SFTP. It connects lazily on the first copy and reuses the
 * connection until close. ensureConnected retries after authentication errors with reprompted
 * credentials and caches the credentials on success. copy downloads the file, then sets the local
 * modification time from the remote file's attributes.
 */
package com.belbelio.streamline.utility.target;

import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.streamline.deviceconn.ssh.sshj.ISFTPClient;
import com.belbelio.streamline.deviceconn.ssh.sshj.ISSHClient;
import com.belbelio.streamline.deviceconn.ssh.sshj.SSHClientFactory;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class LinuxRemoteTransfer implements IRemoteTransfer {

	/**
	 * Set to null on cancellation or when reprompt returns null, which ends the connect loop and
	 * makes shouldCacheTargetAuthentication false.
	 */
	private ICredentials mCredentials;
	private ISSHClient mSshClient;
	/**
	 * Assigned together with mSshClient only after a successful connect; a non-null value means
	 * the connection can be reused.
	 */
	private ISFTPClient mSftp;
	private final @NonNull IProgressMonitor monitor;
	/**
	 * In milliseconds: five seconds.
	 */
	private static final int SSH_CONNECTION_TIMEOUT = 5 * 1000;

	public LinuxRemoteTransfer(@NonNull ICredentials credentials, @NonNull IProgressMonitor monitor) {
		mCredentials = credentials;
		this.monitor = monitor;
	}

	/**
	 * An overridable factory; every connection attempt asks it for a fresh client.
	 */
	protected @NonNull ISSHClient createSshClient() {
		return SSHClientFactory.createClient();
	}

	@Override
	public void close() throws IOException {
		// Both fields are cleared, so the next copy opens a new connection.
		if (mSshClient != null) {
			if (mSshClient.isConnected()) {
				mSshClient.disconnect();
			}

			mSshClient = null;
			mSftp = null;
		}
	}

	private boolean ensureConnected() throws IOException {
		if (mSftp != null) {
			return true;
		}

		boolean isSuccess = false;
		ISSHClient client = null;
		ISFTPClient sftp = null;
		try {
			// Each pass uses a new client. An authentication failure disconnects, shows the error,
			// reprompts and loops again. Any other IOException propagates, and the finally block
			// then disconnects that client.
			while (!isSuccess && mCredentials != null) {
				if (monitor.isCanceled()) {
					break;
				}

				client = createSshClient();
				try {
					final CredentialsAddress address = mCredentials.getAddress();
					assert !address.android;
					final String hostname = address.address;
					final String username = NullChecking.neverNullOr(mCredentials.getUsername(), "");
					final String password = NullChecking.neverNullOr(mCredentials.getPassword(), "");
					final List<File> keyFiles = mCredentials.getKeyFiles();
					final int port = mCredentials.getSSHPort();
					assert port > 0 && port < 65536;

					client.setConnectTimeout(SSH_CONNECTION_TIMEOUT);
					// PromiscuousVerifier accepts any host key without consulting known hosts.
					client.addHostKeyVerifier(new PromiscuousVerifier());
					client.connect(hostname, port);

					// A non-empty password takes precedence over key files. With neither, the
					// thrown UserAuthException goes through the same reprompt path.
					if (!password.isEmpty()) {
						client.authPassword(username, password);
					} else {
						if (keyFiles.isEmpty()) {
							throw new UserAuthException("No password or key file given");
						}
						client.authPublickey(username, keyFiles.stream().map(FileUtils::canonicalisePath)
								.toArray(i1 -> new String[i1]));
					}
					sftp = client.newSFTPClient();
					// Only treat the connection as successful if the client is still connected
					if (client.isConnected()) {
						isSuccess = true;
					}
				} catch (UserAuthException e) {
					if (client.isConnected()) {
						client.disconnect();
					}
					com.belbelio.streamline.widget.Error.show(new Exception(String.format("Authentication Error: %s", //$NON-NLS-1$
							e.getMessage())));
					mCredentials = mCredentials.reprompt();
					continue;
				}

				// Any attempt without an authentication error ends the loop, even when the client
				// has ended up disconnected.
				break;
			}

			// Cancellation discards the outcome and the credentials, even if the connect
			// succeeded.
			if (monitor.isCanceled()) {
				mCredentials = null;
				isSuccess = false;
			}

			if (isSuccess) {
				mSshClient = client;
				mSftp = sftp;
				// Cleared so the finally block does not disconnect the connection that is being
				// kept.
				client = null;

				if (mCredentials != null) {
					TargetAuthentication.cache(asTargetAuth(mCredentials));
				}
			}

			return isSuccess;
		} finally {
			// Silent close session
			if ((client != null) && client.isConnected()) {
				client.disconnect();
			}
		}
	}

	@Override
	public @Nullable File copy(@NonNull final String src, @NonNull File dst)
			throws IOException, InterruptedException {
		// Returns null without copying when no connection could be made, for example after a
		// cancel or with no credentials.
		final boolean isConnected = ensureConnected();
		File modified_dst = dst;
		if (isConnected) {
			assert mSshClient != null;
			assert mSftp != null;

			// if we are copying to a directory we derive the file name from
			// the source.
			if (dst.isDirectory()) {
				File srcFile = new File(src);
				// Example: src "/var/log/app.log" with dst directory "/tmp" gives "/tmp/app.log".
				modified_dst = new File(dst, srcFile.getName());
			}

			mSftp.get(src, modified_dst.getAbsolutePath());
			// Update the local file time stamp
			FileAttributes fileAttr = mSftp.stat(src);
			if (fileAttr != null) {
				// SFTP mtime is in seconds and setLastModified takes milliseconds, e.g. 1000 s
				// becomes 1,000,000 ms.
				modified_dst.setLastModified(fileAttr.getMtime() * 1000);
			}
		}

		return isConnected ? modified_dst : null;
	}

	private static @NonNull TargetAuthentication asTargetAuth(@NonNull final ICredentials credentials) {
		return credentials.asTargetAuth();
	}

	@Override
	public boolean shouldCacheTargetAuthentication() {
		// Credentials are only kept while not cancelled (cancelling clears them)
		return mCredentials != null;
	}
}
