/*
 * Launches an external energy-meter tool, connects to it on a localhost socket, checks its
 * protocol version, and saves and parses its "captured" XML. It then runs a thread that copies the
 * tool's raw data to an optional stream and, when asked, to path/energy/0000000000. The
 * constructor starts that thread only after every setup step succeeds; a connection or version
 * failure destroys the launched process before throwing. When reading stops, the tool is stopped
 * and path/energy/warnings.xml is checked, and the first warning text is passed to the handler.
 * The capture thread and callers of interrupt and join share the tool connection and process, and
 * cleanup releases them under a lock.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.Analysis;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.model.session.EnergyCaptureSettings;
import com.belbelio.streamline.views.documents.GatorTarget;
import com.belbelio.streamline.views.documents.GatorTarget_LS;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;

/**
 * Threaded control thread to talk to Caiman
 */
public class EnergyMeterCapture extends Analysis {

    /** Protocol version expected from Caiman */
    private static final int VERSION_CURRENT = 15;
    /**
     * Connect timeout in milliseconds for each attempt to reach the tool.
     */
    private static final int TIMEOUT = 3000;

    // non-energy XML tags
    private static final String TAG_WARNINGS = "warnings";
    private static final String TAG_WARNING = "warning";

    // non-energy XML attributes
    private static final String ATTR_TEXT = "text";

    private String mCapturePath;
    /**
     * Optional live sink for the raw data; null skips it, and a failed write to it ends the
     * capture loop.
     */
    private OutputStream mOut;
    /**
     * When true, process also writes every block it receives to path/energy/0000000000.
     */
    private boolean mWriteToDisk;
    private EnergyMeterXML mEnergyMeterXML;

    /**
     * Connection to the tool; cleanup sets it to null from any thread, so code that reads it must
     * take a local copy first.
     */
    private GatorTarget mCaimanApplication;
    private Process mCaimanProcess;
    private AnalysisHandler mHandler;

