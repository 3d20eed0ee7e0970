/*
 * Holds login details for a target device (address, user name, password, key files, SSH port,
 * gator path and gator port) and keeps two static in-memory caches of them keyed by
 * CredentialsAddress: one for plain entries and one for SSH entries. loadCache fills both caches
 * from an XML string kept in StreamlinePreferences and then adds hosts from the user's OpenSSH
 * config that are not already cached; saveCache writes the caches back in the same element layout.
 * Password attributes pass through encrypt and decrypt. The private constructor stores only values
 * that differ from the SSH config's host defaults, and the public getters fall back to the SSH
 * config when a field is empty. prompt runs a dialog on the UI thread to create or edit an
 * instance.
 */
package com.belbelio.streamline.authentication;

import static com.belbelio.utils.NullChecking.equalsNeverNull;
import static com.belbelio.utils.NullChecking.equalsNullable;
import static com.belbelio.utils.NullChecking.neverNull;
import static com.belbelio.utils.NullChecking.neverNullOr;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.HostDefaults;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.OpenSSHConfig;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.SSHTargetConfig;
import com.belbelio.streamline.ui.part.lpv.SshTargetLauncher;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.utility.target.CredentialsAddress;
import com.belbelio.utils.io.FileUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.window.Window;

@SuppressFBWarnings("HARD_CODE_KEY")
public final class TargetAuthentication implements Cloneable {
	/**
	 * Host name and port pair, as returned by TargetAddressString.getTcpAddressOrDefault in
	 * saveSSH.
	 */
	public static record Address(@NonNull String hostname, int port) {}
	
	/**
	 * Runnable handed to Task.blockingCallOnUIThread so that the dialog opens on the UI thread;
	 * the caller reads the outcome through getAuthentication after the blocking call returns.
	 */
	private static class UIHelper implements Runnable {
		private boolean mAllowTargetChange;
		/**
		 * Holds the input authentication until run executes; run then replaces it with the dialog
		 * result, or with null when the dialog is not closed with OK.
		 */
		private TargetAuthentication mAuthentication;
		private TargetAuthenticationConfig mConfig;
		
		UIHelper(final TargetAuthentication authentication, final TargetAuthenticationConfig config, final boolean allowTargetChange) {
			mAuthentication = authentication;
			mConfig = config;
			mAllowTargetChange = allowTargetChange;
		}

		public @Nullable TargetAuthentication getAuthentication() {
			return mAuthentication;
		}
		
		@Override
		public void run() {
			TargetAuthenticationDialog dialog = new TargetAuthenticationDialog(mAuthentication, mConfig, mAllowTargetChange);
			if (dialog.open() == Window.OK)
				mAuthentication = dialog.getResult();
			else
				mAuthentication = null;
		}
	}
	
