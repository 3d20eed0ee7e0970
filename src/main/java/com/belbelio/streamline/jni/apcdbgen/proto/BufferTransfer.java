/*
 * Models a buffer transfer on the timeline, carrying a byte count and transfer type on top of the
 * shared workload data. It publishes a "Transfer size" property when built, and label visitors
 * dispatch on it via accept.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

public final class BufferTransfer extends TimelineWorkload
{
	private static final @NonNull String WORKLOAD_NAME = "Buffer Transfer";

	private final int byteCount;
	private final @NonNull BufferTransferType type;

	public BufferTransfer(@NonNull String @NonNull [] tags, long startTime, long endTime, long affinity,
			int byteCount, @NonNull BufferTransferType type)
	{
		super(WORKLOAD_NAME, tags, startTime, endTime, affinity);
		this.byteCount = byteCount;
		this.type = type;
		// Called after byteCount is set because the property is derived from it.
		addProperties();
	}

	@Override
	public void accept(@NonNull ILabelVisitor visitor)
	{
		visitor.visit(this);
	}

	private void addProperties()
	{
		// Below zero the size is unknown. Otherwise the unit is pluralised except for exactly one
		// byte, so 0 gives "0 bytes".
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

	public long getByteCount()
	{
		return byteCount;
	}

	public @NonNull BufferTransferType getTransferType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "BufferTransfer[byteCount=" + this.byteCount + ", type=" + this.type + ", super=" + super.toString() +   "]";
	}

	@Override
	public int getColor()
	{
		return WorkloadColor.BUFFER_TRANSFER.getHex();
	}
}
