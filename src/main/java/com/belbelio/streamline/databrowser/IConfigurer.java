package com.belbelio.streamline.databrowser;

/**
 * Sets the counters up on a target once gatord is ready.
 */
public interface IConfigurer extends IGatordManager.IConfigurer
{
}
