package com.belbelio.streamline.jni.apcdbgen.impl;

import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueProcessID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueThreadID;

import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Looks up the processes and threads behind the uids the native report uses. An unknown uid throws
 * IllegalArgumentException.
 */
public interface IUniqueIDsHelper
{
    @NonNull
    IUniqueProcessID getProcessByUID(long _upid);

    @NonNull
    IUniqueProcessID getProcessForThreadUID(long _utid);

    @NonNull
    IUniqueThreadID getThreadByUID(long _utid);

    @NonNull
    Stream<@NonNull IUniqueThreadID> getThreadsByProcessUID(long _upid) throws IllegalArgumentException;
}
