/*
 * Declares one overload per timeline workload kind; a workload's accept calls its own overload, as
 * Dispatch does, so a new kind needs a method here and in every implementation.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Visits each kind of {@link TimelineWorkload}.
 */
public interface ILabelVisitor
{
    void visit(@NonNull Renderpass _renderPass);

    void visit(@NonNull Dispatch _dispatch);

    void visit(@NonNull TraceRays _traceRays);

    void visit(@NonNull ImageTransfer _imageTransfer);

    void visit(@NonNull BufferTransfer _bufferTransfer);

    void visit(@NonNull AccelerationStructureBuild _build);

    void visit(@NonNull AccelerationStructureTransfer _transfer);
}
