package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A process or thread as the report knows it: its uid across the whole capture, the virtual
 * machine it ran in, and its name.
 */
public interface IUniqueID
{
    int getUID();

    long getVmUID();

    @NonNull
    String getName();
}
