package com.belbelio.streamline.analysis.elfdwarf;

import java.io.IOException;

/**
 * Exception used to indicate an invalid file offset.
 * 
 */
public class InvalidOffsetException extends IOException {
}
