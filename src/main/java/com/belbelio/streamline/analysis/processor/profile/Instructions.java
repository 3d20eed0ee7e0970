/*
 * Declares an empty public class with no fields or methods.
 */
package com.belbelio.streamline.analysis.processor.profile;

public class Instructions {
}
