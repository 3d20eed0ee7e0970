/*
 * Shows an Android device's serial number as the only text value of an outline row; numeric
 * getters return 0, and setData replaces the serial with the text form of the given data.
 */
package com.belbelio.streamline.databrowser;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

/**
 * A row of the list of Android devices: the device's serial number.
 */
public class AndroidRow extends Row<SimpleColumn>
{
    private @NonNull String m_serialNumber;

    public AndroidRow(@NonNull String _serialNumber)
    {
        m_serialNumber = _serialNumber;
    }

    @Override
    public String getDataAsText(SimpleColumn _column)
    {
        return m_serialNumber;
    }

    @Override
    public long getDataAsLong(SimpleColumn _column)
    {
        return 0;
    }

    @Override
    public double getDataAsDouble(SimpleColumn _column)
    {
        return 0;
    }

    @Override
    public void setData(SimpleColumn _column, Object _data)
    {
        // String.valueOf turns null into the text "null", so the field never becomes null here.
        m_serialNumber = String.valueOf(_data);
    }
}
