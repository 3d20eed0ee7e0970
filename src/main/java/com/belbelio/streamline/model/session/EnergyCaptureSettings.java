package com.belbelio.streamline.model.session;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.VariableResolver;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Energy capture settings for the streamline model<br/>
 * 
 * The energy capture settings specify the configuration of the data logger as well as 
 * the collection settings for the data logger channels<br/><br/>
 * 
 * The structure of the settings is as follows:<br/><br/> 
 * 
 * <code>&lt;energy_capture version="" type="" command_path="" device_path="" port=""&gt;</code><br/>
 * &nbsp;&nbsp;.<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;Settings entries for each of the channels<br/>
 * &nbsp;&nbsp;.<br/>
 * <code>&lt;/energy_capture&gt;</code>
 * 
 * Example:<br/><br/>
 * <code>&lt;energy_capture version="1" type="energy_probe" command_path="/path/to/caiman" device_path="/dev/ttyACM0" port="8091"&gt;</code><br/>
 * &lt;channel id="0" resistance="1" power="false" current="true" voltage="false"/&gt;<br/>
 * &lt;channel id="1" resistance="2" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="2" resistance="3" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="3" resistance="4" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="4" resistance="5" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="5" resistance="6" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="6" resistance="7" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="7" resistance="8" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="8" resistance="9" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="9" resistance="10" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="10" resistance="11" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="11" resistance="12" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="12" resistance="13" power="false" current="false" voltage="false"/&gt;<br/>
 * &lt;channel id="13" resistance="14" power="false" current="false" voltage="false"/&gt;<br/>
 * <br/>
 * <code>&lt;/energy_capture&gt;</code><br/>
 */
public class EnergyCaptureSettings {
    
    ////////////////////////////////////////////////////////////////////////
    // Public Definitions
    ////////////////////////////////////////////////////////////////////////
    
    public static final int DEFAULT_PORT = 8081;
    /**
     * Sizes the channel array and bounds valid channel IDs to 0..39.
     */
    public static final int MAX_CHANNELS = 40;
    
    ////////////////////////////////////////////////////////////////////////
    // Definitions
    ////////////////////////////////////////////////////////////////////////
    
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
    private static final String ATTR_TYPE = "type"; //$NON-NLS-1$
    private static final String ATTR_COMMAND_PATH = "command_path"; //$NON-NLS-1$
    private static final String ATTR_DEVICE_PATH = "device_path"; //$NON-NLS-1$
    private static final String ATTR_PORT = "port"; //$NON-NLS-1$
    
    private static final String TAG_CHANNEL = "channel"; //$NON-NLS-1$
    
    /**
     * Only files with a version from MINIMUM_VERSION to CURRENT_VERSION are accepted; currently
     * that is just 1.
     */
    private static final int MINIMUM_VERSION = 1;
    private static final int CURRENT_VERSION = 1;

    ////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////
    
    private String mCommandPath;
    private String mDevicePath;
    private int mPort;
    private EnergyCaptureType mType;
    // create all the channels
    private EnergyCaptureChannel[] mChannels = new EnergyCaptureChannel[MAX_CHANNELS];
    
    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////
    
    public EnergyCaptureSettings() {
        // set all the defaults
        resetToDefaults(true);
    }
    
    /**
     * Channels are copied one by one, so editing the copy's channels leaves the original
     * unchanged. Every constructor fills all MAX_CHANNELS slots, so no slot of other is null.
     */
    public EnergyCaptureSettings(EnergyCaptureSettings other) {
        mCommandPath = other.mCommandPath;
        mDevicePath = other.mDevicePath;
        mType = other.mType;
        mPort = other.mPort;
        
        for (int i = 0; i < MAX_CHANNELS; ++i)
            mChannels[i] = new EnergyCaptureChannel(other.mChannels[i]);
    }
    
