/*
 * Turns chart values into display text. Percentages are multiplied by 100 and end in "%"; other
 * values use the whole, fractional or suffixed number forms from NumberUtils. A units suffix,
 * except for percentages, and then an averaged marker are appended in that order.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;

/**
 * The formatter class which format double values to metric string
 * for charts.
 */
public class Formatter {
    
    public static final String STR_PERCENT = "%";
    private static final String STR_AVERAGE = "  avg.";
    
    /**
     * Same as the five-argument form with no units suffix.
     */
    public static String format(double value, 
                                boolean percentage, 
                                boolean isUnsignedNumber, 
                                boolean resolveAveraged) {
        return format(value, percentage, isUnsignedNumber, resolveAveraged, null);
    }
    
    public static String format(double value, 
                                boolean percentage, 
                                boolean isUnsignedNumber,
                                boolean resolveAveraged,
                                String suffix) {
        String text;
        if(percentage) {
            if(isUnsignedNumber) {
                // The unsigned form truncates toward zero, so 0.256 is formatted from 25 before
                // the sign is added.
                text = NumberUtils.prettyFormat((long) (value*100.0));
            } else {
                text = NumberUtils.prettyFormat(value*100.0);
            }
            text = text.concat(STR_PERCENT);
        } else if(isUnsignedNumber) {
            text = NumberUtils.formatWholeSuffixedNumber(value);
        } else {
            // Whole values are detected by comparing the value with its long cast, so 3.0 takes
            // the integer form and 3.5 the fractional one.
            if(suffix != null && !suffix.isEmpty()) {
                // values with units use the suffixed form
                text = NumberUtils.formatWholeSuffixedNumber(value);
            } else if(value == (long) value) {
                // consider rounded number
                text = NumberUtils.prettyFormat((long) value);
            } else {
                // fall back to fractional number
                text = NumberUtils.prettyFormat(value);
            }
        }
        
        // The units text is appended only outside percentage mode, after the number and before the
        // averaged marker.
        if(suffix != null && !suffix.isEmpty() && !percentage) {
            text = text.concat(suffix);
        }
        
        if(resolveAveraged) {
            text = text.concat(STR_AVERAGE);
        }
        return text;
    }
}
