/*
 * Wraps a TargetAuthentication and its config, and answers each getter from the wrapped
 * authentication. reprompt hands the current authentication, the config and the target-change flag
 * to the prompt, and wraps its answer in a new TargetCredentials with the same config and flag. A
 * null answer gives null. asTargetAuth returns the wrapped object itself, so what is kept for next
 * time is exactly what the prompt produced.
 */
package com.belbelio.streamline.utility.target;

import java.io.File;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.streamline.authentication.TargetAuthenticationConfig;
import com.belbelio.utils.NullChecking;

/**
 * Credentials the user gave in the authentication dialog, who is asked again after a refusal.
 */
public final class TargetCredentials implements ICredentials
{
    private final @NonNull TargetAuthentication m_authentication;
    private final @NonNull TargetAuthenticationConfig m_config;
    /**
     * Given unchanged to every prompt and to each instance built by reprompt, so the choice holds
     * across retries.
     */
    private final boolean m_allowTargetChange;

    public TargetCredentials(@NonNull TargetAuthentication _authentication, @NonNull TargetAuthenticationConfig _config, boolean _allowTargetChange)
    {
        m_authentication = _authentication;
        m_config = _config;
        m_allowTargetChange = _allowTargetChange;
    }

    @Override
    public @NonNull CredentialsAddress getAddress()
    {
        // neverNull relies on the wrapped authentication always having a credentials address.
        return NullChecking.neverNull(m_authentication.getCredentialsAddress());
    }

    @Override
    public @Nullable String getUsername()
    {
        return m_authentication.getUsername();
    }

    @Override
    public @Nullable String getPassword()
    {
        return m_authentication.getPassword();
    }

    @Override
    public @NonNull List<@NonNull File> getKeyFiles()
    {
        return m_authentication.getKeyFiles();
    }

    @Override
    public int getSSHPort()
    {
        return m_authentication.getSSHPort();
    }

    @Override
    public @Nullable ICredentials reprompt()
    {
        TargetAuthentication authentication = TargetAuthentication.prompt(m_authentication, m_config, m_allowTargetChange);
        // Each retry builds a new instance and leaves this one as it was.
        return authentication != null ? new TargetCredentials(authentication, m_config, m_allowTargetChange) : null;
    }

    @Override
    public @NonNull TargetAuthentication asTargetAuth()
    {
        return m_authentication;
    }
}
