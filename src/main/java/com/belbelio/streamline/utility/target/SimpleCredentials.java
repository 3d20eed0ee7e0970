/*
 * Holds credentials fixed at construction and hands them out unchanged, so every retry sees the
 * same values. asTargetAuth turns them into either an Android serial-number authentication or an
 * SSH authentication built from the user's OpenSSH config. The port is checked only when read, so
 * the stored value may be out of range while getSSHPort and asTargetAuth still see a valid one.
 */
package com.belbelio.streamline.utility.target;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;

/**
 * Credentials given once (on the command line): nobody is asked again.
 */
public final class SimpleCredentials implements ICredentials
{
    private static final int DEFAULT_SSH_PORT = 22;

    private final @NonNull CredentialsAddress m_address;
    private final @Nullable String m_username;
    private final @Nullable String m_password;
    private final @NonNull List<@NonNull File> m_keyFiles;
    /**
     * Only getConnectionPassword returns this; no ICredentials method exposes it and asTargetAuth
     * does not pass it on.
     */
    private final @Nullable String m_connectionPassword;
    private final int m_port;

    /**
     * @param _connectionPassword the password of the key files, if any
     * @param _port the SSH port, 0 for the default
     */
    public SimpleCredentials(@NonNull CredentialsAddress _address, @Nullable String _username, @Nullable String _password,
            @Nullable List<@NonNull File> _keyFiles, @Nullable String _connectionPassword, int _port)
    {
        m_address = _address;
        m_username = _username;
        m_password = _password;
        // A null list becomes an empty one so getKeyFiles keeps its non-null promise; a given list
        // is stored as it is, not copied.
        m_keyFiles = _keyFiles != null ? _keyFiles : Collections.emptyList();
        m_connectionPassword = _connectionPassword;
        m_port = _port;
    }

    @Override
    public @NonNull CredentialsAddress getAddress()
    {
        return m_address;
    }

    @Override
    public @Nullable String getUsername()
    {
        return m_username;
    }

    @Override
    public @Nullable String getPassword()
    {
        return m_password;
    }

    public @Nullable String getConnectionPassword()
    {
        return m_connectionPassword;
    }

    @Override
    public @NonNull List<@NonNull File> getKeyFiles()
    {
        return m_keyFiles;
    }

    @Override
    public int getSSHPort()
    {
        // Any value outside 1..65535 falls back to 22: 0, -5 and 70000 all give 22, while 2222 is
        // kept.
        return m_port > 0 && m_port < 65536 ? m_port : DEFAULT_SSH_PORT;
    }

    @Override
    public @Nullable ICredentials reprompt()
    {
        return null;
    }

    @Override
    public @NonNull TargetAuthentication asTargetAuth()
    {
        if (m_address.android)
        {
            return TargetAuthentication.fromAndroidSerialNo(m_address.address);
        }
        // The address string fills both the first two arguments, and the port given is the checked
        // one from getSSHPort, so a stored 0 is kept as 22.
        return TargetAuthentication.fromSSHTargetConfig(OpenSSHConfigParser.parseUserConfig().createTargetConfig(m_address.address,
                m_address.address, m_username, m_password, m_keyFiles, Integer.valueOf(getSSHPort())), null);
    }
}
