/*
 * Plain holder that pairs a prefix's name and abbreviation with its long multiplier; all three
 * fields stay public and mutable.
 */
package com.belbelio.streamline.editortabs.timeline.SI;

public class SIPrefix
{
    public SIPrefix(String _name, String _abbreviation, long _factor) {
        name = _name;
        abbreviation = _abbreviation;
        factor = _factor;
    }
    
    public String name;
    public String abbreviation;
    public long factor;
}
