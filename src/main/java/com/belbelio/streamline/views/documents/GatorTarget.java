/*
 * Drives a socket link to a capture daemon over a small binary protocol. The constructor wires up
 * the socket streams and swaps text greeting lines, and for gator it also checks the protocol
 * version. After that, each message is a 5-byte header (one command or control byte, then a
 * little-endian int length) followed by that many payload bytes. requestXML and sendData each
 * write one framed command and read one framed reply through readResponse, while start, stop, ping
 * and disconnect send bare headers with a zero length. mVersion is shared state: it is set from
 * the greeting or from a protocol request, and it picks the request XML form.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.analysis.session.SessionProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;

public class GatorTarget implements Target {
  
  // data block timeout, in milliseconds
  private static final int TIMEOUT = 5000;
  private static final String TAG_REQUEST = "request";
  private static final String TAG_PROTOCOL = "protocol";
  private static final String ATTR_VERSION = "version";

  
  /**
   * Command bytes placed in byte 0 of each outgoing 5-byte header.
   */
  private static final byte COMMAND_REQUEST_XML = 0;
  private static final byte COMMAND_DELIVER_XML = 1;
  private static final byte COMMAND_APC_START   = 2;
  private static final byte COMMAND_APC_STOP = 3;
  private static final byte COMMAND_DISCONNECT = 4;
  private static final byte COMMAND_PING = 5;

  public static final String ATTR_TYPE = "type";
  public static final String VALUE_PROTOCOL = "protocol";
  public static final String VALUE_EVENTS = "events";
  public static final String VALUE_CONFIGURATION = "configuration";
  public static final String VALUE_COUNTERS = "counters";
  public static final String VALUE_CAPTURED = "captured";
  public static final String VALUE_DEFAULTS = "defaults";

  /**
   * Control codes compared against the first byte of each reply in readResponse and its callers.
   */
  private static final byte RESPONSE_XML = 1;
  private static final byte RESPONSE_APC_DATA = 3;
  private static final byte RESPONSE_ACK = 4;
  private static final byte RESPONSE_NAK = 5;
  private static final byte RESPONSE_ERROR = -1;
  
  /**
   * One framed reply: its control code and exactly length payload bytes, possibly none.
   */
  static class ResponseStruct {
    
    int control;
    byte[] data;
  
  }

  /**
   * Protocol version, where 0 means unknown, so getProtocol asks the target. At 11 or above,
   * requestXML uses the type-attribute form.
   */
  private int mVersion = 0;
  private Thread mTimedThread;
  private boolean mUseReadTimeout;
  protected OutputStream mOut;
  protected LittleEndianDataInputStream mIn;
  private boolean mForGator;

  /**
   * Order matters: the streams must exist before the greeting, and the greeting may already set
   * mVersion, so getProtocol can skip its XML request.
   */
  public GatorTarget(Socket socket, boolean useReadTimeout, boolean forGator) throws IOException {
    setup(socket, useReadTimeout, forGator);
    magicExchange();
    if (mForGator)
      SessionProcessor.verifyProtocol(ProtocolType.GATOR, getProtocol());
  }
  
  private void setup(Socket socket, boolean useReadTimeout, boolean forGator) throws IOException {
    mForGator = forGator;
    mOut = socket.getOutputStream();
    mIn = new LittleEndianDataInputStream(socket.getInputStream());
    mUseReadTimeout = useReadTimeout;
    
    // The timeout applies to every blocking read, which lets readAPCData notice a silent target;
    // without it, stop arms timedStop instead.
    if (useReadTimeout)
      socket.setSoTimeout(TIMEOUT);
  }

  public LittleEndianDataInputStream getInputStream() {
    return mIn;
  }
  
  public OutputStream getOutputStream() {
    return mOut;
  }
  
  /**
   * Sends two text lines, the fixed version number and then a fixed name, and expects one reply
   * line. A missing line is reported with a gator or an energy-meter message, chosen by mForGator.
   */
  public void magicExchange() throws IOException {
    mOut.write(MessageFormat.format("VERSION {0}\n", Integer.toString(14))
        .getBytes());
    mOut.write("STREAMLINE\n".getBytes());
    String magicIn = readLine();
    if (magicIn == null)
      if (mForGator)
        throw new IOException(GatorTarget_LS.ERROR_COMMUNICATION_GATOR);
      else
        throw new IOException(MessageFormat.format(GatorTarget_LS.ERROR_COMMUNICATION_CAIMAN, GatorTarget_LS.ENERGY_METER_TOOL));
    else if (mForGator)
      checkMagic("gator", magicIn);
    else
      checkMagic("caiman", magicIn);
  }

  /**
   * Example: the reply "Gator 14" lowers to "gator 14" and passes the prefix check, then the rest,
   * " 14", trims to mVersion 14. A bare "gator" leaves mVersion at 0, and a non-numeric suffix
   * makes parseInt throw NumberFormatException.
   */
  private void checkMagic(String expected, String magicIn) throws IOException {
    String lower = magicIn.trim().toLowerCase();
    if (!lower.startsWith(expected))
      throw new IOException(MessageFormat.format(GatorTarget_LS.ERROR_MAGIC_SEQUENCE, magicIn));
    if (lower.length() > expected.length())
      mVersion = Integer.parseInt(lower.substring(expected.length()).trim());
  }

  /**
   * Reads one byte at a time until a newline, end of stream, a zero byte or an I/O error. Carriage
   * returns are dropped and each byte becomes one char. Returns null, not an empty string, when
   * nothing was collected.
   */
  protected String readLine() {
    StringBuilder buffer = new StringBuilder();
    int ch;
    do {
      try {
        ch = mIn.read();
      }
      catch (IOException e) {
        // an I/O error ends the line
        ch = -1;
      }
      if (ch > 0 && ch != '\r' && ch != '\n')
        buffer.append((char) ch);
    } while (ch > 0 && ch != '\n');
    if (buffer.length() > 0)
      return buffer.toString();
    return null;
  }
  
  /**
   * @return the Gator protocol version
   * @throws IOException 
   */
  public int getProtocol() throws IOException {
    // A version taken from the greeting is reused; otherwise a protocol request is sent and every
    // returned tag is scanned.
    if (mVersion > 0)
      return mVersion;
    
    XMLParser in = null;
    try {
      in = new XMLParser(new ByteArrayInputStream(requestXML(VALUE_PROTOCOL)));
      String tag;
      while ((tag = in.nextTag()) != null) {
        // A protocol tag with no version attribute leaves 0, so the next call asks the target
        // again.
        if (TAG_PROTOCOL.equals(tag)) 
          mVersion = in.getIntegerAttribute(ATTR_VERSION, 0);
        in.skip();
      }
    } finally {
      FileUtils.ignoredClose(in);
    }
    return mVersion;
  }
  
  @Override
  public void start() throws IOException {
    // Five bytes with a zero length field after the command byte, so no payload follows.
    byte[] b = new byte[5];
    b[0] = COMMAND_APC_START;
    mOut.write(b);
  }

  @Override
  public void stop() throws IOException {
    byte[] b = new byte[5];
    b[0] = COMMAND_APC_STOP;
    mOut.write(b);
    // Without a read timeout, a blocked readAPCData could wait forever, so a background thread
    // closes the input after TIMEOUT to end that read.
    if (!mUseReadTimeout)
      timedStop();
  }
  
  private void ping() throws IOException {
      byte[] b = new byte[5];
      b[0] = COMMAND_PING;
      mOut.write(b);
  }
  
  /**
   * Closing mIn makes a pending read fail with an exception, which ends the capture loop.
   * disconnect interrupts the sleep so that a normal shutdown does not close the stream. Each call
   * replaces mTimedThread, so only the latest thread gets interrupted.
   */
  public void timedStop() {
    // force stop if read of APC data blocks
    mTimedThread = new Thread() {
      @Override
      public void run() {
        try {
          Thread.sleep(TIMEOUT);
          if (mIn != null)
            mIn.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    };
    mTimedThread.setName("TimedStop");
    mTimedThread.start();
  }

  @Override
  public void disconnect() throws IOException {
    if (mTimedThread != null)
      mTimedThread.interrupt();
    byte[] b = new byte[5];
    b[0] = COMMAND_DISCONNECT;
    mOut.write(b);
  }

  /**
   * Returns true on ACK and false on NAK; any other reply code throws.
   */
  public boolean sendXML(byte[] data) throws IOException {
    return sendData(COMMAND_DELIVER_XML, data);
  }

  public byte[] requestXML(String attributeValue) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XMLGenerator xml = new XMLGenerator(baos);
    xml.startDocument();
    xml.startEmptyTag(TAG_REQUEST);
    // Version 11 and later take the request kind as the value of the type attribute; older
    // versions take the value itself as the attribute name.
    if (mVersion >= 11)
      xml.addAttribute(ATTR_TYPE, attributeValue);
    else
      xml.addAttribute(attributeValue, true);
    xml.endDocument();
    xml.close();
    
    byte[] header = new byte[5];
    header[0] = COMMAND_REQUEST_XML;
    // Bytes 1 to 4 hold the XML byte count, written little-endian.
    BufferUtils.writeLEInt(header, 1, baos.size());
    mOut.write(header);
    mOut.write(baos.toByteArray());
    
    ResponseStruct rs = readResponse();
    // Only an XML reply is accepted. An error reply carrying text has already thrown inside
    // readResponse.
    if (rs.control != RESPONSE_XML)
      throw new IOException(MessageFormat.format(GatorTarget_LS.ERROR_INVALID_CONTROL_CODE,
              new Integer(rs.control), getTargetToolName()));
    return rs.data;
  }
  
  @Override
  public GatorCapturedRawXML getGatorCapturedRawXML() throws IOException {
    return new GatorCapturedRawXML(new XMLParser(new ByteArrayInputStream(requestXML(VALUE_CAPTURED))));
  }
  
  @Override
  public byte[] getEventsXML() throws IOException {
    return requestXML(VALUE_EVENTS);
  }
  
  @Override
  public byte[] readAPCData() throws IOException {
    // pinged records that the last read timed out and a ping was sent. Any reply clears it, so
    // only two timeouts in a row, with no reply between them, rethrow.
    boolean pinged = false;
    while (true) {
        try {
            ResponseStruct rs = readResponse();
            pinged = false;
            switch (rs.control) {
            case RESPONSE_APC_DATA:
                return rs.data;
            case RESPONSE_ACK:
                // ACK replies carry no capture data and are skipped.
                continue;
            default:
                throw new IOException(MessageFormat.format(
                      GatorTarget_LS.ERROR_INVALID_CONTROL_CODE,
                      new Integer(rs.control), getTargetToolName()));
            } 
        } catch (SocketTimeoutException ex) {
            // A timeout arises only when the constructor set the socket timeout through
            // useReadTimeout.
            if (pinged)
                throw ex;
            
            ping();
            pinged = true;
        }
    }
  }

  private boolean sendData(byte command, byte[] data) throws IOException {
    byte[] header = new byte[5];
    header[0] = command;
    BufferUtils.writeLEInt(header, 1, data.length);
    mOut.write(header);
    mOut.write(data);
    
    ResponseStruct rs = readResponse();
    if (rs.control == RESPONSE_ACK)
      return true;
    if (rs.control == RESPONSE_NAK)
      return false;
    throw new IOException(MessageFormat.format(GatorTarget_LS.ERROR_INVALID_CONTROL_CODE,
            new Integer(rs.control), getTargetToolName()));
  }

  private ResponseStruct readResponse() throws IOException {
    ResponseStruct rs = new ResponseStruct();
    
    rs.control = mIn.readByte();
    int length = mIn.readLEInt();
    // A negative length, or one above 16777216, is rejected before the array is allocated, which
    // bounds the memory used for each reply.
    if (length > 16777216 || length < 0)
      throw new IOException(MessageFormat.format(GatorTarget_LS.ERROR_INVALID_LENGTH, new 
              Integer(rs.control)));
    
    rs.data = new byte[length];
    
    // read the data block
    int offset = 0;
    int read = 0;
    // read may return fewer bytes than asked, so the loop runs until the array is full, and end of
    // stream throws. Example: length 10 read as 6 and then 4 moves offset to 6 and then 10.
    while (offset < rs.data.length) {
      if ((read = mIn.read(rs.data, offset, rs.data.length - offset)) < 0)
        throw new IOException(MessageFormat.format(GatorTarget_LS.ERROR_READING_DATA, new Integer(rs.data.length), 
                new Integer(read)));
      offset += read;
    }
    
    // An error reply with text becomes an exception carrying that text. An empty error reply is
    // returned instead, and each caller's control check then throws.
    if (rs.control == RESPONSE_ERROR && rs.data.length > 0)
      throw new IOException(
              GatorTarget_LS.ERROR_FROM_TARGET + new String(rs.data));
    return rs;
  }
  
  private String getTargetToolName() {
      return mForGator ? "gator" : GatorTarget_LS.ENERGY_METER_TOOL;
  }  
}
