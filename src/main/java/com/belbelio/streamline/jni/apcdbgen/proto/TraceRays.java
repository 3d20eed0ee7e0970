/*
 * Represents a ray tracing dispatch as a timeline workload. It keeps the three dispatch sizes,
 * records them once as a "Size" property, and answers label visitors and the colour lookup with
 * its own overloads.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Timeline workload for a ray tracing dispatch, shown with its x, y and z sizes.
 */
public final class TraceRays extends TimelineWorkload
{
    private static final @NonNull String WORKLOAD_NAME = "Trace Rays"; //$NON-NLS-1$

    private final long x;
    private final long y;
    private final long z;

    public TraceRays(@NonNull String @NonNull [] tags, long startTime, long endTime, long affinity, long x, long y, long z)
    {
        super(WORKLOAD_NAME, tags, startTime, endTime, affinity);
        this.x = x;
        this.y = y;
        this.z = z;
        // Added in the constructor, so the property is in the map before anyone reads it; x=4,
        // y=2, z=1 gives "4x2x1".
        addProperty("Size", String.format("%dx%dx%d", x, y, z)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void accept(@NonNull ILabelVisitor visitor)
    {
        // Calls the visitor's TraceRays overload, so the visitor needs no type checks.
        visitor.visit(this);
    }

    public long getX()
    {
        return x;
    }

    public long getY()
    {
        return y;
    }

    public long getZ()
    {
        return z;
    }

    @Override
    public int getColor()
    {
        // The colour comes from the shared WorkloadColor table, as an int in 0xRRGGBB form.
        return WorkloadColor.TRACE_RAYS.getHex();
    }

    @Override
    public String toString()
    {
        return "TraceRays[x=" + x + ", y=" + y + ", z=" + z + ", super=" + super.toString() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
}
