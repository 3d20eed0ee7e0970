/*
 * Represents one acceleration structure transfer as a timeline workload. The constructor passes
 * the common timing data to TimelineWorkload, keeps the byte count and transfer type, then adds a
 * "Transfer size" property. accept lets a label visitor handle this exact type, and getColor
 * returns its fixed colour.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

public final class AccelerationStructureTransfer extends TimelineWorkload
{
	private static final @NonNull String WORKLOAD_NAME = "Acceleration Structure Transfer";

	private final int byteCount;
	private final @NonNull AccelerationStructureTransferType type;

	public AccelerationStructureTransfer(@NonNull String @NonNull [] tags, long startTime, long endTime, long affinity,
			int byteCount, @NonNull AccelerationStructureTransferType type)
	{
		super(WORKLOAD_NAME, tags, startTime, endTime, affinity);
		this.byteCount = byteCount;
		this.type = type;
		// Must follow the field assignments, since the property text is built from byteCount.
		addProperties();
	}

	@Override
	public void accept(@NonNull ILabelVisitor visitor)
	{
		visitor.visit(this);
	}

	private void addProperties()
	{
		// Negative byte counts show as "Unknown"; 1 reads "1 byte" and 2048 reads "2048 bytes".
		if (byteCount < 0)
		{
			addProperty("Transfer size", "Unknown");
		}
		else
		{
			final String plural = (byteCount != 1) ? "s" : "";
			addProperty("Transfer size", String.format("%d byte%s", byteCount, plural));
		}
	}

	public @NonNull AccelerationStructureTransferType getBuildType()
	{
		return type;
	}

	public long getByteCount()
	{
		return byteCount;
	}

	@Override
	public String toString()
	{
		return "AccelerationStructureTransfer[byteCount=" + this.byteCount + ", type=" + this.type + ", super=" + super.toString() +   "]";
	}

	@Override
	public int getColor()
	{
		return WorkloadColor.ACCELERATION_STRUCTURE_TRANSFER.getHex();
	}
}
