/*
 * Single no-argument callback, imageLoaded, for listeners to implement.
 */
package com.belbelio.streamline.views.outline;

public interface ImageLoadedListener
{
	void imageLoaded();
}
