package com.belbelio.streamline.deviceconn.lib;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IInteractiveCommand;

/**
 * A session on a device that remembers what it put there and takes it away again on clean up.
 */
public interface ISelfCleaningSession
{
    /** A command on the device that failed. */
    public static class CommandFailedException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public CommandFailedException(@NonNull String _message)
        {
            super(_message);
        }
    }

    /** A program copied onto the device. */
    public interface IRemoteExecutable
    {
        @NonNull
        String getRemotePath();

        /** Starts the program with the arguments and leaves it running. */
        @NonNull
        IInteractiveCommand runExe(@NonNull String @NonNull... _args) throws IOException;
    }

    /** Copies a program onto the device and makes it executable. */
    @NonNull
    IRemoteExecutable pushExecutable(@NonNull File _file, @NonNull String _name) throws IOException, CommandFailedException;

    int getNumberOfCleanUpActions();

    /** Undoes each action in reverse order, calling the callback after each. */
    void cleanUp(@NonNull Runnable _afterEachAction);
}
