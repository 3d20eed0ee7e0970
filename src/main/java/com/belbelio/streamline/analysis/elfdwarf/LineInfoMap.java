package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.streamline.analysis.session.AddressMap64;

/**
 * Collection of line info
 */
public class LineInfoMap extends AddressMap64<LineInfo> {

}
