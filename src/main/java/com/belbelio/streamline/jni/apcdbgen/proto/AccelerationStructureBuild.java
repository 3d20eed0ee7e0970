/*
 * Represents one acceleration structure build as a timeline workload. The constructor passes the
 * shared name, tags, times and affinity to TimelineWorkload, stores the primitive count and build
 * type, then records a "Build size" property for display. Label visitors reach it through accept,
 * and getColor supplies its fixed colour.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

public final class AccelerationStructureBuild extends TimelineWorkload
{
	private static final @NonNull
	String WORKLOAD_NAME = "Acceleration Structure Build";

	private final int primitiveCount;
	private final @NonNull AccelerationStructureBuildType type;

	public AccelerationStructureBuild(@NonNull String @NonNull [] tags, long startTime, long endTime, long affinity,
			int primitiveCount, @NonNull AccelerationStructureBuildType type)
	{
		super(WORKLOAD_NAME, tags, startTime, endTime, affinity);
		this.primitiveCount = primitiveCount;
		this.type = type;
		// Runs last because addProperties reads primitiveCount, which must already be assigned.
		addProperties();
	}

	@Override
	public void accept(@NonNull ILabelVisitor visitor)
	{
		visitor.visit(this);
	}

	private void addProperties()
	{
		// A negative count means the size is unknown. Otherwise 1 gives "1 primitive", and 0 or 5
		// give "0 primitives" or "5 primitives".
		if (primitiveCount < 0)
		{
			addProperty("Build size", "Unknown");
		}
		else
		{
			final String plural = (primitiveCount != 1) ? "s" : "";
			addProperty("Build size", String.format("%d primitive%s", primitiveCount, plural));
		}
	}

	public @NonNull AccelerationStructureBuildType getBuildType()
	{
		return type;
	}

	public long getPrimitiveCount()
	{
		return primitiveCount;
	}

	@Override
	public String toString()
	{
		return "AccelerationStructureBuild[primitiveCount=" + this.primitiveCount + ", type=" + this.type + ", super=" + super.toString() +   "]";
	}

	@Override
	public int getColor()
	{
		return WorkloadColor.ACCELERATION_STRUCTURE_BUILD.getHex();
	}
}
