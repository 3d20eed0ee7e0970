package com.belbelio.streamline.jni.apcdbgen.proto;

/**
 * A thread; getOriginalID is its tid on the target.
 */
public interface IUniqueThreadID extends IUniqueID
{
    int getOriginalID();

    boolean isIdle();

    boolean isKernel();
}
