/*
 * Plain holder for an SI unit's name, abbreviation and description, set by the constructor but
 * publicly writable.
 */
package com.belbelio.streamline.utility.si;

public class SIUnit {

	public String name;
	public String abbreviation;
	public String description;

	public SIUnit(String _name, String _abbreviation, String _description) {
		name = _name;
		abbreviation = _abbreviation;
		description = _description;
	}

}
