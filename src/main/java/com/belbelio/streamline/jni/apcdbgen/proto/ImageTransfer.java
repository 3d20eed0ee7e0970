/*
 * Models an image transfer on the timeline, sized in pixels rather than bytes, with its transfer
 * type kept alongside the shared workload timing data. The constructor stores both and then
 * records a "Transfer size" property.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

public final class ImageTransfer extends TimelineWorkload
{
	private static final @NonNull String WORKLOAD_NAME = "Image Transfer";

	private final int pixelCount;
	private final @NonNull ImageTransferType type;

	public ImageTransfer(@NonNull String @NonNull [] tags, long startTime, long endTime, long affinity, int pixelCount,
			@NonNull ImageTransferType type)
	{
		super(WORKLOAD_NAME, tags, startTime, endTime, affinity);
		this.pixelCount = pixelCount;
		this.type = type;
		// Placed after the assignments because addProperties formats pixelCount.
		addProperties();
	}

	@Override
	public void accept(@NonNull ILabelVisitor visitor)
	{
		visitor.visit(this);
	}

	private void addProperties()
	{
		// A negative pixel count is shown as "Unknown"; 1 gives "1 pixel" and 640 gives "640
		// pixels".
		if (pixelCount < 0)
		{
			addProperty("Transfer size", "Unknown");
		}
		else
		{
			final String plural = (pixelCount != 1) ? "s" : "";
			addProperty("Transfer size", String.format("%d pixel%s", pixelCount, plural));
		}
	}

	public long getPixelCount()
	{
		return pixelCount;
	}

	public @NonNull ImageTransferType getTransferType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "ImageTransfer[pixelCount=" + this.pixelCount + ", type=" + this.type + ", super=" + super.toString() +   "]";
	}

	@Override
	public int getColor()
	{
		return WorkloadColor.IMAGE_TRANSFER.getHex();
	}
}