	/**
	 * Plain (non-SSH) entries; getFromCache, isCached and saveCache use only this map, and cache()
	 * routes here any entry without an SSH target config.
	 */
	private static final @NonNull Map<@NonNull CredentialsAddress, @NonNull TargetAuthentication> CACHE = new HashMap<>();
	/**
	 * Key bytes that encrypt and decrypt XOR over the data, cycling with index modulo KEY.length.
	 */
	private static final byte[] KEY =  { 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * SSH entries, including hosts added from the OpenSSH config by loadCache; getCachedTargets
	 * and saveSSHCache read this map.
	 */
	private static final @NonNull Map<@NonNull CredentialsAddress, @NonNull TargetAuthentication> SSH_CACHE = new HashMap<>();
	private static final String TAG_AUTHENTICATION = "authentication";
	private static final String TAG_AUTHENTICATIONS = "authentications";
	private static final String TAG_CREDENTRIALS = "credentials";
	private static final String TAG_SSH_AUTHENTICATION = "ssh_authentication";
	private static final String TAG_SSH_AUTHENTICATIONS = "ssh_authentications";
	private static final String ATTR_ADDRESS = "address";
	private static final String ATTR_USERNAME = "user";
	private static final String ATTR_PASSWORD = "pass";
	private static final String ATTR_ROOT_PASSWORD = "root";
	private static final String ATTR_SSH_ADDRESS = "address";
	private static final String ATTR_SSH_USERNAME = "user";
	private static final String ATTR_SSH_PASSWORD = "pass";
	private static final String ATTR_SSH_PASS_KEY = "key_file";
	private static final String ATTR_SSH_PORT = "port";
	private static final String ATTR_SSH_SESSION_NAME = "session_name";
	private static final String ATTR_SSH_GATOR_PATH = "gator_path";
	private static final String ATTR_SSH_GATOR_PORT = "gator_port";
	
	/**
	 * A null argument or an entry whose address is missing or invalid is ignored. An existing
	 * entry with the same address is replaced.
	 */
	public static void cache(final @Nullable TargetAuthentication cache) {
		if (cache == null)
			return;
		CredentialsAddress ca = cache.getCredentialsAddress();
		if (ca == null)
			return;
		// The presence of an SSH target config decides which cache gets the entry, so SSH and
		// plain entries for the same address live side by side.
		if (cache.sshTargetConfig != null) {
			SSH_CACHE.put(ca, cache);
		}
		else
			CACHE.put(ca, cache);
	}
	
	/**
	 * Builds an entry whose address takes the form adb:<serial>, with no credentials and no SSH
	 * config.
	 */
	public static @NonNull TargetAuthentication fromAndroidSerialNo(final @NonNull String serialNo) {
		return new TargetAuthentication(null, new TargetAddressString(String.format(
			"adb:%s",  //$NON-NLS-1$
				serialNo)), null, null, null, null, null, null, false);
	}
	
	/**
	 * The address carries no gator port, so getGatorPort falls back to SshTargetLauncher's default
	 * unless getPortOrDefault finds one. The config's port is passed as an explicit override, so
	 * it is stored even when it equals the host default.
	 */
	public static @NonNull TargetAuthentication fromSSHTargetConfig(final OpenSSHConfigParser.@NonNull SSHTargetConfig targetConfig, final @Nullable String rootPassword) {
		return new TargetAuthentication(targetConfig, new TargetAddressString(String.format(
			"tcp:%s",  //$NON-NLS-1$ 
			targetConfig.hostname())), null, null, null, targetConfig.port(), rootPassword, null, false);	 
	}
	
	/**
	 * Unlike fromSSHTargetConfig, the address includes the launcher's gator port, and the gator
	 * path and fromDefaults flag come from the launcher.
	 */
	public static @NonNull TargetAuthentication fromSSHTargetLauncher(final @NonNull ISshTargetLauncher ssh) {
		OpenSSHConfigParser.SSHTargetConfig targetConfig = ssh.getSSHTargetConfig();
		return new TargetAuthentication(targetConfig, new TargetAddressString(String.format(
			"tcp:%s:%d",  //$NON-NLS-1$ 
			targetConfig.hostname(), ssh.getGatorPortNumeric())), null, null, null, targetConfig.port(), null, ssh.getGatorPath(), ssh.isFromDefaults());
	}

	/**
	 * Converts every SSH cache entry into a launcher, with empty strings for the three text
	 * arguments, the entry's gator port and path, and the entry's fromDefaults flag.
	 */
	public static @NonNull SshTargetLauncher @NonNull [] getCachedTargets() {
		return SSH_CACHE.values().stream().map(targetAuth -> {
			OpenSSHConfigParser.SSHTargetConfig tc = targetAuth.sshTargetConfig;
			if (tc == null)
				return null;
			return new SshTargetLauncher(tc, "", "", "", targetAuth.getGatorPort(), targetAuth.getGatorPath(), false, //$NON-NLS-1$ //$NON-NLS-2$ 
					targetAuth.fromDefaults);
		}).collect(Collectors.toList()).toArray(i -> new SshTargetLauncher[i]);
	}
	
	public static @Nullable TargetAuthentication getFromCache(final @NonNull CredentialsAddress address) {
		return CACHE.get(address);
	}
	
	/**
	 * Looks only in CACHE, never in SSH_CACHE. On a miss it opens the dialog but does not store
	 * the result; callers must pass it to cache() to keep it.
	 */
	public static @Nullable TargetAuthentication getFromCacheOrCreate(final @NonNull CredentialsAddress address, final TargetAuthenticationConfig config, final boolean allowTargetChange) {
		TargetAuthentication result = CACHE.get(address);
		return (result == null ) ? prompt(address, config, allowTargetChange) : result;
	}
	
	public static @Nullable TargetAuthentication getFromSSHCache(final @NonNull CredentialsAddress address) {
		return SSH_CACHE.get(address);
	}
	
	public static boolean isCached(final @NonNull CredentialsAddress address) {
		return CACHE.containsKey(address);
	}
	
	public static boolean isSSHCached(final @NonNull CredentialsAddress address) {
		return SSH_CACHE.containsKey(address);
	}
	
	@SneakyThrows
	public static void loadCache() {
		// The SSH config is parsed before the XML so that SSH entries can be rebuilt against the
		// current host defaults.
		OpenSSHConfig items = OpenSSHConfigParser.parseUserConfig();
		final String cache = StreamlinePreferences.getAuthCache();
		// Expected layout is credentials > authentications > authentication*, followed by
		// credentials > ssh_authentications > ssh_authentication*. Each section is read only when
		// it appears in that position. An empty preference string skips straight to the OpenSSH
		// hosts.
		if (!cache.isEmpty()) {
			try (XMLParser xml = new XMLParser(new ByteArrayInputStream(cache.getBytes(StandardCharsets.UTF_8)))) {
				String marker = xml.getMarker();
				String tag;
				while ((tag = xml.nextTag(marker)) != null) {
					if (tag.equals(TAG_CREDENTRIALS)) {
						tag = xml.nextTag(marker);
						// Passing a null SSH config makes loadCachePerStorage use the plain
						// loader.
						if (TAG_AUTHENTICATIONS.equals(tag))
							loadCachePerStorage(xml, CACHE, TAG_AUTHENTICATION, null);
						tag = xml.nextTag(marker);
						if (TAG_SSH_AUTHENTICATIONS.equals(tag)) {
							loadCachePerStorage(xml, SSH_CACHE, TAG_SSH_AUTHENTICATION, items);
						}
					}
					
					// Skip whatever remains of the current element.
					xml.skip();
				}
			}
			catch (final IOException exception) {
				CommonPlugin.error(exception);
			}
		}
		
		// Hosts from the OpenSSH config are added only where no saved entry has the same address,
		// so saved entries win. They are marked fromDefaults, so saveSSHCache leaves them out of
		// the saved XML.
		Map<String, HostDefaults> predefinedHosts = items.enumerateHosts();
		for (Entry<String, HostDefaults> entry : predefinedHosts.entrySet()) {
			String hostname = entry.getKey();
			HostDefaults defaults = entry.getValue();
			TargetAuthentication targetAuth = createFromSSHConfig(items.createTargetConfig(hostname, defaults));
			CredentialsAddress address = targetAuth.getCredentialsAddress();
			if (address != null && ! SSH_CACHE.containsKey(address))
				SSH_CACHE.put(address, targetAuth);
		}
	}
	
	/**
	 * Starts the dialog from a blank entry at the given address, with no user name, password, key
	 * files or ports.
	 */
	public static @Nullable TargetAuthentication prompt(final @NonNull CredentialsAddress address, final TargetAuthenticationConfig config, final boolean allowTargetChange) {
		TargetAuthentication authentication = new TargetAuthentication(null, address.asTargetAddressString(), null, null, null, null, null, null, false);
		return prompt(authentication, config, allowTargetChange);
	}
	
	public static @Nullable TargetAuthentication prompt(final TargetAuthentication authentication, final TargetAuthenticationConfig config, final boolean allowTargetChange) {
		UIHelper helper = new UIHelper(authentication, config, allowTargetChange);
		// Blocks the calling thread until the dialog on the UI thread closes; the result is then
		// null on cancel or the edited entry on OK.
		Task.blockingCallOnUIThread(helper);
		return helper.getAuthentication();
	}
	
	/**
	 * Wraps the raw address string in the same key type that cache() uses, so it must match the
	 * string form that produced the cached key.
	 */
	public static void removeFromSSHCache(String address) {
		SSH_CACHE.remove(new CredentialsAddress(new TargetAddressString(address)));
	}
	
	/**
	 * Writes both caches into one credentials element, plain entries first and SSH entries second,
	 * the order loadCache reads them in. The whole XML text is then stored as a single preference
	 * string.
	 */
	@SneakyThrows
	public static void saveCache() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (XMLGenerator xml = new XMLGenerator(baos)) {
			xml.startDocument();
			xml.startTag(TAG_CREDENTRIALS);
			saveCache(TAG_AUTHENTICATIONS, xml);
			saveSSHCache(TAG_SSH_AUTHENTICATIONS, xml);
			xml.endTag();
			xml.endDocument();
			StreamlinePreferences.setAuthCache(baos.toString(StandardCharsets.UTF_8.name()));
		}
		catch (final IOException exception) {
			CommonPlugin.error(exception);
		}
	}
	
