/*
 * Narrows sshj's SFTP client to download, upload and stat calls, each taking paths as strings.
 */
package com.belbelio.streamline.deviceconn.ssh.sshj;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import net.schmizz.sshj.sftp.FileAttributes;

/**
 * The SFTP calls the project makes.
 */
public interface ISFTPClient extends Closeable
{
    void get(@NonNull String _source, @NonNull String _destination) throws IOException;

    void put(@NonNull String _source, @NonNull String _destination) throws IOException;

    /**
     * Null when the path does not exist.
     */
    @Nullable
    FileAttributes stat(@NonNull String _path) throws IOException;
}
