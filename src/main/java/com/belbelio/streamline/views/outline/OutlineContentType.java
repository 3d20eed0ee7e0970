/*
 * Kinds of outline content that StreamlineOutlinePage picks and rebuilds for.
 */
package com.belbelio.streamline.views.outline;

public enum OutlineContentType
{
	NONE, WAITING, FUNCTIONS
}
