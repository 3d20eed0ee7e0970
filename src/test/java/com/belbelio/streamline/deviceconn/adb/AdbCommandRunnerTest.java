/*
 * Puts a shell script in place of adb that writes a warning to stderr and "ELF" to stdout, streams
 * a command's output into a file through AdbCommandRunner, and checks that the file holds the
 * stdout bytes alone.
 */
package com.belbelio.streamline.deviceconn.adb;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belbelio.streamline.deviceconn.lib.AbstractAsyncByteReaderLineReaderAndLogger.OutputStreamByteConsumer;

/**
 * A file streamed from the device holds the command's output alone, not adb's warnings.
 */
public class AdbCommandRunnerTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void streamedFileLeavesOutAdbWarnings() throws Exception
    {
        final File adb = m_folder.newFile("adb");
        Files.write(adb.toPath(), "#!/bin/sh\necho 'adb: warning' >&2\nprintf 'ELF'\n".getBytes(StandardCharsets.US_ASCII));
        // The script runs through /bin/sh and has to be executable to be started as adb.
        adb.setExecutable(true);
        final File file = m_folder.newFile("lib.so");

        // The consumer is given as a factory, and the command's arguments separately from its
        // name.
        new AdbCommandRunner(new AdbProcessRunner(adb), "STANDIN0001").runCommandAndGetOutputAsStream(
                () -> new OutputStreamByteConsumer(file), "cat", new String[] { "/data/lib.so" });

        assertArrayEquals("ELF".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(file.toPath()));
    }
}
