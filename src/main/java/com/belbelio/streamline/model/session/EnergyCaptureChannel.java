package com.belbelio.streamline.model.session;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.IOException;

/**
 * Energy capture channel
 * 
 * A channel has the following properties:
 * <ul>
 *   <li>A unique ID in the range: 0 .. {@value EnergyCaptureSettings#MAX_CHANNELS} - 1</li>
 *   <li>A resistance in the range 1 - n (defaults to {@value #DEFAULT_RESISTANCE})<br/>
 *       This resistance is coupled to the resistance of the capture probe that is used
 *       and is only used to calculate the power usage based on the voltage difference.<br/>
 *       Example: when the shunt resistor is set to R = 1 ohm, then the expression for amperage
 *       becomes:<br/>
 *       <code>Ivalue (amps) = Vvalue / R</code>.
 *   </li>
 *   <li>A set of flags which specify if the given channel should capture power, voltage, 
 *       current</li>
 * </ul>
 */
public class EnergyCaptureChannel {
    
    ////////////////////////////////////////////////////////////////////////
    // Public Definitions
    ////////////////////////////////////////////////////////////////////////
    
    public static final int DEFAULT_RESISTANCE = 20;
    
    ////////////////////////////////////////////////////////////////////////
    // Definitions
    ////////////////////////////////////////////////////////////////////////
    
    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_RESISTANCE = "resistance"; //$NON-NLS-1$

    private static final String ATTR_POWER = "power"; //$NON-NLS-1$
    private static final String ATTR_VOLTAGE = "voltage"; //$NON-NLS-1$
    private static final String ATTR_CURRENT = "current"; //$NON-NLS-1$

    ////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////
    
    private int mID;
    private int mResistance;
    private boolean mCollectPower;
    private boolean mCollectVoltage;
    private boolean mCollectCurrent;
    
    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    /**
     * Construct an energy capture channel
     * 
     * @param id unique ID [0, MAX_CHANNELS - 1]
     */
    public EnergyCaptureChannel(int id) {
        // A new channel has the default resistance and all collection flags false, so it captures
        // nothing.
        mID = id;
        mResistance = DEFAULT_RESISTANCE;
    }
    
    /**
     * Construct a copy of an energy capture channel
     * 
     * @param other the other channel
     */
    public EnergyCaptureChannel(EnergyCaptureChannel other) {
        // All fields are primitives, so the copy shares no state with the original.
        mID = other.mID;
        mResistance = other.mResistance;
        mCollectPower = other.mCollectPower;
        mCollectVoltage = other.mCollectVoltage;
        mCollectCurrent = other.mCollectCurrent;
    }

    /**
     * Construct an energy capture channel that is
     * based on a stored session XML
     * 
     * @param in the input (stream)
     * @throws IOException
     */
    public EnergyCaptureChannel(XMLParser in) throws IOException {
        // read channel ID
        mID = in.getIntegerAttribute(ATTR_ID, -1);
        // The ID is later used as an index into the settings' channel array, so it must be
        // 0..MAX_CHANNELS - 1. The -1 default makes a missing id attribute fail here.
        if ((mID < 0) || (mID >= EnergyCaptureSettings.MAX_CHANNELS))
            throw new IOException(EnergyCaptureChannel_LS.INVALID_ID);
        
        // read the other properties
        // NOTE: if a collection flag is not specified, that value is not captured
        mResistance = in.getIntegerAttribute(ATTR_RESISTANCE, 0);
        // A missing resistance reads as 0 and is rejected, as is any other non-positive value.
        if (mResistance<= 0)
            throw new IOException(EnergyCaptureChannel_LS.INVALID_RESISTANCE);
        // An absent flag reads as false, the same value passed to addAttributeNot in save().
        mCollectPower = in.isAttributeSet(ATTR_POWER, false);
        mCollectVoltage = in.isAttributeSet(ATTR_VOLTAGE, false);
        mCollectCurrent = in.isAttributeSet(ATTR_CURRENT, false);
        // Consumes the rest of this channel element, as the settings reader does for unknown
        // nodes.
        in.skip();
    }
    
    /**
     * Save the energy capture channel
     * 
     * @param tag the enclosing tag
     * @param xml the output
     * @throws IOException
     */
    public void save(String tag, XMLGenerator xml) throws IOException {
        // skip saving the channel if it has the default resistance and does not capture anything
        if ((mResistance == DEFAULT_RESISTANCE) &&
            (!shouldCapture()))
            return;
        
        // This is only reached for channels that differ from a fresh one. An omitted channel
        // reloads unchanged, because the XML reader starts from channels with the default
        // resistance and no flags.
        xml.startEmptyTag(tag);
        xml.addAttribute(ATTR_ID, mID);
        xml.addAttribute(ATTR_RESISTANCE, mResistance);
        xml.addAttributeNot(ATTR_POWER, mCollectPower, false);
        xml.addAttributeNot(ATTR_VOLTAGE, mCollectVoltage, false);
        xml.addAttributeNot(ATTR_CURRENT, mCollectCurrent, false);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Get the channel ID
     * 
     * @return the channel ID
     */
    public int getID() {
        return mID;
    }
    
    /**
     * Get the resistance of the channel
     * 
     * @return the resistance of the channel
     */
    public int getResistance() {
        return mResistance;
    }
    
    /**
     * Set the resistance of the channel
     * 
     * @param resistance the resistance of the channel
     */
    public void setResistance(int resistance) {
        // Not checked here. Callers should keep it positive, because the XML constructor rejects
        // resistance <= 0 when the saved session is read back.
        mResistance = resistance;
    }
    
    /**
     * Check if we capture power on the given channel
     * 
     * @return <code>true</code> if we capture power on the given channel,
     *         <code>false</code> otherwise
     */
    public boolean isCollectPower() {
        return mCollectPower;
    }
    
    /**
     * Set if we capture power on the given channel
     * 
     * @param collect the collection flag
     */
    public void setCollectPower(boolean collect) {
        mCollectPower = collect;
    }
    
    /**
     * Check if we capture voltage on the given channel
     * 
     * @return <code>true</code> if we capture voltage on the given channel,
     *         <code>false</code> otherwise
     */
    public boolean isCollectVoltage() {
        return mCollectVoltage;
    }
    
    /**
     * Set if we capture voltage on the given channel
     * 
     * @param collect the collection flag
     */
    public void setCollectVoltage(boolean collect) {
        mCollectVoltage = collect;
    }
    
    /**
     * Check if we capture current on the given channel
     * 
     * @return <code>true</code> if we capture current on the given channel,
     *         <code>false</code> otherwise
     */
    public boolean isCollectCurrent() {
        return mCollectCurrent;
    }
    
    /**
     * Set if we capture current on the given channel
     * 
     * @param collect the collection flag
     */
    public void setCollectCurrent(boolean collect) {
        mCollectCurrent = collect;
    }
    
    /**
     * Is the channel capturing data
     * 
     * @return <code>true</code> if the channel is capturing data,
     *         <code>false</code> otherwise
     */
    public boolean shouldCapture() {
        // This decides both whether save() writes the channel and whether the command line gets a
        // "-r" entry for it.
        return ((mCollectPower) || (mCollectVoltage) || (mCollectCurrent));
    }
}
