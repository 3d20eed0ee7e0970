/*
 * Chooses whether timeline values print combined, per cluster or per core.
 */
package com.belbelio.streamline.plugin.cmdline;

/**
 * Value reporting configuration
 */
public enum ValueReporting {
	AGGREGATE,
	PER_CLUSTER,
	PER_CORE;

	@Override
	public String toString() {
		return ValueReporting_LS.toString(this);
	}

}
