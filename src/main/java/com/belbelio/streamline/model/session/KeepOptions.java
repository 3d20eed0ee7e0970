package com.belbelio.streamline.model.session;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;

/**
 * Data collection keep options
 * 
 * The user can specify what amount of time should the data collection keep updated. This amount defines
 * the sliding window, that the application is collecting data in.
 */
public enum KeepOptions {
	
	NONE (0),
	
    LAST_MINUTE (60),
    
    LAST_5_MINUTES (5 * 60),
    
    LAST_15_MINUTES (15 * 60),
    
    ALL (-1);
    
    public static final KeepOptions DEFAULT = ALL;

    private int mDuration;
    
    private KeepOptions(int duration) {
        mDuration = duration;
    }
    
    /**
     * Returns a localized label; get() accepts the enum name or the duration instead.
     */
    @Override
    public String toString() {
        return KeepOptions_LS.toString(this);
    }

    public int getDurationInSeconds() {
    	return mDuration;
    }
    
    @SuppressWarnings("nls")
    public static KeepOptions get(String text) {
        if (text != null) {
            // -2 is the fallback for non-numeric text because no option has that duration (NONE is
            // 0, ALL is -1). Such text can then match only by name. "300" matches LAST_5_MINUTES.
            int duration = NumberUtils.getNonLocalizedInteger(text, -2);

            for (KeepOptions one : values())
                if (text.equalsIgnoreCase(one.name()) ||
                	one.getDurationInSeconds() == duration)
                    return one;
        }
        
        // Null or unmatched text yields ALL.
        return DEFAULT;
    }
}
