package com.belbelio.streamline.performanceadvisor.section;

import com.belbelio.streamline.performanceadvisor.capturedata.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The per-frame columns one section adds to a CSV report, with the frames their rows belong to.
 */
public class PartialColumnList extends Element
{
    private final String title;
    private final List<String> columnNames = new ArrayList<>();
    private final List<double[]> columns = new ArrayList<>();
    private List<Frame> frames = Collections.emptyList();
    private int startFrameIndex = 0;

    public PartialColumnList(String _title)
    {
        super(ElementType.CSV);
        this.title = _title;
        setExcludeFromJson(true);
    }

    public void addColumn(String _name, double[] _data)
    {
        columnNames.add(_name);
        columns.add(_data);
    }

    public void setFrames(List<Frame> _frames)
    {
        this.frames = _frames;
    }

    /** The index in the capture's frame list of the first row's frame. */
    public void setStartFrameIndex(int _index)
    {
        this.startFrameIndex = _index;
    }

    public String getTitle()
    {
        return title;
    }

    public List<String> getColumnNames()
    {
        return columnNames;
    }

    public List<double[]> getColumns()
    {
        return columns;
    }

    public List<Frame> getFrames()
    {
        return frames;
    }

    public int getStartFrameIndex()
    {
        return startFrameIndex;
    }
}
