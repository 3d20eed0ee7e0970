package com.belbelio.streamline.jni.apcdbgen.proto;

/**
 * A process; getOriginalID is its pid on the target.
 */
public interface IUniqueProcessID extends IUniqueID
{
    int getOriginalID();
}
