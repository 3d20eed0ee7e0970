package com.belbelio.streamline.analysis.model;

/**
 * How a series is drawn. Constant names are the stored strings, since toString() returns name().
 */
public enum RenderingType {
	/** Render as a solid fill */
	fill,
	/** Counter displays as a line*/
	line,
	/** Counters displays as a bar*/
	bar;

	/**
	 * Return base (default) value
	 * 
	 * @return RenderingType
	 */
	public static RenderingType base() {
		return fill;
	}

	/**
	 * Return display type associated with a name
	 * 
	 * @param renderingType
	 * @return RenderingType type
	 */
	public static RenderingType getRenderingType(String renderingType) {
		// Case-insensitive. Null or unrecognised names give fill, matching base().
		if (renderingType == null)
			return fill;
		if (renderingType.equalsIgnoreCase(line.toString()))
			return line;
		if (renderingType.equalsIgnoreCase(bar.toString()))
			return bar;
		return fill;
	}

	/**
	 * Returns true if the when rendering, should be a solid fill
	 * @return boolean
	 */
	public boolean isFill() {
		switch (this) {
		case fill:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns true if the when rendering, should be a line
	 * @return boolean
	 */
	public boolean isLine() {
		switch (this) {
		case line:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns true if the when rendering, should be a bar
	 * @return boolean
	 */
	public boolean isBar() {
		switch (this) {
		case bar:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns enum as string
	 */
	@Override
	public String toString() {
		return name();
	}
	
}
