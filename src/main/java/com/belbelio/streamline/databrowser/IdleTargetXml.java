package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.utility.AdbRunnerFactory;

/**
 * A connection to a daemon that is not capturing, to read its XML descriptions and to give it a
 * counter configuration.
 */
public class IdleTargetXml implements AutoCloseable
{
    private final @NonNull TargetAddressString m_address;
    private final @Nullable Socket m_socket;
    private final @NonNull GatorTarget m_target;

    /**
     * Connects to the daemon of the target (through adb, found in the preferences, for Android).
     */
    public IdleTargetXml(@NonNull TargetAddressString _address) throws IOException
    {
        m_address = _address;
        File adb = StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
        Socket socket = GatorSendCommandUtility.connect(_address, AdbRunnerFactory.SINGLETON.tryCreate(adb, _address.isAndroid()),
                GatorConnectionConstants.CONNECT_TIMEOUT);
        try
        {
            m_target = new GatorTarget(socket, false);
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
        m_socket = socket;
    }

    /**
     * Uses a connection that is already open; closing leaves it open.
     */
    public IdleTargetXml(@NonNull TargetAddressString _address, @NonNull GatorTarget _target)
    {
        m_address = _address;
        m_socket = null;
        m_target = _target;
    }

    public @NonNull TargetAddressString getTargetAddress()
    {
        return m_address;
    }

    public @NonNull GatorTarget getTarget()
    {
        return m_target;
    }

    public byte @NonNull [] getEventsXML() throws IOException
    {
        return m_target.getEventsXML();
    }

    public byte @NonNull [] getCountersXML() throws IOException
    {
        return m_target.getCountersXML();
    }

    public byte @NonNull [] getConfigurationXML() throws IOException
    {
        return m_target.getConfigurationXML();
    }

    public byte @NonNull [] getDefaultsXML() throws IOException
    {
        return m_target.getDefaultsXML();
    }

    /**
     * Gives the daemon a counter configuration.
     *
     * @return true if it took it
     */
    public boolean sendConfigurationXML(byte @NonNull [] _xml) throws IOException
    {
        return m_target.sendXML(_xml);
    }

    @Override
    public void close() throws IOException
    {
        Socket socket = m_socket;
        if (socket != null)
        {
            try
            {
                m_target.disconnect();
            }
            finally
            {
                socket.close();
            }
        }
    }
}