	/**
	 * Used for hosts listed in the OpenSSH config; sets fromDefaults so these entries are never
	 * written by saveSSHCache.
	 */
	private static @NonNull TargetAuthentication createFromSSHConfig(final OpenSSHConfigParser.@NonNull SSHTargetConfig targetConfig) {
		return new TargetAuthentication(targetConfig, new TargetAddressString(String.format(
			"tcp:%s",  //$NON-NLS-1$ 
			targetConfig.hostname())), null, null, null, null, null, null, true);
	}
	
	/**
	 * Inverse of encrypt: turns each pair of hex characters into one byte, then reverses the byte
	 * order and XORs each byte with the key byte used for it during encryption. A trailing odd
	 * character is dropped because the buffer length is bytes.length / 2. Empty input yields an
	 * empty string.
	 */
	private static String decrypt(String str) {
		str = neverNullOr(str, "");
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		byte[] buffer = new byte[bytes.length / 2];
		for (int i = 0; i < buffer.length; ++i) {
			// Example: the pair 3f gives (3 << 4) + 15 = 63.
			buffer[i] = (byte) (((getHexDigit(bytes[i * 2]) << 4) + getHexDigit(bytes[i * 2 + 1])) & 0xff);
		}
		// Output position n-1-i receives buffer[i] XOR KEY[(n-1-i) % KEY.length], which undoes
		// encrypt writing plain byte j XOR KEY[j % KEY.length] at position n-1-j.
		final byte[] result = new byte[buffer.length];
		for (int i = 0; i < buffer.length; ++i)
			result[result.length - (i + 1)] = (byte) ((buffer[i] ^ KEY[(buffer.length - (i + 1)) % KEY.length]) & 0xff);
		return new String(result, StandardCharsets.UTF_8);
	}
	
