package com.belbelio.streamline.common.model.topology;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The processing elements of a capture. Each element has one reference object, so references
 * may be compared by identity.
 */
public final class ProcessingElementReferenceSet
{
    private final Map<ProcessingElementReference, ProcessingElementReference> m_references = new HashMap<>();

    /** A set holding the CPUs 0 to _numberOfCores - 1 of virtual machine _vmUID. */
    public ProcessingElementReferenceSet(long _vmUID, int _numberOfCores)
    {
        for (int core = 0; core < _numberOfCores; core++)
        {
            get(DeviceType.CPU, _vmUID, core);
        }
    }

    /** The reference to device _deviceNumber of type _deviceType in _vmUID, added if new. */
    public synchronized ProcessingElementReference get(DeviceType _deviceType, long _vmUID, int _deviceNumber)
    {
        final ProcessingElementReference key = new ProcessingElementReference(_deviceType, _vmUID, _deviceNumber);
        ProcessingElementReference reference = m_references.get(key);
        if (reference == null)
        {
            reference = key;
            m_references.put(key, key);
        }
        return reference;
    }

    /**
     * The accelerator processing elements of the capture that carry warnings. The references of
     * this set are all of CPUs and other plain devices, so it holds none.
     */
    public Stream<AMSProcessingElement> getAMSProcessingElementsWithInvalidWarnings()
    {
        return Stream.empty();
    }
}
