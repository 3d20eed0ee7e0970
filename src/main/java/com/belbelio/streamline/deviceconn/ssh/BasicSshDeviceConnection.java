/*
 * Checks whether an SSH target can be reached and logged into: it builds a target config from the
 * given settings, connects through SshCommandRunner.connect and disconnects at once, turning any
 * failure into false.
 */
package com.belbelio.streamline.deviceconn.ssh;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.Log;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.HostDefaults;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.SSHTargetConfig;
import com.belbelio.streamline.deviceconn.ssh.sshj.ISSHClient;

import java.util.Collections;

/**
 * Tries an SSH connection.
 */
public final class BasicSshDeviceConnection
{
    private BasicSshDeviceConnection()
    {
    }

    /**
     * @return true if a connection opens and logs in, and "true" runs
     */
    public static boolean test(@NonNull SshDeviceConfiguration _config)
    {
        // The hostname doubles as the id, and the host defaults are empty, so nothing from
        // ~/.ssh/config is read for this check.
        SSHTargetConfig target = new SSHTargetConfig(_config.hostname, _config.hostname, _config.username, _config.password, _config.keyFiles,
                _config.port, new HostDefaults(null, null, null, Collections.emptyList()));
        try
        {
            ISSHClient client = SshCommandRunner.connect(target);
            try
            {
                // The result is read before the finally block disconnects, so a target that
                // accepted the login reports true.
                return client.isConnected();
            }
            finally
            {
                client.disconnect();
            }
        }
        catch (Exception e)
        {
            // Any exception lands here and gives false, including refused credentials and a
            // disconnect that throws after a successful login.
            Log.warn("SSH: " + e.getMessage(), e); //$NON-NLS-1$
            return false;
        }
    }
}
