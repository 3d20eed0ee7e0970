/*
 * Plain holder for a unit's name, abbreviation and description; the constructor sets all three,
 * and the fields stay public and mutable.
 */
package com.belbelio.streamline.editortabs.timeline.SI;

public class SIUnit {
    public SIUnit(String _name, String _abbreviation, String _description) {
        name = _name;
        abbreviation = _abbreviation;
        description = _description;
    }

    public String name;
    public String abbreviation;
    public String description;
}
