/*
 * Lists the capture protocol types, with GATOR as the fallback. xmlValue writes the lower-case
 * name and get matches it ignoring case, so a written value reads back as the same constant.
 */
package com.belbelio.streamline.common.model;

public enum ProtocolType {
    GATOR,
    GHARIAL,
    PERF,
    BARMAN,
    ASTF,
    UNKNOWN;

    public static final ProtocolType DEFAULT = GATOR;

    @Override
    public String toString() {
        return ProtocolType_LS.toString(this);
    }
    
    
    /**
     * The value of the type attribute in captured.xml, read back by get.
     */
    public String xmlValue() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Null or unmatched names give DEFAULT (GATOR), not UNKNOWN.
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
