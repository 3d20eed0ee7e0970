package com.belbelio.streamline.mgdmode;

import java.nio.file.Path;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.databrowser.TargetAddressString;

/**
 * What running the graphics analyzer needs: where it is installed and the target it traces.
 */
public final class RunMgdArgs
{
    private final @NonNull Path m_mgdExecutable;
    private final @NonNull TargetAddressString m_targetAddress;

    public RunMgdArgs(@NonNull Path _mgdExecutable, @NonNull TargetAddressString _targetAddress)
    {
        m_mgdExecutable = _mgdExecutable;
        m_targetAddress = _targetAddress;
    }

    public @NonNull Path getMgdExecutable()
    {
        return m_mgdExecutable;
    }

    public @NonNull TargetAddressString getTargetAddressStr()
    {
        return m_targetAddress;
    }
}
