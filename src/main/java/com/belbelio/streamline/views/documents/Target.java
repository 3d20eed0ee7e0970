package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;

import java.io.IOException;

/**
 * An interface for performing commands on
 * the target.
 */
public interface Target {

	/**
	 * Perform necessary startup operations
	 *
	 * @throws IOException if the operation failed
	 */
	public void start() throws IOException;
	
	/**
	 * Perform necessary operations to stop sampling
	 *
	 * @throws IOException if the operation failed
	 */
	public void stop() throws IOException;
	
	/**
	 * Perform necessary shutdown operations
	 *
	 * @throws IOException if the operation failed
	 */
	public void disconnect() throws IOException;
	
	/**
	 * Return the aggregated XML
	 *
	 * @return the captured data
	 * @throws IOException if the data could not be collected
	 */
	public GatorCapturedRawXML getGatorCapturedRawXML() throws IOException;
	
	/**
	 * Return the events XML
	 *
	 * @return the xml
	 * @throws IOException if the data could not be collected
	 */
	public byte[] getEventsXML() throws IOException;
	
	
	/**
	 * Read APC-data
	 *
	 * @return apc data
	 * @throws IOException if the data could not be collected
	 */
	public byte[] readAPCData() throws IOException;
	
	
}
