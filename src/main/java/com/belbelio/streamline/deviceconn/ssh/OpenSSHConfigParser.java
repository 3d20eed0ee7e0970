package com.belbelio.streamline.deviceconn.ssh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the user's OpenSSH client configuration (~/.ssh/config): the Host blocks and their HostName,
 * User, Port and IdentityFile settings.
 */
public final class OpenSSHConfigParser
{
    private static final int DEFAULT_SSH_PORT = 22;
    private static final @NonNull String @NonNull [] DEFAULT_KEY_NAMES = { "id_rsa", "id_ecdsa", "id_ed25519", "id_dsa" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private OpenSSHConfigParser()
    {
    }

    /**
     * The settings the configuration gives one host.
     */
    public static record HostDefaults(@Nullable String hostname, @Nullable String username, @Nullable Integer port,
            @NonNull List<@NonNull String> identityFiles)
    {
        /**
         * @return the identity files named for the host, or else the default ones that exist
         */
        public @NonNull List<@NonNull File> computeIdentityFilePaths()
        {
            List<@NonNull File> files = new ArrayList<>();
            for (String path : identityFiles.isEmpty() ? OpenSSHConfig.getDefaultIdentityFiles() : identityFiles)
            {
                File file = expandHome(path);
                if (!identityFiles.isEmpty() || file.isFile())
                {
                    files.add(file);
                }
            }
            return files;
        }
    }

    /**
     * The connection settings of one target, with the host defaults they were made from.
     */
    public static record SSHTargetConfig(@NonNull String id, @NonNull String hostname, @NonNull String username, @Nullable String password,
            @NonNull List<@NonNull File> keyFiles, int port, @NonNull HostDefaults unmodifiedHostDefaults)
    {
        @Override
        public String toString()
        {
            return username + "@" + hostname + ":" + port; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The parsed configuration.
     */
    public static final class OpenSSHConfig
    {
        private final @NonNull List<Map.Entry<@NonNull List<@NonNull String>, @NonNull Map<@NonNull String, @NonNull List<@NonNull String>>>> m_blocks;

        OpenSSHConfig(@NonNull List<Map.Entry<@NonNull List<@NonNull String>, @NonNull Map<@NonNull String, @NonNull List<@NonNull String>>>> _blocks)
        {
            m_blocks = _blocks;
        }

        /**
         * @return the default identity file paths, as ssh tries them
         */
        public static @NonNull List<@NonNull String> getDefaultIdentityFiles()
        {
            List<@NonNull String> files = new ArrayList<>();
            for (String name : DEFAULT_KEY_NAMES)
            {
                files.add(new File(new File(System.getProperty("user.home"), ".ssh"), name).getPath()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return files;
        }

        /**
         * Applies the blocks whose patterns match the host, the first value of each setting winning.
         */
        public @NonNull HostDefaults computeForHost(@NonNull String _host)
        {
            Map<String, List<String>> settings = new LinkedHashMap<>();
            for (Map.Entry<@NonNull List<@NonNull String>, @NonNull Map<@NonNull String, @NonNull List<@NonNull String>>> block : m_blocks)
            {
                if (matches(block.getKey(), _host))
                {
                    for (Map.Entry<@NonNull String, @NonNull List<@NonNull String>> setting : block.getValue().entrySet())
                    {
                        if (setting.getKey().equals("identityfile")) //$NON-NLS-1$
                        {
                            settings.computeIfAbsent(setting.getKey(), k -> new ArrayList<>()).addAll(setting.getValue());
                        }
                        else
                        {
                            settings.putIfAbsent(setting.getKey(), setting.getValue());
                        }
                    }
                }
            }
            String port = first(settings, "port"); //$NON-NLS-1$
            Integer portValue = null;
            if (port != null)
            {
                try
                {
                    portValue = Integer.valueOf(port);
                }
                catch (NumberFormatException e)
                {
                    portValue = null;
                }
            }
            List<@NonNull String> identityFiles = new ArrayList<>();
            List<String> listed = settings.get("identityfile"); //$NON-NLS-1$
            if (listed != null)
            {
                for (String file : listed)
                {
                    identityFiles.add(file.replace("%d", System.getProperty("user.home")).replace("%h", _host)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            String hostname = first(settings, "hostname"); //$NON-NLS-1$
            return new HostDefaults(hostname != null ? hostname.replace("%h", _host) : null, first(settings, "user"), portValue, identityFiles); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * @return every host the configuration names without wildcards, with its settings
         */
        public @NonNull Map<@NonNull String, @NonNull HostDefaults> enumerateHosts()
        {
            Map<@NonNull String, @NonNull HostDefaults> hosts = new LinkedHashMap<>();
            for (Map.Entry<@NonNull List<@NonNull String>, @NonNull Map<@NonNull String, @NonNull List<@NonNull String>>> block : m_blocks)
            {
                for (String pattern : block.getKey())
                {
                    if (!pattern.contains("*") && !pattern.contains("?") && !pattern.startsWith("!")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    {
                        hosts.putIfAbsent(pattern, computeForHost(pattern));
                    }
                }
            }
            return hosts;
        }

        /**
         * Makes the settings of a target from what the user gave, each missing value taken from the
         * configuration for the host, then from ssh's own defaults.
         */
        public @NonNull SSHTargetConfig createTargetConfig(@NonNull String _id, @NonNull String _host, @Nullable String _username,
                @Nullable String _password, @Nullable List<@NonNull File> _keyFiles, @Nullable Integer _port)
        {
            HostDefaults defaults = computeForHost(_host);
            String hostname = defaults.hostname() != null ? defaults.hostname() : _host;
            String username = _username != null && !_username.isBlank() ? _username
                    : defaults.username() != null ? defaults.username() : getDefaultSshUserName();
            List<@NonNull File> keyFiles = _keyFiles != null && !_keyFiles.isEmpty() ? _keyFiles : defaults.computeIdentityFilePaths();
            int port = _port != null ? _port.intValue() : defaults.port() != null ? defaults.port().intValue() : DEFAULT_SSH_PORT;
            return new SSHTargetConfig(_id, hostname, username, _password, keyFiles, port, defaults);
        }

        /**
         * Makes the settings of a host named in the configuration.
         */
        public @NonNull SSHTargetConfig createTargetConfig(@NonNull String _host, @NonNull HostDefaults _defaults)
        {
            return createTargetConfig(_host, _host, _defaults.username(), null, null, _defaults.port());
        }

        private static boolean matches(@NonNull List<@NonNull String> _patterns, @NonNull String _host)
        {
            boolean matched = false;
            for (String pattern : _patterns)
            {
                boolean negated = pattern.startsWith("!"); //$NON-NLS-1$
                String glob = negated ? pattern.substring(1) : pattern;
                String regex = Pattern.quote(glob).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(_host).matches())
                {
                    if (negated)
                    {
                        return false;
                    }
                    matched = true;
                }
            }
            return matched;
        }

        private static @Nullable String first(@NonNull Map<String, List<String>> _settings, @NonNull String _key)
        {
            List<String> values = _settings.get(_key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    static @NonNull File expandHome(@NonNull String _path)
    {
        if (_path.startsWith("~/")) //$NON-NLS-1$
        {
            return new File(System.getProperty("user.home"), _path.substring(2)); //$NON-NLS-1$
        }
        return new File(_path);
    }

    /**
     * @return the user name ssh uses when none is given: the local user's
     */
    public static @NonNull String getDefaultSshUserName()
    {
        String user = System.getProperty("user.name"); //$NON-NLS-1$
        return user != null ? user : ""; //$NON-NLS-1$
    }

    /**
     * Reads ~/.ssh/config; a missing or unreadable file gives an empty configuration.
     */
    public static @NonNull OpenSSHConfig parseUserConfig()
    {
        File file = new File(new File(System.getProperty("user.home"), ".ssh"), "config"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        List<Map.Entry<@NonNull List<@NonNull String>, @NonNull Map<@NonNull String, @NonNull List<@NonNull String>>>> blocks = new ArrayList<>();
        if (file.isFile())
        {
            try (BufferedReader reader = new BufferedReader(new FileReader(file)))
            {
                // settings before the first Host line apply to every host
                Map<@NonNull String, @NonNull List<@NonNull String>> current = new LinkedHashMap<>();
                blocks.add(Map.entry(List.of("*"), current)); //$NON-NLS-1$
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) //$NON-NLS-1$
                    {
                        continue;
                    }
                    String[] parts = line.split("[\\s=]+", 2); //$NON-NLS-1$
                    if (parts.length < 2)
                    {
                        continue;
                    }
                    String key = parts[0].toLowerCase();
                    String value = parts[1].trim();
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
                    {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (key.equals("host")) //$NON-NLS-1$
                    {
                        current = new LinkedHashMap<>();
                        List<@NonNull String> patterns = new ArrayList<>();
                        Collections.addAll(patterns, value.split("\\s+")); //$NON-NLS-1$
                        blocks.add(Map.entry(patterns, current));
                    }
                    else if (key.equals("match")) //$NON-NLS-1$
                    {
                        // Match blocks are not read; their settings go nowhere
                        current = new LinkedHashMap<>();
                    }
                    else
                    {
                        current.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                    }
                }
            }
            catch (IOException e)
            {
                blocks.clear();
            }
        }
        // the global block is tried last, as ssh applies the first value found
        if (!blocks.isEmpty())
        {
            blocks.add(blocks.remove(0));
        }
        return new OpenSSHConfig(blocks);
    }
}
