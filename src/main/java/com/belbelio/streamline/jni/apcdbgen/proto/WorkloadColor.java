package com.belbelio.streamline.jni.apcdbgen.proto;

/**
 * The timeline colour of each kind of GPU workload.
 */
public enum WorkloadColor
{
    RENDER_PASS(0x4A90D9),
    DISPATCH(0xE67E22),
    TRACE_RAYS(0x9B59B6),
    IMAGE_TRANSFER(0x27AE60),
    BUFFER_TRANSFER(0x16A085),
    ACCELERATION_STRUCTURE_BUILD(0xC0392B),
    ACCELERATION_STRUCTURE_TRANSFER(0xD35400);

    private final int m_hex;

    WorkloadColor(int _hex)
    {
        m_hex = _hex;
    }

    /** The colour as 0xRRGGBB. */
    public int getHex()
    {
        return m_hex;
    }
}
