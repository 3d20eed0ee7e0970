package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized strings for the document panel, loaded once from properties files named after this
 * class.
 */
class DocumentPanel_LS
{
	static final String ANALYSIS;
	static final String ANALYSIS_PLACEHOLDER;
	static final String BAD_DATA;
	static final String CANCEL;
	static final String CANCEL_TOOLTIP;
	static final String CAPTURE;
	static final String CAPTURE_PLACEHOLDER;
	static final String DEV_VERSION;
	static final String STOP;
	static final String STOP_TOOLTIP;
	static final String UNKNOWN;
	static final String USES_EBS;
	static final String VERSION;

	/**
	 * Loads the resource bundles from the most general to the most specific variant,
	 * so that more specific variants override the general ones.
	 */
	static
	{
		// A locale of en_US yields ".properties", "_en.properties" and "_en_US.properties", in
		// that order.
		String nl = Locale.getDefault( ).toString( );
		ArrayList< String > variants = new ArrayList< String >( 4 );
		// strip locale parts one by one until no underscore is left
		while ( true )
		{
			// Inserting at the front puts the most general variant first.
			variants.add( 0, "_" + nl + ".properties" );
			int position = nl.lastIndexOf( '_' );
			if ( position == -1 )
			{
				// no more underscores to split at so stop
				break;
			}
			nl = nl.substring( 0, position );
		}
		variants.add( 0, ".properties" );

		Properties messages = null;
		String resourceName = DocumentPanel_LS.class.getName( ).replace( '.', '/' );
		ClassLoader loader = DocumentPanel_LS.class.getClassLoader( );

		// load every messages file variant that exists
		for ( String variant : variants )
		{
			String target = resourceName + variant;
			InputStream input;
			if ( loader != null )
			{
				input = loader.getResourceAsStream( target );
			}
			else // if using the system class loader on behalf of the virtual machine.
			{
				input = ClassLoader.getSystemResourceAsStream( target );
			}

			if ( input != null )
			{
				try
				{
					// pass any previously loaded messages as defaults
					messages = new Properties( messages );
					messages.load( input );
				}
				catch ( IOException e )
				{
					// On a failed load the new layer stays, still backed by the previously loaded
					// messages.
					System.err.println( "Error: Unable to load resource bundle: " + target );
				}
				finally
				{
					try
					{
						input.close();
					}
					catch ( IOException ignore )
					{
					}
				}
			}
		}

		if ( messages == null )
		{
			// no messages found so default to empty
			messages = new Properties( );
		}

		ANALYSIS = getLocalizedMessage( "ANALYSIS", messages );
		ANALYSIS_PLACEHOLDER = getLocalizedMessage( "ANALYSIS_PLACEHOLDER", messages );
		BAD_DATA = getLocalizedMessage( "BAD_DATA", messages );
		CANCEL = getLocalizedMessage( "CANCEL", messages );
		CANCEL_TOOLTIP = getLocalizedMessage( "CANCEL_TOOLTIP", messages );
		CAPTURE = getLocalizedMessage( "CAPTURE", messages );
		CAPTURE_PLACEHOLDER = getLocalizedMessage( "CAPTURE_PLACEHOLDER", messages );
		DEV_VERSION = getLocalizedMessage( "DEV_VERSION", messages );
		STOP = getLocalizedMessage( "STOP", messages );
		STOP_TOOLTIP = getLocalizedMessage( "STOP_TOOLTIP", messages );
		UNKNOWN = getLocalizedMessage( "UNKNOWN", messages );
		USES_EBS = getLocalizedMessage( "USES_EBS", messages );
		VERSION = getLocalizedMessage( "VERSION", messages );
	}

	private static final String getLocalizedMessage( String key, Properties properties )
	{
		// A missing key returns a warning text rather than null, so the fields are never null.
		return properties.getProperty( key, "Warning: Missing message for " + key + " in: " + DocumentPanel_LS.class.getName( ) );
	}

}
