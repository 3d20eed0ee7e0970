package com.belbelio.streamline.common.model.counters;

import java.io.File;
import java.io.IOException;

import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.XMLGenerator;

/**
 * Writes the counter.xml file that describes the counter whose data a report counter folder
 * holds.
 */
public final class CounterRecordFile
{
    /** The name of the file in the counter folder. */
    public static final String FILE_NAME = "counter.xml"; //$NON-NLS-1$

    private static final String TAG_COUNTER = "counter"; //$NON-NLS-1$

    private CounterRecordFile()
    {
    }

    /**
     * Writes _record, with _numRows rows (one per core or channel), as the counter.xml of folder
     * _directory, making the folder if needed.
     */
    public static void writeCounterRecord(File _directory, CounterRecord _record, int _numRows) throws IOException
    {
        CommonFileUtils.makeDirectory(_directory);
        final CounterRecord record = new CounterRecord(_record);
        record.setCores(_numRows);
        try (XMLGenerator xml = XMLGenerator.create(new File(_directory, FILE_NAME)))
        {
            xml.startDocument();
            xml.startTag(TAG_COUNTER);
            record.write(xml);
            xml.endTag();
            xml.endDocument();
        }
    }
}
