package com.belbelio.streamline.performanceadvisor.section;

/**
 * The unit of a chart's values, shown after its title.
 */
public enum Unit
{
    PERCENT("%"), //$NON-NLS-1$
    MILLISECONDS("ms"), //$NON-NLS-1$
    SECONDS("s"), //$NON-NLS-1$
    FPS("FPS"), //$NON-NLS-1$
    COUNT("count"); //$NON-NLS-1$

    private final String symbol;

    Unit(String _symbol)
    {
        this.symbol = _symbol;
    }

    @Override
    public String toString()
    {
        return symbol;
    }
}