    /**
     * Create the energy capture settings from information specified in
     * an XML settings file
     * 
     * @param in the input
     * @param reverseResolve should we reverse resolve paths
     * @throws IOException
     */
    public EnergyCaptureSettings(XMLParser in, boolean reverseResolve) throws IOException {
        // define defaults
        resetToDefaults(false);

        // read the configuration
        String tag = in.getMarker();
        
        // A missing version reads as 0 and is rejected. Defaults were reset with channel 0 power
        // off, so channels absent from the XML stay idle. This matches save(), which omits idle
        // channels that have the default resistance.
        int version = in.getIntegerAttribute(ATTR_VERSION, 0);
        if ((version < MINIMUM_VERSION) ||
            (version > CURRENT_VERSION))
            throw new IOException(MessageFormat.format(EnergyCaptureSettings_LS.INVALID_VERSION, NumberUtils.format(version)));

        // read the settings and channel configuration
        String command_path = in.getAttribute(ATTR_COMMAND_PATH, ""); //$NON-NLS-1$
        // Reverse resolution runs before setCommandPath, so the default-path check compares the
        // final string.
        if (reverseResolve)
            command_path = VariableResolver.reverseResolve(command_path);
        // Stores an empty string when the path equals the installation default, so the default is
        // worked out again at use time.
        setCommandPath(command_path); 
        mDevicePath = in.getAttribute(ATTR_DEVICE_PATH, ""); //$NON-NLS-1$
        // An absent port means DEFAULT_PORT. save() omits the default port, so the value
        // round-trips.
        mPort = in.getIntegerAttribute(ATTR_PORT, DEFAULT_PORT);
        // A missing or unknown type becomes NONE.
        mType = EnergyCaptureType.get(in.getAttribute(ATTR_TYPE));
        String child;
        // Children are read until nextTag returns null.
        while ((child = in.nextTag(tag)) != null) {
            if (TAG_CHANNEL.equals(child)) {
                // The channel constructor rejects IDs outside the array, so the index below is in
                // range. A repeated ID replaces the earlier channel with that ID.
                EnergyCaptureChannel channel = new EnergyCaptureChannel(in);
                mChannels[channel.getID()] = channel;
            } else {
                // ignore unknown nodes
                in.skip();
            }
        }
    }
    
