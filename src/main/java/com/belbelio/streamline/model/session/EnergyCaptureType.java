package com.belbelio.streamline.model.session;

/**
 * The energy capture type
 * 
 * Devices that can be used to collect energy data include:
 * <ul>
 * <li>Energy probe</li>
 * <li>National Instruments NI-DAQ</li>
 * </ul>
 */
public enum EnergyCaptureType {
    /**
     * A null command adds no option to the capture command line; only NIDAQ adds "--daq".
     */
    NONE(null),
    ENERGY_PROBE(null),
    NIDAQ("--daq"); //$NON-NLS-1$
    
    ////////////////////////////////////////////////////////////////////////
    // Member Variables
    ////////////////////////////////////////////////////////////////////////
    private String mCommand;

    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Create an energy capture type
     * 
     * @param command the capture type command
     */
    EnergyCaptureType(String command) {
        mCommand = command;
    }

    ////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Does the capture type have a command
     * 
     * @return <code>true</code> if the capture type has a command,
     *         <code>false</code> otherwise
     */
    public boolean hasCommand() {
        return (mCommand != null);
    }

    /**
     * Get the command associated with the capture type
     * 
     * @return the command associated with the capture type
     */
    public String getCommand() {
        return mCommand;
    }
    
    /**
     * Returns a localized label. Saved settings use name() instead, so changing labels does not
     * affect stored files.
     */
    @Override
    public String toString() {
        return EnergyCaptureType_LS.toString(this);
    }
    
    /**
     * Get an energy capture type, parsed from a string
     * 
     * @param text the string
     *             
     * @return the energy capture type parsed from a string
     */
    @SuppressWarnings("nls")
    public static EnergyCaptureType get(String text) {
        // Matches names ignoring case, so the lower-case form written by save() is accepted. Null
        // or unrecognised text gives NONE.
        if (text != null) {
            for (EnergyCaptureType one : values())
            if (text.equalsIgnoreCase(one.name()))
                return one;
        }

        return NONE;
    }
}
