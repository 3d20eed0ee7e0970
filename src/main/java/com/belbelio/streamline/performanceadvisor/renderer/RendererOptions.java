package com.belbelio.streamline.performanceadvisor.renderer;

/**
 * The options that change how reports are written: the percentiles listed for each series and
 * whether JSON is indented.
 */
public class RendererOptions {

    private final int[] centiles;
    private final boolean prettyPrintJson;

    public RendererOptions(int[] _centiles, boolean _prettyPrintJson) {
        this.centiles = _centiles == null ? new int[0] : _centiles;
        this.prettyPrintJson = _prettyPrintJson;
    }

    public int[] getCentiles() {
        return centiles;
    }

    public boolean prettyPrintJson() {
        return prettyPrintJson;
    }
}
