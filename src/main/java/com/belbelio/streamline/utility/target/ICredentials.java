package com.belbelio.streamline.utility.target;

import java.io.File;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.authentication.TargetAuthentication;

/**
 * How to log in to a target to copy files from it.
 */
public interface ICredentials
{
    @NonNull
    CredentialsAddress getAddress();

    @Nullable
    String getUsername();

    @Nullable
    String getPassword();

    @NonNull
    List<@NonNull File> getKeyFiles();

    int getSSHPort();

    /**
     * Asks the user again after a refused log-in.
     *
     * @return the new credentials, or null when there is no one to ask or the user gave up
     */
    @Nullable
    ICredentials reprompt();

    /**
     * @return the credentials as a target authentication, to be kept for next time
     */
    @NonNull
    TargetAuthentication asTargetAuth();
}
