package com.belbelio.streamline.ui.vm;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.ui.services.IDisposable;

/**
 * Lists the packages of an Android device in the background.
 */
public interface IPackageDetector
{
    /** Hears how a listing goes. */
    public interface IPackageTaskProgressConsumer
    {
        void progress(@NonNull IAndroidTargetDevice _selectedDevice, int _num, int _total);

        void complete(@NonNull IAndroidTargetDevice _selectedDevice, boolean _onlyDebuggable, @NonNull List<@NonNull IAndroidPackage> _results);

        void cancelled(@NonNull IAndroidTargetDevice _selectedDevice);
    }

    /** A listing under way; dispose cancels it. */
    public interface IPackageDetectorTask extends IDisposable
    {
        @NonNull
        IAndroidTargetDevice getSelectedDevice();

        /** Asks for the progress to be reported again. */
        void requestProgress();
    }

    @NonNull
    IPackageDetectorTask requestPackageList(@NonNull IAndroidTargetDevice _device, boolean _onlyDebuggable,
            @NonNull IPackageTaskProgressConsumer _consumer);
}
