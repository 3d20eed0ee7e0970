package com.belbelio.eclipse.toolkit.utility.io;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * A drag and drop transfer of objects within this program. The objects stay in memory; only a token
 * naming their type crosses the native layer. One transfer exists for each object class.
 */
public class LocalObjectTransfer<T> extends ByteArrayTransfer
{
    private static final Map<Class<?>, LocalObjectTransfer<?>> TRANSFERS = new HashMap<>();

    private final String mTypeName;
    private final int mTypeId;
    private T[] mObjects;

    protected LocalObjectTransfer(Class<T> type)
    {
        // unique to this transfer class, object class and running program
        mTypeName = "local-object:" + getClass().getName() + ":" + type.getName() + ":" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + ProcessHandle.current().pid();
        mTypeId = registerType(mTypeName);
    }

    /**
     * @return the transfer for objects of the class
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> LocalObjectTransfer<T> get(Class<T> type)
    {
        return (LocalObjectTransfer<T>) TRANSFERS.computeIfAbsent(type, t -> new LocalObjectTransfer<>(type));
    }

    /**
     * Sets the objects being dragged.
     */
    public void setTransferObjects(T[] objects)
    {
        mObjects = objects;
    }

    /**
     * @return the objects being dragged
     */
    public T[] getTransferObjects()
    {
        return mObjects;
    }

    @Override
    protected int[] getTypeIds()
    {
        return new int[] { mTypeId };
    }

    @Override
    protected String[] getTypeNames()
    {
        return new String[] { mTypeName };
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData)
    {
        super.javaToNative(mTypeName.getBytes(java.nio.charset.StandardCharsets.UTF_8), transferData);
    }

    @Override
    protected Object nativeToJava(TransferData transferData)
    {
        final Object token = super.nativeToJava(transferData);
        if (token instanceof byte[] && mTypeName.equals(new String((byte[]) token, java.nio.charset.StandardCharsets.UTF_8)))
        {
            return mObjects;
        }
        return null;
    }

    @Override
    protected boolean validate(Object object)
    {
        return object == null || object == mObjects || object instanceof Object[];
    }
}
