/*
 * Describes a render pass on the timeline by its resolution, draw call count, subpass count and
 * attachments. The constructor stores the numbers and wraps the attachment array as a list. In one
 * pass it then turns the attachments into four summary strings (all, loaded, stored, resolved),
 * and addProperties publishes the ones that carry information. Getters expose both the raw list
 * and the summaries, and getColor gives the render pass colour.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class Renderpass extends TimelineWorkload
{
	private static final @NonNull String WORKLOAD_NAME = "Render Pass";

	private final int width;
	private final int height;
	private final int drawCallCount;
	private final int subpassCount;
	/**
	 * Backed by the constructor's array, so it has a fixed size and add or remove throws
	 * UnsupportedOperationException.
	 */
	private final @NonNull List<@NonNull Attachment> attachmentsList;
	/**
	 * Summary of every attachment type, computed once in the constructor along with the three
	 * filtered summaries below.
	 */
	private final @NonNull String attachments;
	private final @NonNull String attachmentsLoaded;
	private final @NonNull String attachmentsStored;
	private final @NonNull String attachmentsResolved;

	public Renderpass(@NonNull String @NonNull [] tags, long startTime, long endTime, long affinity, int resolutionX,
			int resolutionY, int drawCallCount, int subpassCount, @NonNull Attachment @NonNull [] attachments)
	{
		super(WORKLOAD_NAME, tags, startTime, endTime, affinity);
		this.width = resolutionX;
		this.height = resolutionY;
		this.drawCallCount = drawCallCount;
		this.subpassCount = subpassCount;
		this.attachmentsList = Arrays.asList(attachments);
		// The four strings are derived here, before addProperties, which reads them.
		final var attachmentsString = AttachmentsStrings.fromAttachments(attachmentsList);
		this.attachments = attachmentsString.attachments();
		this.attachmentsLoaded = attachmentsString.loaded();
		this.attachmentsStored = attachmentsString.stored();
		this.attachmentsResolved = attachmentsString.resolved();
		addProperties();
	}

	@Override
	public void accept(@NonNull ILabelVisitor visitor)
	{
		visitor.visit(this);
	}

	private void addProperties()
	{
		// A 1920 by 1080 pass shows as "1920x1080".
		addProperty("Resolution", String.format("%dx%d", this.width, this.height));
		addProperty("Draw count", Integer.valueOf(drawCallCount).toString());
		// Subpass count is shown only when above one, so a single-subpass pass carries no such
		// property.
		if (this.subpassCount > 1)
		{
			addProperty("Subpass count", Integer.valueOf(this.subpassCount).toString());
		}
		// Each attachment summary is added only when non-empty, so a pass whose attachments are
		// never resolved gets no "Attachments resolved" entry.
		if (!this.attachments.isEmpty())
		{
			addProperty("Attachments", this.attachments);
		}
		if (!this.attachmentsLoaded.isEmpty())
		{
			addProperty("Attachments loaded", this.attachmentsLoaded);
		}
		if (!this.attachmentsStored.isEmpty())
		{
			addProperty("Attachments stored", this.attachmentsStored);
		}
		if (!this.attachmentsResolved.isEmpty())
		{
			addProperty("Attachments resolved", this.attachmentsResolved);
		}
	}

	public long getWidth()
	{
		return width;
	}

	public long getHeight()
	{
		return height;
	}

	public long getDrawCallCount()
	{
		return drawCallCount;
	}

	public long getSubpassCount()
	{
		return subpassCount;
	}

	public @NonNull List<@NonNull Attachment> getAttachmentsList()
	{
		return attachmentsList;
	}

	public @NonNull String getAttachments()
	{
		return attachments;
	}

	public @NonNull String getAttachmentsLoaded()
	{
		return attachmentsLoaded;
	}

	public @NonNull String getAttachmentsStored()
	{
		return attachmentsStored;
	}

	public @NonNull String getAttachmentsResolved()
	{
		return attachmentsResolved;
	}

	@Override
	public String toString()
	{
		return "Renderpass[width=" + this.width + ", height=" + this.height + ", drawCallCount=" + this.drawCallCount +
				", subpassCount=" + this.subpassCount + ", attachmentsList=" + this.attachmentsList +
				", attachments=" + this.attachments + ", attachmentsLoaded=" + this.attachmentsLoaded +
				", attachmentsStored=" + this.attachmentsStored + ", attachmentsResolved=" + this.attachmentsResolved +
				", super=" + super.toString() + "]";
	}

	@Override
	public int getColor()
	{
		return WorkloadColor.RENDER_PASS.getHex();
	}

	private record AttachmentsStrings(@NonNull String attachments, @NonNull String loaded, @NonNull String stored,
									  @NonNull String resolved)
	{
		public static @NonNull AttachmentsStrings fromAttachments(@NonNull List<@NonNull Attachment> attachments)
		{
			final var attachmentsBuilder = new AttachmentStringBuilder();
			final var loadedBuilder = new AttachmentStringBuilder();
			final var storedBuilder = new AttachmentStringBuilder();
			final var resolvedBuilder = new AttachmentStringBuilder();
			for (Attachment attachment : attachments)
			{
				// Every attachment lands in the overall summary, and its flags then choose which
				// filtered summaries also get its type. For example, a colour attachment that is
				// loaded and stored plus a depth attachment that is only stored put both types
				// into attachments and stored. Only the colour one goes into loaded, and none goes
				// into resolved.
				attachmentsBuilder.append(attachment.type());
				if (attachment.loaded())
				{
					loadedBuilder.append(attachment.type());
				}
				if (attachment.stored())
				{
					storedBuilder.append(attachment.type());
				}
				if (attachment.resolved())
				{
					resolvedBuilder.append(attachment.type());
				}
			}
			return new AttachmentsStrings(attachmentsBuilder.toString(), loadedBuilder.toString(),
					storedBuilder.toString(), resolvedBuilder.toString());
		}
	}
}