    /**
     * Save energy capture settings to a stream
     * 
     * @param tag the enclosing tag
     * @param xml the output device
     * @param resolvePaths should we resolve absolute/relative paths
     * @throws IOException
     */
    public void save(String tag, XMLGenerator xml, boolean resolvePaths) throws IOException {
        xml.startTag(tag);
        
        xml.addAttribute(ATTR_VERSION, CURRENT_VERSION);
        
        String commandPath = mCommandPath;
        if (resolvePaths) {
            // An empty path stands for the default. When paths are resolved, the default is
            // written out explicitly before sanitizing.
            if (commandPath.isEmpty())
                commandPath = getDefaultCommandPath();
            commandPath = Session.sanitizePath(commandPath, true);
        }
        xml.addAttributeNotEmpty(ATTR_COMMAND_PATH, commandPath);
        xml.addAttributeNotEmpty(ATTR_DEVICE_PATH, mDevicePath);
        if (mPort != DEFAULT_PORT)
            xml.addAttribute(ATTR_PORT, mPort);
        // Written lower-case. EnergyCaptureType.get matches names ignoring case, so "nidaq" reads
        // back as NIDAQ.
        xml.addAttribute(ATTR_TYPE, mType.name().toLowerCase());
        
        // Every slot is visited, but channels that are idle and at the default resistance write
        // nothing.
        for (EnergyCaptureChannel channel : mChannels)
            channel.save(TAG_CHANNEL, xml);
        
        xml.endTag();
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Should power data be captured (e.g. type is != none and there is at least
     * one channel from which should capture data)
     * 
     * @return <code>true</code> if power data should be captured,
     *         <code>false</code> otherwise
     */
    public boolean shouldCapture() {
        // check if type is set
        if (mType == EnergyCaptureType.NONE)
            return false;
        
        // check if we have channels to gather data on
        for (EnergyCaptureChannel channel : mChannels)
            if (channel.shouldCapture())
                return true;
        
        // The type is set, but no channel has any collection flag enabled.
        return false;
    }
    
    /**
     * Get the ACTUAL program path to be used by the program
     * 
     * @return the ACTUAL program path to be used by the program
     */
    @SuppressWarnings("nls")
    public String getResolvedCommandPath() {
    	// Empty means the installation default, which is looked up again on each call.
    	if (mCommandPath.isEmpty())
    		return getDefaultCommandPath();
    	
        return mCommandPath;
    }

    /**
     * Get the path to the command-line energy capture program
     * 
     * @return the path to the command-line energy capture program
     */
    public String getCommandPath() {
        return mCommandPath;
    }
    
    /**
     * Set the path to the command-line energy capture program
     * 
     * @param path the path to the command-line energy capture program
     */
    @SuppressWarnings("nls")
    public void setCommandPath(String path) {
    	// Both sides go through getPathForPlatform before comparing. A match is stored as "", so
    	// getCommandPath then returns an empty string.
    	if (FilePath.getPathForPlatform(path).equals(FilePath.getPathForPlatform(getDefaultCommandPath()))) {
    		mCommandPath = "";
    	} else {
	        mCommandPath = path;
    	}
    }
    
    /**
     * Get the default command path for the command-line energy capture in the
     * current installation
     * 
     * @return the default command path for the command-line energy capture in the
     *         current installation
     */
    public String getDefaultCommandPath() {
    	return ToolkitPlugin.getExecutable("caiman").getAbsolutePath(); //$NON-NLS-1$
    }
    
    /**
     * Get the port that should be used by the energy daemon<br/>
     * <br/>
     * This is specific to the Energy probe-style capture devices
     *  
     * @return the port that should be used by the energy daemon
     */
    public int getPort() {
        return mPort;
    }
    
    /**
     * Set the port that should be used by the energy daemon<br/>
     * This is specific to the Energy probe-style capture devices
     * 
     * @param port the port that should be used by the energy daemon
     */
    public void setPort(int port) {
        mPort = port;
    }

    /**
     * The the path to the device used for energy capture (if specified).<br/>
     * <br/>
     * This is specific to the Energy probe-style capture devices
     * 
     * @return the path to the device used for energy capture
     */
    public String getDevicePath() {
        return mDevicePath;
    }
    
    /**
     * Set the device used to capture energy data streams
     * 
     * @param path the device used to capture energy data streams
     */
    public void setDevicePath(String path) {
        mDevicePath = path;
    }
    
    /**
     * Get the type of device used for energy capture
     * 
     * @return the type of device used for energy capture
     */
    public EnergyCaptureType getType() {
        return mType;
    }
    
    /**
     * Set the type of device used for energy capture
     * 
     * @param type the type of device used for energy capture
     */
    public void setType(EnergyCaptureType type) {
        mType = type;
    }
    
    /**
     * Get all the channels
     * 
     * @return all the channels
     */
    public EnergyCaptureChannel[] getChannels() {
        // Returns the internal array, not a copy, so changes made through it alter these settings.
        return mChannels;
    }

    /**
     * Get the specified channel (by index)
     * 
     * @param index the channel index
     * 
     * @return the channel matching the specified index
     */
    public EnergyCaptureChannel getChannel(int index) {
        // index must be 0..MAX_CHANNELS - 1, otherwise an ArrayIndexOutOfBoundsException is
        // thrown.
        return mChannels[index];
    }
    
    /**
     * Get the command line used for capture
     * 
     * @param capturePath the path to the daemon capture file for storing results
     * 
     * @return the command line used for capture
     */
    @SuppressWarnings("nls")
    public String[] getCommandLine(String capturePath) {
        // Example: type NIDAQ, device "/dev/ttyACM0", port 8091 and only channel 0 capturing at
        // resistance 20 give: command path, "--daq", "-d", "/dev/ttyACM0", "-p", "8091", "-r",
        // "0:20", capture path, "--no-print-messages".
        ArrayList<String> cmdline = new ArrayList<String>();

        // add the command path
        cmdline.add(new File(getResolvedCommandPath()).getAbsolutePath());

        // add collection type
        if (mType.hasCommand())
            cmdline.add(mType.getCommand());

        // add the device path (if specified)
        if (!mDevicePath.isEmpty()) {
            cmdline.add("-d");
            cmdline.add(mDevicePath);
        }

        // add the port (if specified)
        if (mPort != DEFAULT_PORT) {
            cmdline.add("-p"); //$NON-NLS-1$
            cmdline.add(Integer.toString(mPort));
        }

        // add the resistance per channel(s)
        for (EnergyCaptureChannel channel : mChannels) {
            // One "-r id:resistance" pair is added per capturing channel, in ID order; idle
            // channels are left out.
            if (channel.shouldCapture()) {
                cmdline.add("-r"); //$NON-NLS-1$
                cmdline.add(new StringBuilder().append(channel.getID()).append(":").append(channel.getResistance()).toString()); //$NON-NLS-1$
            }
        }
        
        // add the output file
        cmdline.add(new File(capturePath).getAbsolutePath());
        
        // do not print to terminal (e.g. only to file)
        cmdline.add("--no-print-messages"); //$NON-NLS-1$

        return cmdline.toArray(new String[cmdline.size()]);
    }
    
    /**
     * Reset the energy capture settings to their default values
     *
     * @param enableChannel0Power should channel #0 power collection be enabled by default
     */
    public void resetToDefaults(boolean enableChannel0Power) {
        mCommandPath = ""; //$NON-NLS-1$
        mDevicePath = ""; //$NON-NLS-1$
        mPort = DEFAULT_PORT;
        // With type NONE, shouldCapture() stays false even when channel 0 power is enabled, until
        // a type is set.
        mType = EnergyCaptureType.NONE;
        // define channels
        for (int i = 0; i < MAX_CHANNELS; ++i)
            mChannels[i] = new EnergyCaptureChannel(i);
        
        // enable power on channel #0 (e.g the first channel is used)?
        if (enableChannel0Power)
            mChannels[0].setCollectPower(true);
    }
}
