/*
 * Plain holder pairing an SI prefix's name and abbreviation with its multiplying factor.
 */
package com.belbelio.streamline.utility.si;

public class SIPrefix {
	public String name;
	public String abbreviation;
	public long factor;
	
	public SIPrefix(String _name, String _abbreviation, long _factor) {
		name = _name;
		abbreviation = _abbreviation;
		factor = _factor;
	}
}