	/**
	 * Passes the input through neverNullOr with an empty default, XORs the UTF-8 bytes with the
	 * key cycling from the start, stores them in reverse order and emits two lowercase hex
	 * characters per byte, so the output is twice the byte length.
	 */
	private static String encrypt(String str) {
		str = neverNullOr(str, "");
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; ++i)
			result[result.length - (i + 1)] = (byte) ((bytes[i] ^ KEY[i % KEY.length]) & 0xff);
		
		StringBuilder buffer = new StringBuilder(result.length * 2);
		for (byte b : result) {
			String h = Integer.toHexString(b & 0xff);
			// Pads single-digit values, for example 0x0a becomes 0a, so that decrypt can read
			// fixed two-character pairs.
			if (h.length() < 2)
				h = "0" + h; //$NON-NLS-1$
			buffer.append(h);
		}
		return buffer.toString();
	}
	
	/**
	 * Returns null for null input, and for input that is empty after optional trimming. Passwords
	 * are not trimmed, so their leading and trailing spaces are kept.
	 */
	private static final @Nullable String filterToNull(final String in, final boolean trim) {
		if (in == null)
			return null;
		final String result = trim ? in.trim() : in;
		return result.isEmpty() ? null : result;
	}
	
	/**
	 * Handles only 0-9 and lowercase a-f: '7' gives 7 and 'c' gives 10 + 2 = 12. This matches the
	 * lowercase output of Integer.toHexString in encrypt.
	 */
	private static int getHexDigit(final byte b) {
		return b <= '9' ? b - (byte) '0' : 10 + b - (byte) 'a';
	}
	
	/**
	 * Reads one plain authentication element and returns null when its address is not valid, so
	 * loadCachePerStorage skips the element.
	 */
	private static @Nullable TargetAuthentication load(final @NonNull XMLParser xml) {
		final String addressAttr = filterToNull(xml.getAttribute(ATTR_ADDRESS), true);
		final TargetAddressString address = new TargetAddressString(addressAttr);
		final String userName = filterToNull(xml.getAttribute(ATTR_USERNAME), true);
		// A missing password attribute defaults to an empty string, which decrypt returns
		// unchanged and filterToNull turns into null.
		final String password = filterToNull(decrypt(xml.getAttribute(ATTR_PASSWORD, "")), false);
		final String rootPassword = filterToNull(decrypt(xml.getAttribute(ATTR_ROOT_PASSWORD, "")), false);
		if (address.isValid())
			return new TargetAuthentication(null, address, userName, null, password, null, rootPassword, null, false);
		else
			return null;
	}
	
	/**
	 * Rebuilds an SSH entry from one element. The host name and gator port go into a tcp:host:port
	 * address, and the element's user, password, key files and SSH port override the OpenSSH host
	 * defaults in a new target config.
	 */
	private static @Nullable TargetAuthentication load(final @NonNull XMLParser xml, final OpenSSHConfigParser.@NonNull OpenSSHConfig hostDefaults) {
		// saveSSH joins key paths with File.pathSeparator, and splitting on the same separator
		// restores the list.
		String keyPathsAttr = filterToNull(xml.getAttribute(ATTR_SSH_PASS_KEY, ""), true);
		List<File> keyPaths = keyPathsAttr != null ? 
				Arrays.stream(keyPathsAttr.split(File.pathSeparator)).map(File::new).toList() :
				Collections.<@NonNull File>emptyList();
		final String id = filterToNull(xml.getAttribute(ATTR_SSH_SESSION_NAME), true);
		final String addressAttr = filterToNull(xml.getAttribute(ATTR_SSH_ADDRESS), true);
		final String portAttr = filterToNull(xml.getAttribute(ATTR_SSH_GATOR_PORT), true);
		// A missing gator port uses SshTargetLauncher's default; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException, which is not an IOException.
		final @NonNull Integer gatorPort = neverNullOr(portAttr == null || portAttr.isBlank() ? null : Integer.valueOf(portAttr), SshTargetLauncher.getDefaultGatorPort());
		final TargetAddressString address = new TargetAddressString(String.format(
			"tcp:%s:%d",  //$NON-NLS-1$ 
			addressAttr, gatorPort));
		assert address.isTcp();
		assert equalsNeverNull(address.getHostname(), addressAttr);
		assert equalsNeverNull(address.getPortOrDefault(0), gatorPort) : address + ":  " + gatorPort;
		// When assertions are disabled, this check is what drops an entry whose rebuilt address is
		// not TCP.
		if (!address.isTcp())
			return null;
		final String userName = filterToNull(xml.getAttribute(ATTR_USERNAME), true);
		final String password = filterToNull(decrypt(xml.getAttribute(ATTR_PASSWORD, "")), false);
		final String sshPort = filterToNull(xml.getAttribute(ATTR_SSH_PORT), true);
		final String gatorPath = filterToNull(xml.getAttribute(ATTR_SSH_GATOR_PATH, ""), true);
		// Integer.decode also accepts prefixed forms, so "0x16" is read as 22.
		Integer sshPortVal = sshPort != null ? Integer.decode(sshPort) : null;
		// The session name, or the host name if no session name is stored, identifies the config.
		SSHTargetConfig sshTargetDefaults = hostDefaults.createTargetConfig((id != null && !id.isBlank()) ? id : address.getHostname(), address.getHostname(), userName, password, keyPaths, sshPortVal);
		return new TargetAuthentication(sshTargetDefaults, address, userName, keyPaths, password, sshPortVal, null, gatorPath, false);
	}
	
	/**
	 * Clears the target map before reading, so the stored XML replaces the previous cache contents
	 * for that section. Elements with other tags are skipped, and entries with no valid address
	 * are dropped.
	 */
	private static void loadCachePerStorage(final @NonNull XMLParser xml, final @NonNull Map<@NonNull CredentialsAddress, 
			@NonNull TargetAuthentication> cache, final @NonNull String tagToMatch, final OpenSSHConfigParser.@Nullable OpenSSHConfig sshConfig) throws IOException {
		cache.clear();
		String marker = xml.getMarker();
		String tag;
		while ((tag = xml.nextTag(marker)) != null) {
			if (tagToMatch.equals(tag)) {
				TargetAuthentication authentication = null;
				
				if (sshConfig != null)
					authentication = load(xml, sshConfig);
				else
					authentication = load(xml);
				
				if (authentication != null) {
					CredentialsAddress ca = authentication.getCredentialsAddress();
					if (ca != null) {
						cache.put(ca, authentication);
					}
				}
			}
			else
				xml.skip();
		}
	}
	
	private static void saveCache(final String tag, final XMLGenerator xml) throws IOException {
		final List<@NonNull CredentialsAddress> keys = new ArrayList<>(CACHE.keySet());
		// Sorting by CredentialsAddress writes plain entries in a stable order.
		Collections.sort(keys);
		xml.startTag(tag);
		for (CredentialsAddress key : keys)
			neverNull(CACHE.get(key)).save(TAG_AUTHENTICATION, xml);
		xml.endTag();
	}
	
	private static void saveSSHCache(final String tag, final XMLGenerator xml) throws IOException {
		xml.startTag(tag);
		for (TargetAuthentication entry : SSH_CACHE.values()) {
			// Entries that came from the OpenSSH config are not written; loadCache recreates them
			// from that config on the next load.
			if (!entry.fromDefaults)
				entry.saveSSH(TAG_SSH_AUTHENTICATION, xml);
		}
		xml.endTag();
	}
	
	/**
	 * Each of the SSH-related fields below holds only an explicit value or a value that differs
	 * from the SSH host defaults (see getSshDefault); the public getters fill the gaps from
	 * sshTargetConfig.
	 */
	private final @Nullable List<@NonNull File> keyFiles;
	private final @Nullable TargetAddressString address;
	private final @Nullable String gatorPath;
	/**
	 * True only for entries built from OpenSSH config hosts; such entries are excluded from
	 * saving.
	 */
	private final boolean fromDefaults;
	private final @Nullable String password;
	private final @Nullable String rootPassword;
	private final @Nullable Integer sshPort;
	private final OpenSSHConfigParser.@Nullable SSHTargetConfig sshTargetConfig;
	private final @Nullable String username;
	
	/**
	 * Creates an entry with every value absent except an empty key-file list.
	 */
	public TargetAuthentication() {
		this(null, null, null, Collections.emptyList(), null , null, null, null, false);
	}
	
	/**
	 * The int port is boxed and so never null, which means getSshDefault always keeps it, even
	 * without an SSH config.
	 */
	public TargetAuthentication(final @NonNull CredentialsAddress address, final @Nullable String username, final @Nullable String password, 
			final @NonNull List<@NonNull File> keyFiles, final int sshPort) {
		this(null, address.asTargetAddressString(), username, keyFiles, password, sshPort, null, null, false);
	}
	
	/**
	 * Returns val when non-null. Otherwise, with a config, it returns the config's value only if
	 * that value differs from the host defaults' value, else null. Example with port: config 2222
	 * against default 22 stores 2222, while config 22 stores null and getSSHPort later reads 22
	 * from the config.
	 */
	private static <T> @Nullable T getSshDefault(@Nullable T val, OpenSSHConfigParser.@Nullable SSHTargetConfig sshTargetConfig,
			@NonNull Function<OpenSSHConfigParser.@NonNull SSHTargetConfig, @Nullable T> fieldGetter,
			@NonNull Function<OpenSSHConfigParser.@NonNull HostDefaults, @Nullable T> defaultsGetter) {
		if (val != null)
			return val;
		if (sshTargetConfig != null) {
			T tVal = fieldGetter.apply(sshTargetConfig);
			T dVal = defaultsGetter.apply(sshTargetConfig.unmodifiedHostDefaults());
			if (!equalsNullable(tVal, dVal))
				return tVal;
		}
		return null;
	}
	
	private TargetAuthentication(final OpenSSHConfigParser.@Nullable SSHTargetConfig sshTargetConfig, final @Nullable TargetAddressString address,
			final @Nullable String username, final @Nullable List<@NonNull File> keyFiles, final @Nullable String password, final @Nullable Integer sshPort, 
			final @Nullable String rootPassword, final @Nullable String gatorPath, final boolean fromDefaults) {
		super();
		this.sshTargetConfig = sshTargetConfig; 
		this.address = address;
		this.username = getSshDefault(username, sshTargetConfig, SSHTargetConfig::username, HostDefaults::username);
		// The defaults getter always yields null, so any non-null config password is stored.
		this.password = getSshDefault(password, sshTargetConfig, SSHTargetConfig::password, d -> null);
		this.keyFiles = getSshDefault(keyFiles, sshTargetConfig, SSHTargetConfig::keyFiles, HostDefaults::computeIdentityFilePaths);
		// 22 is the SSH port assumed for the host defaults, so a config using port 22 is not
		// stored as an override.
		this.sshPort = getSshDefault(sshPort, sshTargetConfig, SSHTargetConfig::port, d -> 22);
		this.rootPassword = rootPassword;
		this.gatorPath = gatorPath;
		this.fromDefaults = fromDefaults;
	}
	
	/**
	 * Shallow copy through Object.clone; the copy shares the key-file list and the SSH config with
	 * the original.
	 */
	@Override
	public final TargetAuthentication clone() {
		try {
			return (TargetAuthentication) super.clone();
		}
		catch (final CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Returns null when no address can be found or built, or when it is invalid; cache() and
	 * loadCachePerStorage skip such entries.
	 */
	public @Nullable CredentialsAddress getCredentialsAddress() {
		final TargetAddressString ta = getTargetAddressString();
		if (ta != null && ta.isValid())
			return new CredentialsAddress(ta);
		return null;
	}

	/**
	 * A null or blank stored path falls back to SshTargetLauncher's default path.
	 */
	public @NonNull String getGatorPath() {
		final String gp = gatorPath;
		return (gp == null || gp.isBlank()) ? SshTargetLauncher.getDefaultGatorPath() : gp;
	}

	/**
	 * Reads the address field directly rather than getTargetAddressString, so
	 * getTargetAddressString can call this without recursion.
	 */
	public int getGatorPort() {
		final TargetAddressString ta = address;
		return ta != null ?  ta.getPortOrDefault(SshTargetLauncher.getDefaultGatorPort()) : SshTargetLauncher.getDefaultGatorPort();
	}
	
	/**
	 * An empty stored list counts as absent and falls through to the config's key files.
	 */
	public @NonNull List<@NonNull File> getKeyFiles() {
		List<File> k = keyFiles;
		if (k != null && !k.isEmpty())
			return k;
		OpenSSHConfigParser.SSHTargetConfig stc = sshTargetConfig;
		if (stc != null)
			return stc.keyFiles();
		return Collections.emptyList();
	}
	
	public @Nullable String getPassword() {
		final String p = password;
		if (p != null && !p.isBlank())
			return p;
		OpenSSHConfigParser.SSHTargetConfig stc = sshTargetConfig;
		if (stc != null)
			return stc.password();
		return null;
	}
	
	public @Nullable String getRootPassword() {
		return rootPassword;
	}
	
	/**
	 * Only 0 to 65535 (0x10000 is 65536) counts as a stored port: 70000, for example, falls back
	 * to the config's port, and without a config to 22.
	 */
	public int getSSHPort() {
		Integer k = sshPort;
		if (k != null && k >= 0 && k < 0x10000)
			return k;
		OpenSSHConfigParser.SSHTargetConfig stc = sshTargetConfig;
		if (stc != null)
			return stc.port();
		return 22;
	}
	
	/**
	 * With no stored address, builds tcp:<config hostname>:<gator port> from the SSH config;
	 * returns null when neither exists.
	 */
	public @Nullable TargetAddressString getTargetAddressString() {
		TargetAddressString ta = address;
		if (ta != null)
			return ta;
		OpenSSHConfigParser.SSHTargetConfig stc = sshTargetConfig;
		if (stc != null)
			return new TargetAddressString(String.format(
				"tcp:%s:%d", //$NON-NLS-1$
				stc.hostname(), getGatorPort()));
		return null;
	}
	
	public @Nullable String getUsername() {
		final String u = username;
		if (u != null && !u.isBlank())
			return u;
		OpenSSHConfigParser.SSHTargetConfig stc = sshTargetConfig;
		if (stc != null)
			return stc.username();
		return null;
	}
	
	/**
	 * Uses the address built by getTargetAddressString, so an entry with only an SSH config is
	 * judged by its synthesized tcp address.
	 */
	public boolean isAndroid() {
		final TargetAddressString ta = getTargetAddressString();
		if (ta != null)
			return ta.isAndroid();
		return false;
	}
	
	public boolean isTcp() {
		final TargetAddressString ta = getTargetAddressString();
		if (ta != null)
			return ta.isTcp();
		return false;
	}
	
	/**
	 * Writes one self-closing element for a plain entry, with the same attribute names that the
	 * plain load reads.
	 */
	private final void save(final @NonNull String tag, final XMLGenerator xml) throws IOException {
		final TargetAddressString a = address;
		xml.startEmptyTag(tag);
		xml.addAttributeNotEmpty(ATTR_ADDRESS, a != null ? a.toString() : null);
		xml.addAttributeNotEmpty(ATTR_USERNAME, username);
		// encrypt turns a null password into an empty string.
		xml.addAttributeNotEmpty(ATTR_PASSWORD, encrypt(password));
		xml.addAttributeNotEmpty(ATTR_ROOT_PASSWORD, encrypt(rootPassword));
	}
	
	/**
	 * Counterpart of the SSH load. Only the host name and gator port are taken from the address,
	 * and the SSH port field holds only an override of the config's port, so loading rebuilds the
	 * rest from the OpenSSH host defaults.
	 */
	private final void saveSSH(final String tag, final XMLGenerator xml) throws IOException {
		final TargetAddressString address = this.address;
		List<File> keyFiles = this.keyFiles;
		// An address without a port gets SshTargetLauncher's default gator port here, so a gator
		// port is written whenever an address exists.
		final Address a = address != null ? address.getTcpAddressOrDefault("", SshTargetLauncher.getDefaultGatorPort()) : null;
		final Integer p = sshPort;
		final OpenSSHConfigParser.SSHTargetConfig stc = sshTargetConfig;
		xml.startEmptyTag(tag);
		xml.addAttributeNotEmpty(ATTR_SSH_ADDRESS, a != null ? a.hostname() : "");
		xml.addAttributeNotEmpty(ATTR_SSH_USERNAME, username);
		xml.addAttributeNotEmpty(ATTR_SSH_PASSWORD, encrypt(password));
		// Paths are canonicalised and joined with File.pathSeparator, matching the split in load.
		xml.addAttributeNotEmpty(ATTR_SSH_PASS_KEY, keyFiles != null ? keyFiles.stream().map(FileUtils::canonicalisePath).collect(Collectors.joining(File.pathSeparator)) : null);
		// The config id is saved as the session name, which load uses to pick the host defaults
		// again.
		xml.addAttributeNotEmpty(ATTR_SSH_SESSION_NAME, stc != null ? stc.id() : null);
		xml.addAttributeNotEmpty(ATTR_SSH_PORT, p != null ? p.toString() : null);
		xml.addAttributeNotEmpty(ATTR_SSH_GATOR_PATH, gatorPath);
		xml.addAttributeNotEmpty(ATTR_SSH_GATOR_PORT, (a != null) ? Integer.toString(a.port()) : null);
	}

	@Override
	public String toString() {
		return "TargetAuthentication [address=" + address + ", fromDefaults=" + fromDefaults + ", gatorPath="
				+ gatorPath + ", keyFiles=" + keyFiles + ", password=" + password + ", rootPassword=" + rootPassword
				+ ", sshPort=" + sshPort + ", sshTargetConfig=" + sshTargetConfig + ", username=" + username + "]";
	}
}
