/*
 * Runs one capture against a target and reports on it through an ICaptureProxy. The work starts
 * only when the Runnable from getRunnableWith is run, on the caller's chosen thread. run opens a
 * socket to the session's target address and sends the session as XML. It then reads a counter
 * configuration from the target and hands the socket to a LiveSessionProcessor, which writes the
 * capture into the output path. stop and stopAndWait act on the same processor from another
 * thread, and m_discarded carries a discard request across to run's final report. StartedProxy
 * sits between run and the caller's proxy so that the start callback fires when the capture
 * begins.
 */
package com.belbelio.streamline.databrowser;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.analysis.session.LiveSessionProcessor;
import com.belbelio.streamline.application.preferences.IPreferences;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.counterconfig.model.CounterConfiguration;
import com.belbelio.streamline.model.live.LiveCaptureDataProvider;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.utility.AdbRunnerFactory;

/**
 * Connects to the target's daemon, gives it the session and streams a capture into a folder.
 */
public class TargetLauncher
{
    private final @NonNull Session m_session;
    private final @NonNull String m_outputPath;
    private final @NonNull IPreferences m_appSettings;
    private final @NonNull Runnable m_onCaptureStarted;
    private final @Nullable ISshTargetLauncher m_sshTarget;
    /**
     * One processor per launcher: run drives it on the capture thread while stop, discard and
     * isDone reach it from other threads.
     */
    private final @NonNull LiveSessionProcessor m_processor = new LiveSessionProcessor();
    /**
     * Volatile because stop writes it on one thread and run's finally block reads it on the
     * capture thread.
     */
    private volatile boolean m_discarded;

    /**
     * @param _session the session to capture with (copied)
     * @param _outputPath the capture folder to write
     * @param _onCaptureStarted run once the capture has started
     * @param _sshTarget the SSH target when the capture goes through an SSH forward, for image transfer
     */
    public TargetLauncher(@NonNull Session _session, @NonNull String _outputPath, @NonNull IPreferences _appSettings,
            @NonNull Runnable _onCaptureStarted, @Nullable ISshTargetLauncher _sshTarget)
    {
        // A new Session is built from the argument, so run and getSession use this launcher's own
        // instance rather than the caller's object.
        m_session = new Session(_session);
        m_outputPath = _outputPath;
        m_appSettings = _appSettings;
        m_onCaptureStarted = _onCaptureStarted;
        m_sshTarget = _sshTarget;
    }

    public @NonNull Session getSession()
    {
        return m_session;
    }

    public @NonNull String getOutputPath()
    {
        return m_outputPath;
    }

    /**
     * @return the capture, told to the proxy as it goes; the proxy always hears captureFinished at the end
     */
    public @NonNull Runnable getRunnableWith(@NonNull ICaptureProxy _proxy)
    {
        return () -> run(_proxy);
    }

    private void run(@NonNull ICaptureProxy _proxy)
    {
        final TargetAddressString address = m_session.getTargetAddress();
        // Every report from here on goes through the wrapper, so the start callback runs once the
        // caller's proxy has heard captureStarted.
        ICaptureProxy proxy = new StartedProxy(_proxy);
        try
        {
            File adb = m_appSettings.getAdbPathOrDefault();
            // The adb path from the preferences and whether the address is Android go to
            // AdbRunnerFactory. The try-with-resources closes the socket whether collectAPC
            // returns or throws.
            try (Socket socket = GatorSendCommandUtility.connect(address, AdbRunnerFactory.SINGLETON.tryCreate(adb, address.isAndroid()),
                    GatorConnectionConstants.CONNECT_TIMEOUT))
            {
                GatorTarget target = new GatorTarget(socket, true);
                // The session is sent as UTF-8 text from toString. A false answer becomes an
                // IOException, which the Throwable catch turns into a captureError with the
                // rejection message.
                if (!target.sendXML(m_session.toString().getBytes(StandardCharsets.UTF_8)))
                {
                    throw new java.io.IOException(DocumentsMessages.SESSION_REJECTED);
                }
                // The counter configuration is read through an IdleTargetXml that wraps the same
                // address and target connection.
                CounterConfiguration counterConfig = new CounterConfiguration(new IdleTargetXml(address, target), false);
                m_processor.collectAPC(proxy, target, m_outputPath, m_session, counterConfig, m_sshTarget);
            }
        }
        catch (UnknownHostException e)
        {
            // The specific network failures are caught before Throwable so they get their own
            // messages with the address filled in.
            proxy.captureError(MessageFormat.format(DocumentsMessages.UNKNOWN_HOST, address));
        }
        catch (ConnectException | SocketTimeoutException e)
        {
            proxy.captureError(MessageFormat.format(DocumentsMessages.CONNECT_FAILED, address, e.getMessage()));
        }
        catch (Throwable t)
        {
            // Any other failure is logged and reported by its message. When the message is null or
            // empty, toString is used instead, so a bare exception still shows its class name.
            CommonPlugin.error(t);
            String message = t.getMessage();
            proxy.captureError(message == null || message.isEmpty() ? t.toString() : message);
        }
        finally
        {
            // A capture counts as discarded when stop(true) was called or when the session has
            // discard enabled.
            proxy.captureFinished(m_discarded || m_session.isDiscardEnabled());
        }
    }

    /**
     * Ends the capture, keeping it, or throwing it away.
     */
    public void stop(boolean _discard)
    {
        // The flag is set before the processor is told to discard, so if run reaches its finally
        // block as a result, it already sees the flag.
        if (_discard)
        {
            m_discarded = true;
            m_processor.discard();
        }
        else
        {
            m_processor.stop();
        }
    }

    /**
     * Ends the capture and waits until it has been written.
     */
    public void stopAndWait()
    {
        stop(false);
        // Polls every 100 ms until the processor reports done, with no time limit.
        while (!m_processor.isDone())
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt status and stops waiting; the capture may not be fully
                // written yet.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Passes everything on, running the start callback when the capture has started.
     */
    private final class StartedProxy implements ICaptureProxy
    {
        private final @NonNull ICaptureProxy m_proxy;

        StartedProxy(@NonNull ICaptureProxy _proxy)
        {
            m_proxy = _proxy;
        }

        @Override
        public void captureError(String _message)
        {
            m_proxy.captureError(_message);
        }

        @Override
        public void captureError(@NonNull Throwable _throwable)
        {
            m_proxy.captureError(_throwable);
        }

        @Override
        public void captureFinished(boolean _isDiscarded)
        {
            m_proxy.captureFinished(_isDiscarded);
        }

        @Override
        public void captureStarted(@NonNull ILiveCapture _capture, @Nullable LiveCaptureDataProvider _live, @NonNull IPreferences _settings,
                boolean _discard)
        {
            m_proxy.captureStarted(_capture, _live, _settings, _discard);
            // Runs after forwarding, so the caller's proxy learns of the capture before the
            // callback does; every other method forwards unchanged.
            m_onCaptureStarted.run();
        }

        @Override
        public void captureStopped(@NonNull ILiveCapture _capture, boolean _discard)
        {
            m_proxy.captureStopped(_capture, _discard);
        }

        @Override
        public void liveError(String _message)
        {
            m_proxy.liveError(_message);
        }

        @Override
        public void liveWarning(@NonNull WarningItem _warning)
        {
            m_proxy.liveWarning(_warning);
        }

        @Override
        public void stopLiveRequestSend()
        {
            m_proxy.stopLiveRequestSend();
        }
    }
}
