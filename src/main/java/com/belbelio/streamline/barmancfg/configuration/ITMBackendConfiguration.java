package com.belbelio.streamline.barmancfg.configuration;

/**
 * The ITM stimulus ports the agent writes to: the first port and how many ports it occupies.
 */
public class ITMBackendConfiguration {
    /** The ITM has 32 stimulus ports. */
    private static final int NUM_PORTS = 32;

    private byte portNumber;
    private byte numPortsUsed = 1;

    public byte getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(byte portNumber) {
        this.portNumber = portNumber;
    }

    public byte getNumPortsUsed() {
        return numPortsUsed;
    }

    public void setNumPortsUsed(byte numPortsUsed) {
        this.numPortsUsed = numPortsUsed;
    }

    /**
     * @throws IllegalArgumentException when the ports do not lie within the 32 stimulus ports
     */
    public void validate() {
        if (portNumber < 0 || portNumber >= NUM_PORTS) {
            throw new IllegalArgumentException(String.format("Invalid ITM port number %d", portNumber));
        }
        if (numPortsUsed < 1 || portNumber + numPortsUsed > NUM_PORTS) {
            throw new IllegalArgumentException(String.format("Invalid ITM port count %d from port %d", numPortsUsed,
                    portNumber));
        }
    }
}
