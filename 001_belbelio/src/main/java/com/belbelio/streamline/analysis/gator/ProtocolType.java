package com.belbelio.streamline.analysis.gator;

public enum ProtocolType {
    GATOR,
    GHARIAL;

    public static final ProtocolType DEFAULT = GATOR;

    @Override
    public String toString() {
        return ProtocolType_LS.toString(this);
    }
    
    
    /**
     * Matches names ignoring case. Null or unknown names return DEFAULT instead of failing.
     */
    public static ProtocolType get(String name) {
        if (name != null) {
            for (ProtocolType t : ProtocolType.values()) {
                if (name.equalsIgnoreCase(t.name())) {
                    return t;
                }
            }
        }
        return DEFAULT;
    }

}
