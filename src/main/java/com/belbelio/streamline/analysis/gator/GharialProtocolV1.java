package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.session.ByteStreamer;

import java.io.IOException;

/**
 * Protocol version #1 handler; it does not process any messages.
 */
public class GharialProtocolV1
  implements ProtocolVersion
{
  /**
   * The protocol interface is accepted but not kept, and process consumes nothing from the stream.
   */
  public GharialProtocolV1(GatorProtocolInterface gatorProtocol) {}
  
  @Override
  public void process(ByteStreamer data) throws IOException
  {
  }
}
