/*
 * Collects the lines that describe the size of a GPU workload, one visit method for each kind of
 * workload. Each visit appends one or two plain strings to a shared list, and getLabels returns
 * that list. Labels build up over every visit made with the same instance.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.jni.apcdbgen.proto.AccelerationStructureBuild;
import com.belbelio.streamline.jni.apcdbgen.proto.AccelerationStructureTransfer;
import com.belbelio.streamline.jni.apcdbgen.proto.BufferTransfer;
import com.belbelio.streamline.jni.apcdbgen.proto.Dispatch;
import com.belbelio.streamline.jni.apcdbgen.proto.ILabelVisitor;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageTransfer;
import com.belbelio.streamline.jni.apcdbgen.proto.Renderpass;
import com.belbelio.streamline.jni.apcdbgen.proto.TraceRays;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Collects the lines describing a GPU workload drawn on its bar: its size, by kind of workload.
 */
public class WorkloadLabelVisitor implements ILabelVisitor
{
    /**
     * Never cleared, and getLabels returns this same list rather than a copy, so a visitor used
     * again still holds its earlier labels.
     */
    private final @NonNull List<@NonNull String> mLabels = new ArrayList<>();

    public @NonNull List<@NonNull String> getLabels()
    {
        return mLabels;
    }

    @Override
    public void visit(final @NonNull Renderpass _renderPass)
    {
        // A render pass adds two lines, for example "1920x1080" and "42 draws".
        mLabels.add(_renderPass.getWidth() + "x" + _renderPass.getHeight()); //$NON-NLS-1$
        mLabels.add(_renderPass.getDrawCallCount() + " draws"); //$NON-NLS-1$
    }

    @Override
    public void visit(final @NonNull Dispatch _dispatch)
    {
        // Dispatch and trace rays both give their three sizes joined by x, for example "8x8x1".
        mLabels.add(_dispatch.getX() + "x" + _dispatch.getY() + "x" + _dispatch.getZ()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void visit(final @NonNull TraceRays _traceRays)
    {
        mLabels.add(_traceRays.getX() + "x" + _traceRays.getY() + "x" + _traceRays.getZ()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void visit(final @NonNull ImageTransfer _imageTransfer)
    {
        // Transfers and builds give their type, then a count and its unit.
        mLabels.add(_imageTransfer.getTransferType() + " " + _imageTransfer.getPixelCount() + " pixels"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void visit(final @NonNull BufferTransfer _bufferTransfer)
    {
        mLabels.add(_bufferTransfer.getTransferType() + " " + _bufferTransfer.getByteCount() + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void visit(final @NonNull AccelerationStructureBuild _build)
    {
        mLabels.add(_build.getBuildType() + " " + _build.getPrimitiveCount() + " primitives"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void visit(final @NonNull AccelerationStructureTransfer _transfer)
    {
        mLabels.add(_transfer.getBuildType() + " " + _transfer.getByteCount() + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
