package com.belbelio.streamline.performanceadvisor.capturedata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A named range of 1 ms bins [start, end). The stack level says how deeply it nests inside
 * other regions, 0 for a region that overlaps no earlier one.
 */
public class Region {

    private final String name;
    private final int start;
    private final int end;
    private final boolean startIsWildcard;
    private final boolean endIsWildcard;
    private int stackLevel = 0;

    public Region(String _name, int _start, int _end) {
        this(_name, _start, _end, false, false);
    }

    public Region(String _name, int _start, int _end, boolean _startIsWildcard, boolean _endIsWildcard) {
        this.name = _name;
        this.start = _start;
        this.end = _end;
        this.startIsWildcard = _startIsWildcard;
        this.endIsWildcard = _endIsWildcard;
    }

    public String getName() {
        return name;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getLength() {
        return end - start;
    }

    public boolean isStartWildcard() {
        return startIsWildcard;
    }

    public boolean isEndWildcard() {
        return endIsWildcard;
    }

    public int getStackLevel() {
        return stackLevel;
    }

    /**
     * Gives each region the lowest stack level not taken by an earlier-starting region that is
     * still open when it starts.
     */
    public static void calculateStackLevels(List<Region> _regions) {
        List<Region> sorted = new ArrayList<>(_regions);
        sorted.sort(Comparator.comparingInt(Region::getStart).thenComparing(Comparator.comparingInt(Region::getEnd).reversed()));
        List<Region> open = new ArrayList<>();
        for (Region region : sorted) {
            open.removeIf(r -> r.getEnd() <= region.getStart());
            int level = 0;
            while (true) {
                final int candidate = level;
                if (open.stream().noneMatch(r -> r.stackLevel == candidate)) {
                    break;
                }
                level++;
            }
            region.stackLevel = level;
            open.add(region);
        }
    }

    @Override
    public String toString() {
        return name + " [" + start + ", " + end + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
