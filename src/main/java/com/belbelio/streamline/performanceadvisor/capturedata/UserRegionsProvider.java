/*
 * Builds the list of named time regions for a capture from two sources and exposes it once
 * initialise has run. Region Start/End bookmarks in the capture are paired by tag in bookmark
 * order, with each open start held as a HalfRegion until its end arrives. An optional
 * comma-separated file then adds regions whose boundaries can be positions, frame numbers or
 * wildcards. Both sources share one name space, regions under an optional minimum length are
 * dropped, and the rest get stack levels from Region. Recoverable issues go into the returned
 * ProblemList, while a malformed file raises FatalError.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Stream;

public class UserRegionsProvider extends Provider {

    /**
     * Shared by every FatalError raised for a missing name or an unparsable boundary in the region
     * file.
     */
    private static final String INVALID_FORMAT = "Region file is an invalid format.";

    /**
     * Stays null until initialise runs, and stays empty when the capture has no frames.
     */
    private List<Region> regions;
    private Optional<UserProvidedPath> customRegions;
    /**
     * Compared against region length scaled by 1e-3; when absent, no length filter is applied.
     */
    private Optional<Double> minRegionLength;
    /**
     * Set in initialise and read by the file-boundary helpers, so those only work after initialise
     * has set it.
     */
    private FrameProvider frameProvider;

    /**
     * The start position and tag of a Region Start whose matching Region End has not yet been
     * seen.
     */
    private static class HalfRegion {
        private int pos;
        private String tag;

        public HalfRegion(int pos, String tag) {
            this.pos = pos;
            this.tag = tag;
        }

        public int getPos() {
            return pos;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * One parsed boundary from the region file; the wildcard flag records that '*' was given and
     * is passed through to Region.
     */
    private static class RegionBoundary {
        private int pos;
        private boolean isWildcard;

        public RegionBoundary(int pos, boolean isWildcard) {
            this.pos = pos;
            this.isWildcard = isWildcard;
        }

        public int getPos() {
            return pos;
        }

        public boolean getIsWildcard() {
            return isWildcard;
        }
    }

    public UserRegionsProvider(CaptureData captureData, Optional<UserProvidedPath> customRegions,
                               Optional<Double> minRegionLength) {
        super(captureData);
        this.customRegions = customRegions;
        this.minRegionLength = minRegionLength;
    }

    @Override
    public ProblemList initialise() {
        ProblemList problemList = new ProblemList();
        frameProvider = captureData.getFrameProvider();
        regions = new ArrayList<>();
        // With no frames, neither source is read, since frame and wildcard boundaries have nothing
        // to resolve against.
        if (frameProvider.getFrames().isEmpty()) {
            return problemList;
        }
        // Bookmark regions must be in the list before the file is read, because the file parser
        // rejects any name already present.
        regions.addAll(initialiseRegionsFromCapture(problemList));
        regions.addAll(initialiseRegionsFromArgs(regions, problemList));
        // Runs after both sources are merged, so it can remove regions from either one.
        minimumRegionLengthFilter(regions, problemList);
        if (regions.isEmpty()) {
            problemList.addWarning("User regions not provided.",
                "You can add this using annotation instrumentation in the application. Consult the user guide " +
                "for more information.");
        } else {
            Region.calculateStackLevels(regions);
        }
        return problemList;
    }

    private List<Region> initialiseRegionsFromCapture(ProblemList problemList) {
        Stream<Bookmark> regionBookmarks = captureData.getBookmarks("Region ");
        List<Region> captureRegions = new ArrayList<>();
        if (regionBookmarks != null) {
            List<HalfRegion> halfRegions = new ArrayList<>();
            // Each end closes the first open start with its tag, so bookmarks must be handled in
            // order.
            regionBookmarks.forEachOrdered(b -> processRegionBookmark(b, problemList, captureRegions, halfRegions));
            // Starts still open after the last bookmark are closed at the capture's bin count, so
            // they run to the end of the capture.
            halfRegions.forEach(r -> captureRegions.add(new Region(r.tag, r.pos, captureData.getBinCount())));
        }
        Application.LOG.info(() -> captureRegions.size() + " regions in capture.");
        return captureRegions;
    }

    /**
     * A title not starting with 'Region Start' is treated as an end, and the tag is the text after
     * 'Region Start ' or 'Region End '. Example: 'Region Start load' at 5_000_000 opens 'load' at
     * 5, and 'Region End load' at 9_000_000 then yields Region(load, 5, 9). A second start for an
     * open tag is warned about and dropped, keeping the first position; an end at its start's
     * position is warned about and discarded; an end with no open start gives a region from 0.
     */
    private static void processRegionBookmark(Bookmark b, ProblemList problemList, List<Region> captureRegions,
                                              List<HalfRegion> halfRegions) {
        String title = b.getTitle();
        Application.LOG.fine(() -> "Found " + title);
        boolean isStart = title.startsWith("Region Start");
        String tag = title.substring(isStart ? "Region Start ".length() : "Region End ".length());
        // Integer division truncates, so timestamps 5_000_000 to 5_999_999 all map to 5.
        int time = (int)(b.getTimestamp() / 1_000_000L);
        Optional<HalfRegion> half = halfRegions.stream().filter(r -> r.getTag().equals(tag)).findFirst();
        if (half.isPresent()) {
            // Relies on bookmarks arriving in non-decreasing timestamp order.
            assert(half.get().getPos() <= time);
            if (isStart) {
                problemList.
                    addWarning("Duplicate 'Region Start' annotations found for region '" + tag + "'",
                               "Second region start will be ignored");
            } else if (half.get().getPos() == time) {
                problemList.addWarning("Region '" + tag + "' is empty (length 0)",
                                       "It is being ignored");
                halfRegions.remove(half.get());
            } else {
                captureRegions.add(new Region(tag, half.get().getPos(), time));
                halfRegions.remove(half.get());
            }

        } else if (isStart) {
            halfRegions.add(new HalfRegion(time, tag));
        } else {
            captureRegions.add(new Region(tag, 0, time));
        }
    }

    /**
     * Each line is read as name,start,end. A line that fails validateBoundaries adds its warnings
     * and is skipped before the extra-field check. An empty line has no name token and so is
     * fatal, as is any IOException while reading.
     */
    private List<Region> initialiseRegionsFromArgs(List<Region> captureRegions, ProblemList problemList) {
        List<Region> argRegions = new ArrayList<>();
        if (customRegions.isPresent()) {
            UserProvidedPath filePath = customRegions.get();
            try (Scanner fileScanner = new Scanner(filePath.getAdjustedPath())) {
                while (fileScanner.hasNextLine()) {
                    String line = fileScanner.nextLine();
                    try (Scanner lineScanner = new Scanner(line)) {
                        lineScanner.useDelimiter(",");
                        // Only boundary fields have whitespace stripped; the name is used exactly
                        // as it appears before the first comma.
                        String name = getRegionNameAndCheckUnique(lineScanner, captureRegions, argRegions);
                        // A start of '*' resolves to the first frame's start and an end of '*' to
                        // the last frame's end.
                        RegionBoundary start = getRegionBoundary(lineScanner, frameProvider.getFirstFrame().getStart());
                        RegionBoundary end = getRegionBoundary(lineScanner, frameProvider.getLastFrame().getEnd());
                        ProblemList problems = validateBoundaries(start, end, name);
                        problemList.addAll(problems);
                        if (!problems.isEmpty()) {
                            continue;
                        }
                        // Example: with bin count 1000, an end of 1200 passes validation and is
                        // cut to 1000 here; the trimmed boundary is no longer marked as a
                        // wildcard.
                        if (end.getPos() > captureData.getBinCount()) {
                            problemList.addWarning(warningPrefix(name) + "end value exceeds capture length and " +
                                                   "so has been trimmed to the end of the capture.",
                                                   "Make sure to keep the end value within the capture.");
                            end = new RegionBoundary(captureData.getBinCount(), false);
                        }
                        // A fourth field aborts the whole run rather than skipping the line.
                        if (lineScanner.hasNext()) {
                            throw new FatalError("More than three values found on a single line in region file.");
                        }
                        argRegions.add(makeRegion(name, start, end));
                        Application.LOG.fine(() -> "Added custom region " + name);
                    }
                }
            } catch (IOException e) {
                throw new FatalError("Region file '" + filePath.getUserProvidedPath()
                                     + "' could not be read.");
            }
            Application.LOG.info(() -> argRegions.size() + " regions in region file.");
        }
        return argRegions;
    }

    private static Region makeRegion(String name, RegionBoundary start, RegionBoundary end) {
        return new Region(name, start.getPos(), end.getPos(), start.getIsWildcard(), end.getIsWildcard());
    }

    private static String warningPrefix(String name) {
        return "Region '" + name + "' ";
    }

    /**
     * Takes the first field as the name and aborts if it is missing or matches any bookmark region
     * or any earlier line of the file.
     */
    private static String getRegionNameAndCheckUnique(Scanner lineScanner, List<Region> captureRegions,
                                                      List<Region> argRegions) {
        if (lineScanner.hasNext()) {
            String name = lineScanner.next();
            for (Region region : captureRegions) {
                if (region.getName().equals(name)) {
                    throw new FatalError("Duplicate region name '" + name + "' found.");
                }
            }
            for (Region region : argRegions) {
                if (region.getName().equals(name)) {
                    throw new FatalError("Duplicate region name '" + name + "' found.");
                }
            }
            return name;
        } else {
            throw new FatalError(INVALID_FORMAT);
        }
    }

    /**
     * Example: a length of 1500 scales to 1.5 and is removed when the minimum is 2. Removing
     * through the iterator lets the list shrink during the loop without a
     * ConcurrentModificationException.
     */
    private void minimumRegionLengthFilter(List<Region> regions, ProblemList problemList) {
        if (minRegionLength.isPresent()) {
            double minLength = minRegionLength.get();
            Iterator<Region> iter = regions.iterator();
            while (iter.hasNext()) {
                Region region = iter.next();
                if ((region.getLength() * 1e-3) < minLength) {
                    problemList.addWarning(warningPrefix(region.getName()) + "length is under the minimum.");
                    iter.remove();
                }
            }
        }
    }

    /**
     * Whitespace is removed before parsing. Digits with a trailing 'f' name a frame ('12f'), '*'
     * yields wildcardValue, and plain digits are a position. A lone 'f', a non-numeric prefix such
     * as 'xf', or a missing field throws FatalError.
     */
    private RegionBoundary getRegionBoundary(Scanner lineScanner, int wildcardValue) {
        RegionBoundary bndry = null;
        if (lineScanner.hasNext()) {
            String str = lineScanner.next().replaceAll("\\s", "");
            if (str.length() > 1 && str.substring(str.length() - 1).equals("f")) {
                String frameStr = str.substring(0, str.length() - 1);
                if (canParseInt(frameStr)) {
                    bndry = makeBoundaryFromFrame(Integer.parseInt(frameStr));
                }
            } else if (str.equals("*")) {
                bndry = new RegionBoundary(wildcardValue, true);
            } else if (canParseInt(str)) {
                bndry = new RegionBoundary(Integer.parseInt(str), false);
            }
        }
        if (bndry == null) {
            throw new FatalError(INVALID_FORMAT);
        }
        return bndry;
    }

    /**
     * A frame maps to its start index, so both ends refer to frame starts: '0f,2f' covers frames 0
     * and 1. A negative frame becomes -1, rejected as negative; a frame at or past the count
     * becomes one past the bin count, rejected as a start or trimmed as an end.
     */
    private RegionBoundary makeBoundaryFromFrame(int frame) {
        RegionBoundary bndry;
        if (frame < 0) {
            bndry = new RegionBoundary(-1, false);
        } else if (frame < frameProvider.getNumFrames()) {
            bndry = new RegionBoundary(frameProvider.getStartIndex(frame), false);
        } else {
            bndry = new RegionBoundary(captureData.getBinCount() + 1, false);
        }
        return bndry;
    }

    /**
     * Checks run in a fixed order and at most one warning is produced; start -5 with end -9
     * reports only the negative values. An empty result accepts the line.
     */
    private ProblemList validateBoundaries(RegionBoundary regionStart, RegionBoundary regionEnd, String name) {
        ProblemList problemList = new ProblemList();
        int start = regionStart.getPos();
        int end = regionEnd.getPos();

        if (start < 0 || end < 0) {
            problemList.addWarning(warningPrefix(name) + "not used because start/end contain negative values.",
                                   "Make sure the start and end values are not negative.");
        } else if (start > end) {
            problemList.addWarning(warningPrefix(name) + "not used as start value is larger than end value.",
                                   "Make sure the start value is less than the end value.");
        } else if (start > captureData.getBinCount()) {
            problemList.addWarning(warningPrefix(name) + "not used as start value exceeds capture length.",
                                   "Make sure the start value is within the capture.");
        } else if (start == end) {
            problemList.addWarning(warningPrefix(name) + "not used as start value is equal to end value.",
                                   "Make sure the start value is less than the end value.");
        }
        return problemList;
    }

    /**
     * Accepts any sign Integer.parseInt does, such as '+7' or '-3'; negative values are then
     * rejected by validateBoundaries.
     */
    private static boolean canParseInt(String string) {
        try {
            Integer.parseInt(string);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    /**
     * Nothing to do; all regions are built in initialise.
     */
    @Override
    public void execute() {}

    /**
     * Get a region with a particular index.
     *
     * @param index Index of region.
     * @return A user defined region.
     */
    public Region getUserRegion(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return regions.get(index);
    }

    /**
     * Returns the internal list itself, so callers' changes affect this provider's regions.
     */
    public List<Region> getUserRegions() {
        return regions;
    }
}