    public EnergyMeterCapture(AnalysisHandler handler, EnergyCaptureSettings settings, String path,
            OutputStream out, boolean writeToDisk) throws IOException {
        super(null);
        mHandler = handler;
        mCapturePath = path;
        mOut = out;
        mWriteToDisk = writeToDisk;
        // Has the energy capture been setup?
        if (!settings.shouldCapture()) {
            // When capture is off the constructor returns here: no process is launched, no thread
            // runs, and getEnergyMeterXML stays null.
            return;
        }
        File exec = new File(settings.getResolvedCommandPath());
        if (!exec.isFile() || !exec.canExecute()) {
            throw new IOException(MessageFormat
                    .format(EnergyMeterCapture_LS.FAILED_TO_LAUNCH_EMETER,
                            GatorTarget_LS.ENERGY_METER_TOOL));
        }

        // Setup directory
        File energyDir = new File(path + "/energy");
        // mkdirs returns false when the directory already exists, so a capture path that already
        // holds an energy directory fails here.
        if (!energyDir.mkdirs()) {
            throw new IOException(MessageFormat
                    .format(EnergyMeterCapture_LS.FAILED_TO_LAUNCH_EMETER,
                            GatorTarget_LS.ENERGY_METER_TOOL));
        }

        // Launch process and connect with socket
        mCaimanProcess = Runtime.getRuntime()
                .exec(settings.getCommandLine(energyDir.getAbsolutePath()));
        Socket socket = null;
        // Tries up to six connections, each bounded by TIMEOUT, and pauses 100 ms after each
        // failure; the worst case is about 6 x 3.1 seconds before giving up.
        for (int i = 0; i < 6; i++) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress("localhost",
                        settings.getPort()), TIMEOUT);
                break;
            } catch (Exception e) {
                socket = null;
            }
            sleep(100);
        }
        // Every attempt failed, so the process is destroyed before the error is thrown.
        if (socket == null) {
            mCaimanProcess.destroy();
            throw new IOException(MessageFormat.format(
                    GatorTarget_LS.ERROR_COMMUNICATION_CAIMAN,
                    GatorTarget_LS.ENERGY_METER_TOOL));
        }
        mCaimanApplication = new GatorTarget(socket, true, false);

        // Verify protocol version of gator and caiman
        int version = -1;
        try {
            version = mCaimanApplication.getProtocol();
        } catch (IOException e) {
            // Ignore, version == -1 which means mismatch
        }
        // A failed query leaves version at -1, which never equals VERSION_CURRENT, so it is
        // handled like a mismatch.
        if (version != VERSION_CURRENT) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            mCaimanProcess.destroy();
            throw new IOException(EnergyMeterCapture_LS.CAIMAN_MISMATCH);
        }

        // Capture connected boards
        byte[] data = mCaimanApplication.requestXML("captured");
        // The board description is kept on disk next to the data and is also parsed for later
        // callers of getEnergyMeterXML.
        FileOutputStream fos = new FileOutputStream(new File(energyDir,
                "captured.xml"));
        try {
            fos.write(data);
        } finally {
            fos.close();
        }

        mEnergyMeterXML = new EnergyMeterXML(data, handler);

        // Start the capture
        mCaimanApplication.start();
        sleep(100);

        setName("Caiman Socket", path);
        // Starts the thread that runs process; this is reached only when every setup step above
        // succeeded.
        start();
    }

    /**
     * Ignores interruption, so the pause may end early.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Synchronized, and each field is nulled after use, so the calls from interrupt, join and the
     * end of process stop the tool and destroy the process at most once; stop errors are ignored.
     */
    private synchronized void cleanup() {
        if (mCaimanApplication != null) {
            try {
                mCaimanApplication.stop();
            } catch (IOException e) {
            }
            mCaimanApplication = null;
        }
        // Make sure the processes have been stopped
        if (mCaimanProcess != null) {
            mCaimanProcess.destroy();
            mCaimanProcess = null;
        }
    }

    @Override
    public void interrupt() {
        // Stops the tool before setting the interrupt flag, so on its next pass the read loop
        // finds either the flag or a null connection.
        cleanup();
        super.interrupt();
    }

    @Override
    public void join() {
        // Stops the tool first, so a join ends the capture instead of waiting for the tool to
        // finish on its own.
        cleanup();
        super.join();
    }

    @Override
    protected void process() {
        // Formats zero as ten digits, giving path/energy/0000000000, the same file name that
        // EnergyMeterCounter reads.
        String base = String.format("%s/energy/%010d", mCapturePath, 0);

        BufferedOutputStream bos = null;
        try {
            if (mWriteToDisk) {
                bos = new BufferedOutputStream(new FileOutputStream(base));
            }

            // The loop ends on interruption, a null connection, a read error, an empty block or a
            // failed write to mOut; only a failure to open or write the disk file reaches error().
            while (!isInterrupted()) {
                byte[] data;
                try {
                    // Local copy, cleanup() may clear the field from another thread
                    GatorTarget caimanApplication = mCaimanApplication;
                    if (caimanApplication == null) {
                        break;
                    }
                    data = caimanApplication.readAPCData();
                } catch (IOException e) {
                    break;
                }
                if (data.length <= 0) {
                    break;
                }
                try {
                    if (mOut != null) {
                        mOut.write(data);
                    }
                } catch (IOException e) {
                    break;
                }
                if (bos != null) {
                    bos.write(data);
                }
            }
        } catch (IOException e) {
            error(e);
        } finally {
            // The disk file is closed and the tool stopped even when reading failed.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    error(e);
                }
            }

            // Make sure the processes have been stopped
            cleanup();
        }

        // Check the status file
        String fileName = mCapturePath + "/energy/warnings.xml";
        File status = new File(fileName);
        // Warnings are read only when the capture ended without interruption and the tool wrote
        // the file.
        if (!isInterrupted() && status.exists()) {
            XMLParser parser = null;
            Exception exception = null;
            try {
                parser = XMLParser.create(status);
                String marker = parser.getMarker();
                String name;
                // Walks the top-level tags, descends only into warnings, and skips every other
                // element.
                while ((name = parser.nextTag(marker)) != null) {
                    if (TAG_WARNINGS.equals(name)) {
                        String marker2 = parser.getMarker();
                        while ((name = parser.nextTag(marker2)) != null) {
                            if (TAG_WARNING.equals(name)) {
                                // Only the first warning with a text attribute becomes the
                                // exception; later ones are ignored.
                                if (parser.hasAttribute(ATTR_TEXT)
                                        && exception == null) {
                                    exception = new Exception(
                                            MessageFormat
                                                    .format(EnergyMeterCapture_LS.CAIMAN_WARNING,
                                                            parser.getAttribute(ATTR_TEXT)));
                                }
                            } else {
                                parser.skip();
                            }
                        }
                    } else {
                        parser.skip();
                    }
                }
            } catch (IOException e) {
                // An IOException caused by an XMLStreamException, which means a malformed file, is
                // dropped; any other I/O error is reported unless a warning was already found.
                if (exception == null
                        && !(e.getCause() instanceof XMLStreamException)) {
                    exception = e;
                }
            } finally {
                FileUtils.ignoredClose(parser);
            }

            if (exception != null) {
                // Reported through mHandler directly, because the superclass was constructed with
                // null.
                mHandler.error(exception);
            }
        }
    }

    /**
     * Returns null when capture was not set up in the constructor.
     */
    public EnergyMeterXML getEnergyMeterXML() {
        return mEnergyMeterXML;
    }
}
