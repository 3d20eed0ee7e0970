package com.belbelio.streamline.analysis;

import java.io.IOException;

/**
 * An IOException whose message is meant for the user as it stands.
 */
public class UserFriendlyIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public UserFriendlyIOException(String _message) {
        super(_message);
    }
}
