package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.common.utility.io.XMLGenerator;

import java.io.IOException;

/**
 * The decoder state a capture's protocol keeps, written out so the capture can be read on later.
 */
public interface IProtocolState {
    void write(XMLGenerator _xml) throws IOException;
}
