/*
 * Shows one source file in a scrolling canvas with a counter column, an inline-marker column, line
 * numbers and colourised text, all driven by the column and image selection that the owning code
 * tab passes in. Selection flows both ways. Instructions selected in the disassembly panel pick
 * the source file and lines to show. Lines selected here are mapped back to instruction indexes,
 * pushed to the disassembly panel, and reported to the owner as source line references. Loaded
 * files are cached by canonical path and reloaded when their modification time changes. When no
 * file can be shown, a message replaces the lines and the requested selection is kept until source
 * paths change, and a context menu ranks the functions on the selected lines by counter value and
 * lists related lines elsewhere.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.editortabs.code.CodeTabSelectionModel.ActiveImageProperties;
import com.belbelio.streamline.editortabs.code.CodeTabSelectionModel.ActiveSelection;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterDataSingleAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataAccessorBase;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataAccessorBase.PerSymbolAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataAccessorForColumn;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataProperties.PerSymbolProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations;
import com.belbelio.streamline.jni.apcdbgen.proto.ISourceLineReference;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SimpleSourceReference;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceLocation;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SymbolName;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.icounters.InstructionCounterCodeColumnsWithMetadata;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.ConsolidatedUIExec;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.IAutoScrollArea;
import com.belbelio.streamline.widget.IToolTipTracker;
import com.belbelio.streamline.widget.LineScrollCanvas;
import com.belbelio.streamline.widget.UpdatingToolTip;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuSelectionResolver;
import com.belbelio.streamline.widget.outline.PercentageCell;
import com.belbelio.streamline.widget.selection.IStdSelectionOwner;
import com.belbelio.streamline.widget.selection.StdSelection;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.LRUCache;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.io.FileUtils;
import com.belbelio.utils.text.BasicTextFilter;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The canvas is its own mouse, key, focus and tooltip handler and its own context-menu selection
 * resolver. Its Runnable side is queued by updateSizes through ConsolidatedUIExec so that sliders
 * and column widths are recomputed after metrics change.
 */
public class SourcePanel extends LineScrollCanvas
    implements IToolTipTracker, IStdSelectionOwner, FocusListener,
    KeyListener, IAutoScrollArea, MouseListener, MouseMoveListener, Runnable, IContextMenuSelectionResolver {
    /**
     * Pixel padding used inside and around columns. It also sets the drag threshold in mouseMove,
     * where a pointer that stays within MARGIN * 2 = 4 pixels of the press does not start a drag.
     */
    protected static final int MARGIN = 2;

    /**
     * Indexes into mColumnSizes, left to right. COL_TOTAL is the array length and not a drawable
     * column.
     */
    private static final int COL_COUNTER = 0;
    private static final int COL_INLINE = 1;
    private static final int COL_LINE = 2;
    private static final int COL_SOURCE = 3;
    private static final int COL_TOTAL = 4;
    /**
     * Pixels between adjacent columns; computeSize adds (COL_TOTAL - 1) * GAP = 15 of them to the
     * total width.
     */
    private static final int GAP = 5;

    /**
     * Extra height below the header text. Rows start at mHeaderLineHeight + HEADER_MARGIN, and
     * every hit test and page calculation subtracts the same amount.
     */
    private static final int HEADER_MARGIN = 4;
    /**
     * Geometry of the "more" badges drawn at the right edge when selected lines lie above or below
     * the visible rows.
     */
    private static final int MORE_H_MARGIN = 4;
    private static final int MORE_OFFSET = 4;
    private static final int MORE_V_MARGIN = 0;
    /**
     * Vertical spacing between the parts of the no-source message. drawMessage doubles it between
     * the message and a hint.
     */
    private static final int MSG_GAP = 10;
    /**
     * Tabs are expanded to stops of this width when a file is loaded, so the source column can be
     * sized by character count.
     */
    private static final int TAB_WIDTH = 4;

    @SuppressWarnings("null")
    private @Nullable InstructionCounterCodeColumnsWithMetadata activeColumnSelection;
    private @Nullable ActiveImageProperties activeImageProperties;

    /**
     * Holds up to 10 loaded files keyed by canonical path. An entry is reused only while the
     * file's modification time matches the time taken when it was loaded.
     */
    private final @NonNull LRUCache<@NonNull String, @NonNull SourceFileLineData> cachedSourceFileLineData = new LRUCache<>(
        10);

    /**
     * Context menu whose single contributor builds the Functions, Disassembly and Related lines
     * submenus from the selected lines.
     */
    private final @NonNull ContextMenu contextMenu;
    @SuppressWarnings("null")
    private @Nullable SourceFileLineData mActiveFileLineInfo;
    /**
     * Widest glyph of the source font. The source column is the longest line's character count
     * times this value, and it is the horizontal scroll increment.
     */
    private int mCharWidth;
    /**
     * Pixel width of each column, recomputed by computeSize and read while painting, drawing
     * dividers and hit testing tooltips.
     */
    private int[] mColumnSizes = new int[COL_TOTAL];
    /**
     * A selection state that could not be shown because its file was missing.
     * sourceFilePathChanged replays it, and it is cleared once any file is shown.
     */
    private @Nullable Pair<@NonNull InstructionCounterCodeColumnsWithMetadata, @NonNull ActiveImageProperties> mDeferredSelection;
    /**
     * True from a left-button press over the rows until mouse up; mouseMove only extends the
     * selection while it is set.
     */
    private boolean mDragSelectOK;
    /**
     * Background colour per 1-based line number, marking which function's lines each row belongs
     * to; filled by recomputeFunctionLineColourMap.
     */
    private TIntObjectHashMap<Color> mFunctionColorMap = new TIntObjectHashMap<>();
    /**
     * Read by getRecentFunctions, which returns its keys in the reverse of the cache's key order.
     */
    private final LRUCache<ReferencedSymbol, ReferencedSymbol> mFunctionLRUCache = new LRUCache<>(
        10);
    /**
     * Whether a file is loaded. When false, navigation keys go to the disassembly panel and mouse
     * selection of rows is off.
     */
    private boolean mHasSource;
    private int mHeaderLineHeight;
    /**
     * Press position and time, used by mouseMove to ignore small early movement so that a click
     * does not become a drag. A time of 0 means the threshold has already been passed.
     */
    private long mInitialMouseTime;
    private int mInitialMouseY;
    /**
     * Marker icons for rows with code inlined elsewhere, code inlined here, or both. Their heights
     * also feed the row height.
     */
    private Image mInlineImage_InlinedFrom;
    private Image mInlineImage_InlinedInto;
    private Image mInlineImage_InlinedBoth;
    /**
     * Set on mouse down only when the press lands on a clickable message link; mouseUp opens the
     * locate dialog only if both press and release hit the link.
     */
    private boolean mInMsgBounds;
    /**
     * True when the shown source file was modified after its image file. It drives the header
     * warning icon, the stale tooltip and the toolbar tracker.
     */
    private boolean mIsStale;
    private ToolbarSourceStaleItem mStaleTracker;
    /**
     * Symbol used to decide which function a selected line is attributed to. Without it, the
     * selection lists and the context menu stay empty.
     */
    private @Nullable ReferencedSymbol mLastSelectedFunction;

    private int mLineHeight;
    /**
     * Hit rectangles of the "more" badges in client coordinates. A width of 0 hides them, so
     * contains always fails.
     */
    private Rectangle mMoreDownArea = new Rectangle(0, 0, 0, 0);
    private Rectangle mMoreUpArea = new Rectangle(0, 0, 0, 0);
    /**
     * Records which region the press landed in, so that mouseUp acts on a badge only if the press
     * started on the same badge.
     */
    private MouseState mMouseHandlingState = MouseState.NORMAL;

    /**
     * A non-null value switches painting to message mode instead of lines. Only
     * CodeMessages.MISSING makes the message clickable.
     */
    private String mMsg;
    /**
     * Null while lines are drawn. In message mode it holds the link rectangle in client
     * coordinates, or an empty rectangle when there is no link. Mouse handlers branch on whether
     * it is null.
     */
    private Rectangle mMsgBounds;
    private String mMsgHint;

    /**
     * Whether the "source search active" note may appear under the message. It is set only for the
     * missing-file message.
     */
    private boolean mMsgShowSearchHint;
    private final @NonNull CodeTab mOwner;

    /**
     * Snapshot of the selection taken at the first drag move. Every later move rebuilds from it,
     * so dragging back shrinks the added range instead of keeping it.
     */
    private StdSelection mPreservedSelection;
    /**
     * Selection over zero-based line indexes. Its size is set to the line count whenever a file is
     * shown.
     */
    private StdSelection mSelection = new StdSelection(this);
    /**
     * Index returned by the last selectByMouse, applied as a single-line selection on mouse up; -1
     * means there is none pending.
     */
    private int mSelectOnMouseUp;
    /**
     * Header title naming the shown file.
     */
    private String mTitle = "";

    /**
     * Rows (zero-based) whose marker was drawn as inlined-from on the last paint. drawLines clears
     * and refills it, and the tooltip reads it.
     */
    private final @NonNull BitSet inlinedFromRows = new BitSet();

    /**
     * Rows (zero-based) whose marker was drawn as inlined-into on the last paint.
     */
    private final @NonNull BitSet inlinedIntoRows = new BitSet();

    /**
     * Rows (zero-based) whose marker showed both kinds of inlining on the last paint.
     */
    private final @NonNull BitSet inlinedBothRows = new BitSet();

    /**
     * Mirrors the analysis source path search state. Together with mMsgShowSearchHint it decides
     * whether drawMessage shows the search note.
     */
    private boolean sourcePathSearchActive = false;

    /**
     * Sets up images, metrics and listeners, subscribes to source path search changes, and
     * installs the context-menu contributor. The owner must already have its analysis.
     */
    public SourcePanel(Composite parent, @NonNull CodeTab owner) {
        super(parent);
        ControlHacks.setBackground(this, Colors.getWidgetBackground());

        mOwner = owner;

        // Images are loaded before updateSizes because the row height depends on their heights.
        mInlineImage_InlinedFrom = StreamlinePlugin.getImage("InlinedElsewhere.png");
        mInlineImage_InlinedInto = StreamlinePlugin.getImage("InlinedHere.png");
        mInlineImage_InlinedBoth = StreamlinePlugin.getImage("InlinedBoth.png");

        updateSizes();

        addMouseListener(this);
        addMouseMoveListener(this);
        addKeyListener(this);
        addFocusListener(this);
        UpdatingToolTip.create(this, this);

        Analysis analysis = owner.getAnalysis();
        // When the search state flips, the file is reloaded because a running search may have made
        // a missing path resolvable.
        analysis.addSourcePathSearchListener(active -> {
            sourcePathSearchActive = active;
            sourceFilePathChanged();
        });

        contextMenu = new ContextMenu(this, this);
        contextMenu.add(new AbstractCodeContextMenuContributor() {
            // Cascade menu identifiers shared by each submenu and its items.
            private static final String ID_DI = "code-view";
            private static final String ID_FN = "function-view";
            private static final String ID_RL = "related-lines";

            @Override
            public void handleCommand(ContextMenu cm, MenuItem menuItem, String menuID, String commandID) {
                if (menuItem.getData() instanceof ReferencedSymbol) {
                    owner.requireEditor().select(EditorTabID.FUNCTIONS,
                        new StructuredSelection(menuItem.getData()));
                } else if (menuItem.getData() instanceof PairOfImageFileAndInstructions(
                    InstructionCounterCodeColumnsWithMetadata currentColumnSelection,
                    ActiveImageProperties currentImageProperties, ActiveSelection selection,
                    TLongSet instructionIndexes, ContextMenuItemKey key)) {
                    // Instruction indexes arrive as longs; those outside 0..Integer.MAX_VALUE
                    // cannot go into a BitSet and are dropped.
                    BitSet bitSet = new BitSet();
                    instructionIndexes.forEach(i -> {
                        if (i >= 0 && i <= Integer.MAX_VALUE) {
                            bitSet.set((int) i);
                        }
                        return true;
                    });
                    // Only the instruction part changes; file, lines and symbol are kept from the
                    // selection captured when the menu was built, and then the disassembly panel
                    // redraws from it.
                    currentImageProperties.selection = new ActiveSelection(selection.imageFile(), bitSet,
                        selection.sourceFile(), selection.selectedLineNos(), selection.lastSelectedSymbol());

                    mOwner.getDisassemblyPanel().refreshSelection();
                } else if (menuItem.getData() instanceof SourceLocationItem(
                    InstructionCounterCodeColumnsWithMetadata currentColumnSelection,
                    ActiveImageProperties currentImageProperties, ActiveSelection selection,
                    ContextMenuItemKey key, SourceLocation location)) {
                    // The target becomes the only selected line. The symbol switches to the key's
                    // target symbol when the key has one, for example an inlined-from entry.
                    BitSet lineNos = new BitSet();
                    lineNos.set(location.lineNo);

                    Symbol targetSymbol = key.targetSymbol;
                    currentImageProperties.selection = new ActiveSelection(selection.imageFile(),
                        selection.selectedInstructions(), location.sourceFile, lineNos,
                        targetSymbol != null ? targetSymbol.referencedSymbol : selection.lastSelectedSymbol());
                    // Passing forceUpdate reloads and reselects even when the file is the one
                    // already shown, so the new line becomes selected and scrolled into view.
                    recomputeSelectedFileFromSelectionChange(
                        new Pair<>(currentColumnSelection, currentImageProperties), false, true);
                    redraw();
                }
            }

            @Override
            public void prepareMenu(ContextMenu cm) {
                SourceFileLineData sourceFileLineInfo = mActiveFileLineInfo;
                ReferencedSymbol lastfunction = mLastSelectedFunction;
                if (sourceFileLineInfo == null || lastfunction == null) {
                    return;
                }
                Pair<InstructionCounterCodeColumnsWithMetadata, ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
                if (currentSelectionState == null) {
                    return;
                }
                InstructionCounterCodeColumnsWithMetadata currentColumnSelection = currentSelectionState.first;
                ActiveImageProperties currentImageProperties = currentSelectionState.second;
                ISamplesReportDataForDisasmAndSourceAnnotations currentDataSet = currentImageProperties.activeDataSet;

                HashMap<@NonNull ContextMenuItemKey, @NonNull Double> functionToRank = new HashMap<>();
                HashMap<@NonNull ContextMenuItemKey, @NonNull TLongSet> functionToInstructionSet = new HashMap<>();
                HashMap<@NonNull ContextMenuItemKey, Set<@NonNull SourceLocation>> functionToSourceLines = new HashMap<>();
                HashSet<@NonNull SourceLocation> selectedSourceLocations = new HashSet<>();

                double sumOfRanks = 0.0;
                for (int i = mSelection.nextSelectedIndex(0); i >= 0; i = mSelection
                    .nextSelectedIndex(i + 1)) {
                    // Selected lines are stored 1-based, so they compare equal to SourceLocation
                    // line numbers and can be removed from the related-line lists later.
                    selectedSourceLocations.add(new SourceLocation(sourceFileLineInfo.sourceFile, i + 1));
                    // Asks for a single line (count 1), so at most one accessor is expected back.
                    ISampleSourceLineDataAccessorForColumn[] lineDatas = currentDataSet
                        .getSourceLocationDataAccessorFor(currentColumnSelection.column,
                            sourceFileLineInfo.sourceFile.uid, i + 1, 1);
                    if (lineDatas == null || lineDatas.length == 0) {
                        continue;
                    }
                    assert lineDatas.length == 1;

                    for (ISampleSourceLineDataAccessorForColumn lineData : lineDatas) {
                        if (lineData == null) {
                            continue;
                        }
                        ISampleSourceLineDataAccessorBase.PerSymbolAccessor<ISampleCounterDataSingleAccessor>[] functionCounters = lineData
                            .getPerSymbolDataAccessors();
                        if (functionCounters == null || functionCounters.length == 0) {
                            continue;
                        }

                        for (ISampleSourceLineDataAccessorBase.PerSymbolAccessor<ISampleCounterDataSingleAccessor> functionAccessor : functionCounters) {
                            ContextMenuItemKey key = new ContextMenuItemKey(functionAccessor.properties.type,
                                functionAccessor.properties.symbolName,
                                functionAccessor.properties.associatedSymbol);
                            SourceLocation location = functionAccessor.properties.associatedSourceLocation;
                            if (location != null) {
                                Set<SourceLocation> set = functionToSourceLines.computeIfAbsent(key,
                                    k -> new HashSet<>());
                                set.add(location);
                            }

                            // The total over all keys is kept so that each entry can be shown as a
                            // percentage of the selection.
                            double value = functionAccessor.accessor.getRankingValue();
                            sumOfRanks += value;
                            // The same key can appear on several selected lines; its ranks add up,
                            // for example 12.0 on one line and 8.0 on another give 20.0.
                            functionToRank.compute(key,
                                (final ContextMenuItemKey k, final Double v) -> {
                                    if (v == null) {
                                        return value;
                                    }
                                    return v + value;
                                });

                            TLongSet fnSet = functionToInstructionSet.get(key);
                            if (fnSet == null) {
                                fnSet = new TLongHashSet(10, 0.5f, 0);
                                functionToInstructionSet.put(key, fnSet);
                            }
                            fnSet.addAll(functionAccessor.properties.correspondingInstructionIndexes);
                        }
                    }
                }

                {
                    // Entries come from the contributor's sortByRank, with a filter that accepts
                    // every key and a comparator on symbol name.
                    Map.Entry<@NonNull ContextMenuItemKey, @NonNull Double>[] functionEntries = sortByRank(
                        functionToRank, f -> true, Comparator.comparing(k -> k.symbolName));
                    if (functionEntries.length > 0) {
                        MenuItem menuFn = cm.createCascadeMenu("Functions", ID_FN, true);
                        menuFn.setImage(StreamlinePlugin.getImage("Functions.png"));
                        MenuItem menuDi = cm.createCascadeMenu("Disassembly", ID_DI, true);
                        menuDi.setImage(StreamlinePlugin.getImage("CodeView.gif"));

                        final double total = sumOfRanks;
                        populateMenu(functionEntries, entry -> {
                            // The share of the total rank, for example 30 out of 120 gives 25%. It
                            // falls back to 0 when the total is zero, so there is no division by
                            // zero.
                            final double percent = total > 0 ? (entry.getValue() * 100.0) / total : 0.;
                            final String val = NumberUtils.formatPercentage(percent, false);
                            final String title1 = String.format("%s (%s)", fixAmp(makeTitle(entry.getKey())),
                                val);
                            final Image image;
                            // The icon matches the inlining kind. Original code gets no icon, and
                            // any other type fails fast.
                            switch (entry.getKey().type) {
                                case INLINED_FROM:
                                    image = mInlineImage_InlinedFrom;
                                    break;
                                case INLINED_INTO:
                                    image = mInlineImage_InlinedInto;
                                    break;
                                case ORIGINAL:
                                    image = null;
                                    break;
                                default:
                                    throw new AssertionError(entry.getKey().type);
                            }

                            // Each key gets a matching pair of items: one under Functions carrying
                            // the key, and one under Disassembly carrying the key's instruction
                            // set and the selection as it was when the menu opened.
                            MenuItem menuItemFn = cm.createCascadeMenuItem(this, ID_FN, title1, ID_FN, true);
                            menuItemFn.setData(entry.getKey());
                            menuItemFn.setImage(image);

                            // Every key that got a rank in the loop above also got an instruction
                            // set, so this lookup cannot miss.
                            TLongSet fnSet1 = NullChecking.neverNull(functionToInstructionSet
                                .get(entry.getKey()));

                            MenuItem menuItemDi = cm.createCascadeMenuItem(this, ID_DI, title1, ID_DI, true);
                            menuItemDi.setData(new PairOfImageFileAndInstructions(currentColumnSelection,
                                currentImageProperties, currentImageProperties.selection, fnSet1, entry.getKey()));
                            menuItemDi.setImage(image);

                            return true;
                        });
                    }

                }

                // Related lines drop locations that are already selected, discard keys with
                // nothing left, and order the rest by total rank, highest first (the comparison is
                // negated).
                List<Map.Entry<@NonNull ContextMenuItemKey, Set<@NonNull SourceLocation>>> functionToSourceLinesFiltered = functionToSourceLines
                    .entrySet().stream()
                    .map(e -> {
                        Set<SourceLocation> v = e.getValue();
                        // This edits the sets in functionToSourceLines in place, which is harmless
                        // because the map is discarded after the menu is built.
                        v.removeIf(selectedSourceLocations::contains);
                        return e;
                    })
                    .filter(e -> !e.getValue().isEmpty())
                    .sorted((left, right) -> {
                        ContextMenuItemKey keyA = left.getKey();
                        Double rankA = NullChecking.neverNull(functionToRank.get(keyA));
                        ContextMenuItemKey keyB = right.getKey();
                        Double rankB = NullChecking.neverNull(functionToRank.get(keyB));
                        return -rankA.compareTo(rankB);
                    })
                    .collect(Collectors.toList());
                if (!functionToSourceLinesFiltered.isEmpty()) {
                    MenuItem menuRL = cm.createCascadeMenu("Related lines", ID_RL, true);
                    menuRL.setImage(StreamlinePlugin.getImage("SourceFile.gif"));
                    // Caps the submenu near 20 entries. Each key may add max(20 - total, 5) lines,
                    // and the loop stops once the total passes 20. For example, a key with 18
                    // lines brings the total to 18, the next key may add up to 5 to reach 23, and
                    // then the loop stops.
                    final int MAX_ITEMS = 20;
                    int totalItems = 0;
                    for (Map.Entry<@NonNull ContextMenuItemKey, Set<@NonNull SourceLocation>> entry : functionToSourceLinesFiltered) {
                        ContextMenuItemKey key = entry.getKey();
                        List<@NonNull SourceLocation> locations = entry.getValue().stream().sorted()
                            .limit(Math.max(MAX_ITEMS - totalItems, 5))
                            .collect(Collectors.toList());
                        for (SourceLocation location : locations) {
                            String title = String.format("%s:%d (%s)",
                                location.sourceFile.getFileName(), location.lineNo, makeTitle(key));
                            MenuItem menuItemRL = cm.createCascadeMenuItem(this, ID_RL, title, ID_RL,
                                true);
                            menuItemRL.setData(new SourceLocationItem(currentColumnSelection,
                                currentImageProperties, currentImageProperties.selection, key, location));
                            totalItems += 1;
                        }
                        if (totalItems > MAX_ITEMS) {
                            break;
                        }
                    }
                }
            }

            // Builds the menu label from the key, passing 100 as the limit to truncateSymbol. For
            // inlined-from entries the target symbol's name is appended, and that target must be
            // present for such keys.
            private static @NonNull String makeTitle(@NonNull ContextMenuItemKey key) {
                switch (key.type) {
                    case INLINED_FROM:
                        return String.format("%s (inlined into %s)", truncateSymbol(key.symbolName, 100),
                            truncateSymbol(NullChecking.neverNull(key.targetSymbol).name, 100));
                    case INLINED_INTO:
                    case ORIGINAL:
                        return truncateSymbol(key.symbolName, 100);
                }
                throw new AssertionError(key.type);
            }
        });
    }

    /**
     * Updates the active state
     *
     * @param newColumn          the new column
     * @param newImageProperties the new image properties
     */
    public void activeStateChanged(@Nullable InstructionCounterCodeColumnsWithMetadata newColumn,
        @Nullable ActiveImageProperties newImageProperties) {
        Pair<InstructionCounterCodeColumnsWithMetadata, ActiveImageProperties> beforeSelectionState = getCheckedActiveSelectionState();

        activeColumnSelection = newColumn;
        activeImageProperties = newImageProperties;

        Pair<InstructionCounterCodeColumnsWithMetadata, ActiveImageProperties> afterSelectionState = getCheckedActiveSelectionState();
        if (!NullChecking.equalsNullable(beforeSelectionState, afterSelectionState)) {
            recomputeSelectedFileFromSelectionChange(afterSelectionState, false, true);
            redraw();
        } else {
            updateSizes();
            redraw();
        }
    }

    /**
     * recomputes the data of the panel if the active source file has changed, sets the source file colour
     * map and title.
     *
     * @param selectedSourceFile the new source file
     * @param selectedSymbol     the currently selected function
     * @param forceUpdate        recompute even if the source file has not changed
     * @return returns true if the source file could be loaded and is shown
     */
    private boolean recomputeSourceFileViewContents(@Nullable SourceFile selectedSourceFile,
        @Nullable ReferencedSymbol selectedSymbol, boolean forceUpdate) {
        // The file comes through the cache, so an unchanged file on disk yields the same object.
        // The identity test below therefore means "same file, not modified".
        SourceFileLineData previousActiveFileLineInfo = mActiveFileLineInfo;
        SourceFileLineData fileLineInfo = selectedSourceFile != null
            ? getSourceFileLineData(selectedSourceFile)
            : null;
        Pair<InstructionCounterCodeColumnsWithMetadata, ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        ActiveImageProperties currentImageProperties = currentSelectionState != null
            ? currentSelectionState.second
            : null;

        // Without forceUpdate, an unchanged file skips all recomputation. The result still tells
        // the caller whether a file is on screen.
        if (!forceUpdate && previousActiveFileLineInfo == fileLineInfo) {
            // no change
            if (fileLineInfo != null) {
                return true;
            } else {
                return false;
            }
        }

        // When nothing loads, the panel switches to a message. If the image selection names a
        // source file, the file was not found, so a clickable MISSING message offers to locate it.
        // Otherwise a message says that no source is known.
        if (fileLineInfo == null) {
            // no source has been found
            mHasSource = false;

            mActiveFileLineInfo = null;
            mLastSelectedFunction = null;
            mFunctionColorMap.clear();

            if (currentImageProperties != null) {
                if (currentImageProperties.selection.sourceFile() != null) {
                    mMsg = CodeMessages.MISSING;
                    mMsgHint = CodeMessages.BAD_SUBSTITION_MESSAGE;
                    mMsgShowSearchHint = true;
                } else {
                    mMsg = CodeMessages.NO_SOURCE_AVAILABLE;
                    mMsgHint = CodeMessages.NO_SYMBOLS_HINT + "\n\n" + CodeMessages.NO_SOURCE_HINT;
                    mMsgShowSearchHint = false;
                }
            } else {
                mMsg = CodeMessages.NO_SOURCE_AVAILABLE;
                mMsgHint = CodeMessages.NO_SOURCE_HINT;
                mMsgShowSearchHint = false;
            }
            return false;
        }

        mHasSource = true;
        mActiveFileLineInfo = fileLineInfo;
        mLastSelectedFunction = selectedSymbol;
        // The selection is resized to the new line count. Callers re-apply selected lines
        // afterwards.
        mSelection.setSize(fileLineInfo.mLines.size());
        // A pending selection is dropped because a file is now visible.
        mDeferredSelection = null;

        recomputeFunctionLineColourMap(fileLineInfo);

        mTitle = MessageFormat.format(CodeMessages.SOURCE_FILE, fileLineInfo.filePath);

        // Clearing the message switches paintCanvas back to drawing lines.
        mMsg = null;
        mMsgHint = null;

        if (currentImageProperties != null) {
            Analysis analysis = getAnalysis();
            ImageFile imageFile = currentImageProperties.selection.imageFile();
            File imageFilePath = analysis.toImageFilePath(imageFile);
            // Stale means the source file was modified after the selected image file. With no
            // image path on disk the file is never marked stale.
            mIsStale = imageFilePath != null && CommonFileUtils.getModifiedTime(fileLineInfo.filePath) > CommonFileUtils
                .getModifiedTime(imageFilePath);
        } else {
            mIsStale = false;
        }
        if (mStaleTracker != null) {
            mStaleTracker.setStale(mIsStale);
        }

        // Metrics are refreshed and a refocus is queued, so column widths and sliders follow the
        // new line count and longest line.
        updateSizes();
        return true;
    }

    /**
     * Shows the file named by the image selection and selects its lines. It returns false and
     * keeps the state as mDeferredSelection when the file cannot be shown. notifyDisasm controls
     * whether the new selection is pushed back to the disassembly panel.
     */
    private boolean recomputeSelectedFileFromSelectionChange(
        @Nullable Pair<@NonNull InstructionCounterCodeColumnsWithMetadata, @NonNull ActiveImageProperties> currentSelectionState,
        boolean notifyDisasm, boolean forceUpdate) {
        if (!recomputeSourceFileViewContents(
            currentSelectionState != null ? currentSelectionState.second.selection.sourceFile() : null,
            currentSelectionState != null ? currentSelectionState.second.selection.lastSelectedSymbol() : null,
            forceUpdate)) {
            // no source can be shown, keep the selection state for a later retry
            mDeferredSelection = currentSelectionState;
            // Notification is switched off while deselecting so that selectionDidChange does not
            // fire and push an empty selection to the disassembly panel. The single
            // notifyOfSelectionChange call below reports the final state.
            boolean saved = mSelection.canNotify();
            mSelection.setNotify(false);
            mSelection.deselect();// the previous selection is no longer valid
            mSelection.setNotify(saved);
            notifyOfSelectionChange(notifyDisasm);
            return false;
        }

        // set the active selection
        assert currentSelectionState != null;
        // The same suppression applies while the new lines are selected one by one, so observers
        // see one change instead of one per line.
        boolean saved = mSelection.canNotify();
        mSelection.setNotify(false);
        if (currentSelectionState.second.selection.selectedLineNos().isEmpty()) {
            mSelection.deselect();
        } else {
            BitSet selectedLineNos = currentSelectionState.second.selection.selectedLineNos();
            int[] low_high = new int[] { -1, -1 };
            mSelection.deselect(); // the previous selection will not be valid
            // select the lines only if you can
            selectedLineNos.stream().forEach(lineNo -> {
                int index = lineNo - 1;
                mSelection.select(index, true);

                if (low_high[0] < 0 || (index >= 0 && index < low_high[0])) {
                    low_high[0] = index;
                }
                if (low_high[1] < 0 || (index >= 0 && index > low_high[1])) {
                    low_high[1] = index;
                }
            });
            // align with the first or the last index
            showLine(low_high[1]);
            showLine(low_high[0]);
        }
        mSelection.setNotify(saved);
        notifyOfSelectionChange(notifyDisasm);

        return true;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        InstructionCounterCodeColumnsWithMetadata currentColumnSelection = activeColumnSelection;
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;

        int lineCount = currentFileLineInfo != null ? currentFileLineInfo.mLines.size() : 0;
        int lineCharCount = currentFileLineInfo != null ? currentFileLineInfo.mLineCharCount : 0;
        @NonNull
        final String counterTitle = currentColumnSelection != null ? currentColumnSelection.getTitle() : "";
        mColumnSizes[COL_COUNTER] = getBestSize(counterTitle,
            PercentageCell.getMinimumContentWidth(Fonts.getSource(), false) + 50);
        mColumnSizes[COL_INLINE] = Math.max(
            Math.max(mInlineImage_InlinedFrom.getBounds().width, mInlineImage_InlinedInto.getBounds().width),
            mInlineImage_InlinedBoth.getBounds().width);
        mColumnSizes[COL_LINE] = getBestSize(CodeMessages.LINE, NumberUtils.format(lineCount));
        mColumnSizes[COL_SOURCE] = getBestSize(mTitle, lineCharCount * mCharWidth);
        int width = MARGIN + ((mColumnSizes.length - 1) * GAP);
        for (int columnSize : mColumnSizes) {
            width += columnSize;
        }
        Point scrollbarSize = getSliderSize();
        return new Point(width + scrollbarSize.x, lineCount
            + (scrollbarSize.y + mLineHeight - 1) / mLineHeight);
    }

    /**
     * Clears the selection with notification on, so selectionDidChange runs and the disassembly
     * panel follows.
     */
    public void deselect() {
        mSelection.deselect();
    }

    /** @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt .events.FocusEvent) */
    public void focusGained(FocusEvent event) {
        // The selection colours depend on focus, so the rows are repainted.
        redraw();
    }

    /** @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events .FocusEvent) */
    public void focusLost(FocusEvent event) {
        redraw();
    }

    /**
     * The toolbar item that shows whether the source file is newer than its image.
     */
    public void setStaleTracker(ToolbarSourceStaleItem staleTracker) {
        mStaleTracker = staleTracker;
    }

    /**
     * The file being shown, or null in message mode; this is not necessarily the file named by the
     * image selection.
     */
    public @Nullable SourceFile getActiveSourceFile() {
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        return currentFileLineInfo != null ? currentFileLineInfo.sourceFile : null;
    }

    @Override
    public Rectangle getAutoScrollArea() {
        Rectangle bounds = getClientArea();
        bounds.y += mHeaderLineHeight + HEADER_MARGIN;
        bounds.height -= mHeaderLineHeight + HEADER_MARGIN;
        return bounds;
    }

    /**
     * The vertical slider counts rows, so its selection is the index of the top row.
     */
    public int getFirstVisibleLine() {
        return getVerticalSlider().getSelection();
    }

    /**
     * Counts the rows that fit below the header, subtracts one, and offsets by the top row,
     * clamped to the last line. For example, a 420-pixel area with a 20-pixel header and 20-pixel
     * rows holds 20 rows, so the result is first + 19. It returns -1 when the count is negative or
     * no file is loaded.
     */
    public int getLastFullyVisibleLine() {
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        int lineCount = currentFileLineInfo != null ? currentFileLineInfo.mLines.size() : 0;

        Rectangle bounds = toVirtual(getClientArea());
        int line = (bounds.height - (mHeaderLineHeight + HEADER_MARGIN)) / mLineHeight;
        line -= 1;
        line += getFirstVisibleLine();
        if (line < 0) {
            return -1;
        }
        return Math.min(line, lineCount - 1);
    }

    /**
     * Uses the page size, so the result may include a partly visible row; drawLines paints up to
     * this index.
     */
    public int getLastVisibleLine() {
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        int lineCount = currentFileLineInfo != null ? currentFileLineInfo.mLines.size() : 0;

        return Math.min(getFirstVisibleLine() + getPageSize().y, lineCount - 1);
    }

    /**
     * The cached functions in the reverse of the cache's key order.
     */
    public ReferencedSymbol[] getRecentFunctions() {
        List<ReferencedSymbol> list = new ArrayList<>(mFunctionLRUCache.keySet());
        Collections.reverse(list);
        return list.toArray(new ReferencedSymbol[list.size()]);
    }

    @Override
    public @Nullable ISourceLineReference getSelectableObjectAtIndex(int index) {
        ISourceLineReference[] result = getSelectableObjectAtIndexes(index, 1);
        if (result == null || result.length == 0) {
            return null;
        }
        return result[0];
    }

    @Override
    public ISelection getSelection(Control control, Point where) {
        return null;
    }

    @Override
    public String getToolTipForLocation(Point location) {
        int x1 = 0;
        for (int i = 0; i < COL_INLINE; i++) {
            x1 += mColumnSizes[i] + GAP;
        }
        int x2 = x1 + mColumnSizes[COL_INLINE] + GAP;
        Point pt = toVirtual(new Point(location.x, location.y));
        if (pt.x >= x1 && pt.x <= x2) {
            if (location.y < mHeaderLineHeight + HEADER_MARGIN) {
                return CodeMessages.INFO_HEADER_TOOLTIP;
            }
            int line = getLineIndexAt(pt.y);
            if (line > -1) {
                if (inlinedFromRows.get(line)) {
                    return CodeMessages.INLINED_FROM_TOOLTIP;
                }
                if (inlinedIntoRows.get(line)) {
                    return CodeMessages.INLINED_INTO_TOOLTIP;
                }
                if (inlinedBothRows.get(line)) {
                    return CodeMessages.INLINED_BOTH_TOOLTIP;
                }
            }
        }

        if (location.y < mHeaderLineHeight + HEADER_MARGIN) {
            x1 = 0;
            for (int i = 0; i < COL_COUNTER; i++) {
                x1 += mColumnSizes[i] + GAP;
            }
            x2 = x1 + mColumnSizes[COL_COUNTER] + GAP;
            pt = toVirtual(new Point(location.x, location.y));
            if (pt.x >= x1 && pt.x <= x2) {
                InstructionCounterCodeColumnsWithMetadata currentColumnSelection = activeColumnSelection;
                if (currentColumnSelection == null) {
                    return null;
                }
                return currentColumnSelection.getTitle();
            }

            if (mIsStale) {
                // x1 still holds the counter column's start here, which is 0 because COL_COUNTER
                // is the first column. Adding the three earlier columns gives the source column's
                // left edge.
                for (int i = 0; i < COL_SOURCE; i++) {
                    x1 += mColumnSizes[i] + GAP;
                }
                x2 = x1 + mColumnSizes[COL_SOURCE] + GAP;
                pt = toVirtual(new Point(location.x, location.y));
                if (pt.x >= x1 && pt.x <= x2) {
                    return CodeMessages.STALE_TOOLTIP;
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean isAutoScrollMouseDown(int x, int y) {
        return getAutoScrollArea().contains(x, y);
    }

    /** @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt. events.KeyEvent) */
    @Override
    public void keyPressed(KeyEvent event) {
        if (mHasSource) {
            if (event.doit) {
                event.doit = false;

                boolean shiftDown = (event.stateMask & SWT.SHIFT) != 0;

                switch (event.keyCode) {
                    case SWT.ARROW_UP:
                        showLine(mSelection.selectUp(shiftDown, false));
                        break;

                    case SWT.ARROW_DOWN:
                        showLine(mSelection.selectDown(shiftDown, false));
                        break;

                    case SWT.PAGE_UP:
                        // Page size is at least 1, so paging always moves even when no full row
                        // fits.
                        showLine(mSelection.selectToPageUp(Math.max(1, getPageSize().y), shiftDown));
                        break;

                    case SWT.PAGE_DOWN:
                        showLine(mSelection.selectToPageDown(Math.max(1, getPageSize().y), shiftDown));
                        break;

                    case SWT.HOME:
                        showLine(mSelection.selectToHome(shiftDown));
                        break;

                    case SWT.END:
                        showLine(mSelection.selectToEnd(shiftDown));
                        break;

                    default:
                        event.doit = true;
                        break;
                }
            }
        } else {
            mOwner.getDisassemblyPanel().keyPressed(event);
        }
    }

    /** @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt. events.KeyEvent) */
    @Override
    public void keyReleased(KeyEvent event) {
    }

    /** @see org.eclipse.swt.events.MouseListener#mouseDoubleClick (org.eclipse.swt.events.MouseEvent) */
    public void mouseDoubleClick(MouseEvent event) {
        // do nothing
    }

    /**
     * mouseDown
     *
     * @param event MouseEvent
     */
    public void mouseDown(MouseEvent event) {
        setFocus();

        if (mMsgBounds != null) {
            mInMsgBounds = mMsgBounds.contains(event.x, event.y)
                && isMsgClickable();
        } else if (mMoreUpArea.contains(event.x, event.y)) {
            mMouseHandlingState = MouseState.MORE_UP;
        } else if (mMoreDownArea.contains(event.x, event.y)) {
            mMouseHandlingState = MouseState.MORE_DOWN;
        } else {
            mMouseHandlingState = MouseState.NORMAL;

            if (mHasSource) {
                mSelectOnMouseUp = -1;
                int method = 0;

                int y = toVirtual(new Point(0, event.y)).y;
                int line = getLineIndexAt(y);

                // perform actions
                if ((event.stateMask & SWT.SHIFT) != 0) {
                    method |= 1; // extend the selection to the line
                }
                if (event.button == 1
                    && (event.stateMask & WorkspaceUtils.getCommandKey()) != 0) {
                    method |= 2; // add or remove the line
                }

                mSelectOnMouseUp = mSelection.selectByMouse(line, method);
                if (event.button != 1) {
                    mSelectOnMouseUp = -1;
                }

                mDragSelectOK = event.button == 1;

                if (mDragSelectOK) {
                    mInitialMouseY = event.y;
                    mInitialMouseTime = System.currentTimeMillis();
                }
            }
        }
    }

    /** @see org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse. swt.events.MouseEvent) */
    public void mouseMove(MouseEvent event) {
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        int lineCount = currentFileLineInfo != null ? currentFileLineInfo.mLines.size() : 0;

        if (mMsgBounds == null && mHasSource && mDragSelectOK
            && (event.stateMask & WorkspaceUtils.getCommandKey()) == 0) {
            if (mInitialMouseTime != 0) {
                if (Math.abs(mInitialMouseY - event.y) < MARGIN * 2
                    && System.currentTimeMillis() - mInitialMouseTime < 250) {
                    return;
                }
                mInitialMouseTime = 0;
            }

            if (mPreservedSelection == null) {
                mPreservedSelection = new StdSelection(mSelection);
                mPreservedSelection.setNotify(false);
            }

            StdSelection newSel = new StdSelection(mPreservedSelection);
            int y = toVirtual(new Point(0, event.y)).y;
            int line = getLineIndexAt(y);
            if (line < 0) {
                line = event.y < 0 ? 0 : lineCount - 1;
            }
            // extend the selection to the line
            mSelectOnMouseUp = newSel.selectByMouse(line, 1);
            mSelection.select(newSel);
        }
    }

    /** @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt. events.MouseEvent) */
    public void mouseUp(MouseEvent event) {
        if (mMsgBounds != null) {
            if (mInMsgBounds && mMsgBounds.contains(event.x, event.y)) {
                locateSourceFile();
            }
        } else if (mMoreUpArea.contains(event.x, event.y)) {
            if (mMouseHandlingState == MouseState.MORE_UP) {
                scrollMoreUp();
            }
        } else if (mMoreDownArea.contains(event.x, event.y)) {
            if (mMouseHandlingState == MouseState.MORE_DOWN) {
                scrollMoreDown();
            }
        } else if (mHasSource) {
            mDragSelectOK = false;
            mPreservedSelection = null;

            if (mSelectOnMouseUp != -1) {
                mSelection.select(mSelectOnMouseUp, false);
                mSelectOnMouseUp = -1;
            }
        }

        mMouseHandlingState = MouseState.NORMAL;
    }

    /**
     * updates the source selection from the currently selected instructions
     */
    public void refreshInstructionSelection() {
        Pair<InstructionCounterCodeColumnsWithMetadata, ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        recomputeSelectedFileFromSelectedInstructions(currentSelectionState, false);
        redraw();
    }

    /**
     * sets the active source file based on the set of currently selected instruction rows
     *
     * @param currentSelectionState the current column and image selection
     * @param forceUpdate           recompute even if the source file has not changed
     */
    private void recomputeSelectedFileFromSelectedInstructions(
        @Nullable Pair<@NonNull InstructionCounterCodeColumnsWithMetadata, @NonNull ActiveImageProperties> currentSelectionState,
        boolean forceUpdate) {

        if (currentSelectionState != null) {
            // A one-element array lets the lambda record the first file found, because locals
            // captured by lambdas must be effectively final.
            SourceFile[] selectedSourceFile = new SourceFile[1];
            BitSet selectedLineNos = new BitSet();

            BitSet selectedInstructions = currentSelectionState.second.selection.selectedInstructions();
            ISamplesReportDataForDisasmAndSourceAnnotations dataSet = currentSelectionState.second.activeDataSet;
            selectedInstructions.stream().forEach(index -> {
                ISampleInstructionRowDataProperties properties = dataSet
                    .getInstructionProperties(index);
                switch (properties.getRowType()) {
                    case ARM32:
                    case ARM64:
                    case SYMBOL_LABEL:
                    case THUMB:
                        SourceLocation sourceLocation = properties.getOriginalSourceLocation();
                        if (sourceLocation == null) {
                            break;
                        }

                        if (selectedSourceFile[0] == null) {
                            selectedSourceFile[0] = sourceLocation.sourceFile;
                        }
                        SourceFile sf = NullChecking.neverNull(selectedSourceFile[0]);

                        if (sf.equals(sourceLocation.sourceFile) && sourceLocation.lineNo > 0) {
                            selectedLineNos.set(sourceLocation.lineNo);
                        }
                        break;

                    case DATA:
                    case NONE:
                        break;
                    default:
                        throw new AssertionError(properties.getRowType());
                }
            });

            currentSelectionState.second.selection = new ActiveSelection(
                currentSelectionState.second.selection.imageFile(), selectedInstructions, selectedSourceFile[0],
                selectedLineNos, currentSelectionState.second.selection.lastSelectedSymbol());

        }

        if (!recomputeSelectedFileFromSelectionChange(currentSelectionState, false, forceUpdate)) {
            // could not change the selected source file
            // turn on the disassembly view
            if (mOwner.setShowDisassembly(true)) {
                mOwner.getDisassemblyPanel().refreshSelection();
            }
        }
    }

    @Override
    public void run() {
        if (!isDisposed()) {
            refocus();
        }
    }

    /**
     * Selects every line with notification on.
     */
    public void selectAll() {
        mSelection.select();
    }

    @Override
    public void selectionAboutToChange() {
        // do nothing
    }

    @Override
    public void selectionDidChange() {
        redraw();
        notifyOfSelectionChange(true);
    }

    /**
     * Show line
     *
     * @param lineIndex int
     */
    public void showLine(int lineIndex) {
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        int lineCount = currentFileLineInfo != null ? currentFileLineInfo.mLines.size() : 0;

        if (lineIndex >= 0 && lineIndex < lineCount) {
            int firstLine = getFirstVisibleLine();
            int lastLine = getLastFullyVisibleLine();
            int pageSize = lastLine - firstLine;
            if (lineIndex < firstLine) {
                getVerticalSlider().setSelection(lineIndex);
                wasScrolled();
                adjustSliders();
            } else if (lineIndex > lastLine) {
                getVerticalSlider().setSelection(Math.max(lineIndex - pageSize, 0));
                wasScrolled();
                adjustSliders();
            }

            redraw();
        }
    }

    /**
     * With a pending selection, that selection is replayed in full. Otherwise the shown file is
     * reloaded with a forced update and the last function. The selection survives only if the same
     * cached object comes back, meaning the same unmodified file; it is cleared without
     * notification when the file changed or nothing can be shown.
     */
    public void sourceFilePathChanged() {
        // the source file paths have changed, so the active source file must be reloaded
        if (mDeferredSelection != null) {
            // change was deferred
            recomputeSelectedFileFromSelectionChange(mDeferredSelection, false, true);
            redraw();
        } else {
            // change must be applied
            SourceFileLineData previousActiveFileLineInfo = mActiveFileLineInfo;

            boolean deselect;
            {
                // if the active source file has not changed then do not remove selection
                if (!recomputeSourceFileViewContents(
                    previousActiveFileLineInfo != null ? previousActiveFileLineInfo.sourceFile : null,
                    mLastSelectedFunction, true)) {
                    // there is no active source now
                    deselect = true;
                } else {
                    deselect = previousActiveFileLineInfo == null
                        || previousActiveFileLineInfo != mActiveFileLineInfo;
                }
            }
            if (deselect) {
                // clear the selection without notifying
                boolean saved = mSelection.canNotify();
                mSelection.setNotify(false);
                mSelection.deselect();// the previous selection is no longer valid
                mSelection.setNotify(saved);

                redraw();
            }
        }
    }

    /**
     * Always reports the selected lines to the owner as a structured selection. With notifyDisasm
     * and an active image, it also maps each line to its instruction indexes, builds a new image
     * selection from the lines, file and symbol, and refreshes the disassembly panel. Lines
     * without data still count as selected lines but add no instructions.
     */
    private void notifyOfSelectionChange(boolean notifyDisasm) {
        ActiveImageProperties currentImageProperties = activeImageProperties;
        List<ISourceLineReference> selection = getSelectedSourceLines();

        if (notifyDisasm && currentImageProperties != null) {
            ISamplesReportDataForDisasmAndSourceAnnotations dataSet = currentImageProperties.activeDataSet;
            BitSet selectedInstructions = new BitSet();
            BitSet selectedLineNos = new BitSet();
            SourceFile selectedSourceFile = null;
            ReferencedSymbol selectedSymbol = null;
            for (ISourceLineReference s : selection) {
                ReferencedSymbol sym = s.getAssociatedFunction();
                SourceFile src = s.getSourceFile();
                int lno = s.getStartLine();
                // These assertions hold because every reference comes from the shown file and is
                // attributed through the same last function.
                assert selectedSourceFile == null || src.equals(selectedSourceFile);
                assert selectedSymbol == null || sym.equals(selectedSymbol);
                assert lno > 0;
                if (selectedSourceFile == null) {
                    selectedSourceFile = src;
                }
                if (selectedSymbol == null) {
                    selectedSymbol = sym;
                }
                selectedLineNos.set(lno);
                ISampleSourceLineDataProperties properties = dataSet.getSourceLocationDataPropertiesFor(
                    src.uid,
                    lno);
                if (properties == null) {
                    continue;
                }
                for (long index : properties.getCorrespondingInstructionIndexes()) {
                    if (index >= 0 && index <= Integer.MAX_VALUE) {
                        selectedInstructions.set((int) index);
                    }
                }
            }

            currentImageProperties.selection = new ActiveSelection(currentImageProperties.selection.imageFile(),
                selectedInstructions, selectedSourceFile, selectedLineNos, selectedSymbol);
            mOwner.getDisassemblyPanel().refreshSelection();
        }

        final SelectionChangedEvent event = new SelectionChangedEvent(mOwner,
            new StructuredSelection(selection));
        mOwner.selectionChanged(event);
    }

    @Override
    protected Point getPageSize() {
        Rectangle bounds = getClientAreaExcludingSliders();
        return new Point(bounds.width, (bounds.height - HEADER_MARGIN - mHeaderLineHeight) / mLineHeight);
    }

    /**
     * Turns each selected index into a 1-based line lookup and then into references through
     * makeSelectionReferences. Lines without data or without a matching symbol are skipped. It is
     * empty when no file or last function is set.
     */
    protected @NonNull List<@NonNull ISourceLineReference> getSelectedSourceLines() {

        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        ReferencedSymbol lastfunction = mLastSelectedFunction;
        if (currentFileLineInfo == null || lastfunction == null) {
            return Collections.emptyList();
        }

        ArrayList<@NonNull ISourceLineReference> list = new ArrayList<>();

        ActiveImageProperties currentImageProperties = activeImageProperties;
        ISamplesReportDataForDisasmAndSourceAnnotations currentData = currentImageProperties != null
            ? currentImageProperties.activeDataSet
            : null;

        for (int i = mSelection.nextSelectedIndex(0); i >= 0; i = mSelection
            .nextSelectedIndex(i + 1)) {

            ISampleSourceLineDataProperties properties = currentData != null
                ? currentData.getSourceLocationDataPropertiesFor(currentFileLineInfo.sourceFile.uid, i + 1)
                : null;

            if (properties != null) {
                ISourceLineReference[] refs = makeSelectionReferences(lastfunction, List.of(properties));
                if (refs != null) {
                    for (ISourceLineReference ref : refs) {
                        if (ref != null) {
                            list.add(ref);
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected void paintCanvas(GC gc) {
        InstructionCounterCodeColumnsWithMetadata currentColumnSelection = activeColumnSelection;
        ActiveImageProperties currentImagePropertiesRaw = activeImageProperties;
        ActiveImageProperties currentImageProperties = currentColumnSelection != null
            && currentImagePropertiesRaw != null
            && currentColumnSelection.source == currentImagePropertiesRaw.source
                ? currentImagePropertiesRaw
                : null;

        gc.fillRectangle(gc.getClipping());

        if (mMsg != null) {
            drawMessage(gc);
        } else {
            mMsgBounds = null;
            drawLines(gc, currentColumnSelection, currentImageProperties);
        }

        drawHeader(gc, currentColumnSelection);
        drawDividers(gc);

        if (mMsg == null) {
            drawMore(gc);
        }
    }

    /**
     * Draws a vertical rule after each of the first three columns that has a width. The part in
     * the header uses the divider colour and the part below uses the outline colour. Zero-width
     * columns get no rule.
     */
    private void drawDividers(GC gc) {
        Rectangle bounds = toVirtual(getClientArea());
        int headerHeight = mHeaderLineHeight + HEADER_MARGIN;
        int x = MARGIN;

        for (int i = 0; i < COL_SOURCE; i++) {
            if (mColumnSizes[i] > 0) {
                x += mColumnSizes[i];
                gc.setForeground(Colors.getDivider());
                gc.drawLine(x + MARGIN, bounds.y, x + MARGIN, bounds.y + headerHeight);
                gc.setForeground(Colors.getOutlineDivider());
                gc.drawLine(x + MARGIN, bounds.y + headerHeight, x + MARGIN, bounds.y + bounds.height);
                x += GAP;
            }
        }
    }

    /**
     * Fills the header band, underlines it, and centres the counter, info and line headings over
     * their columns. A warning icon is added when the file is stale, and the file title is drawn
     * starting at the source column.
     */
    private void drawHeader(GC gc,
        @Nullable InstructionCounterCodeColumnsWithMetadata counterColumn) {
        @NonNull
        String title = counterColumn != null ? counterColumn.getTitle() : "";
        Rectangle bounds = toVirtual(getClientArea());
        int headerHeight = mHeaderLineHeight + HEADER_MARGIN;
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;

        gc.setBackground(Colors.getWidgetBackground());
        gc.fillRectangle(x, y, width, headerHeight);

        gc.setForeground(Colors.getDivider());
        y = bounds.y + headerHeight - 1;
        gc.drawLine(x, y, x + width, y);

        x = MARGIN;
        y = bounds.y + MARGIN;
        int col = 0;
        gc.setFont(Fonts.getNormal());
        gc.setForeground(Colors.getWidgetForeground());

        x = drawOneHeader(gc, title, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.INFO, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.LINE, x, y, col++);

        if (mIsStale) {
            Image image = StreamlinePlugin.getImage("Warning.png");
            gc.drawImage(image, x, y);
            x += image.getBounds().width + MARGIN;
        }

        TextDrawing.drawString(gc, mTitle, x, y, SWT.LEFT);
    }

    /**
     * drawLines
     *
     * @param gc GC
     */

    private void drawLines(GC gc,
        @Nullable InstructionCounterCodeColumnsWithMetadata counterColumn,
        @Nullable ActiveImageProperties imageProperties) {
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;

        boolean isFocus = isFocusControl();
        Rectangle bounds = toVirtual(getClientArea());
        int firstLine = getFirstVisibleLine();
        int lastLine = getLastVisibleLine();
        Font font = Fonts.getSource();
        assert font != null;
        FontInfo fi = FontInfo.get(font);

        gc.setFont(font);

        // Centres text in the row; for example, a 20-pixel row with a 15-pixel font gives an
        // offset of 2.
        int textYOffset = (mLineHeight - fi.getHeight()) / 2;

        ISampleSourceLineDataAccessorForColumn[] lineData = counterColumn != null && imageProperties != null
            && currentFileLineInfo != null
                ? imageProperties.activeDataSet.getSourceLocationDataAccessorFor(counterColumn.column,
                    currentFileLineInfo.sourceFile.uid, firstLine + 1,
                    lastLine + 1 - firstLine)
                : null;
        int y = toVirtual(new Point(0, mHeaderLineHeight + HEADER_MARGIN)).y;

        inlinedFromRows.clear();
        inlinedBothRows.clear();
        inlinedIntoRows.clear();

        if (currentFileLineInfo != null) {
            for (int index = firstLine; index <= lastLine; index++) {
                int x = MARGIN;
                int col = 0;
                Image inlineImage;
                // for each sub-section
                if (lineData != null && (index - firstLine) < lineData.length) {
                    ISampleSourceLineDataAccessorForColumn view = lineData[index - firstLine];
                    inlineImage = computeInlineImage(view, index, inlinedFromRows, inlinedIntoRows,
                        inlinedBothRows);

                    if (view != null) {
                        CodeTabInstructionCounterColumn.render(view, gc, font, MARGIN, x, y,
                            mColumnSizes[col], mLineHeight);
                    }
                } else {
                    inlineImage = null;
                }
                x += mColumnSizes[col++] + GAP;

                if (inlineImage != null) {
                    gc.drawImage(inlineImage, x, y);
                }

                x += mColumnSizes[col++] + GAP;
                gc.setForeground(Colors.getBlack());
                // Colours are keyed by 1-based line number while rows are indexed from 0.
                Color color = mFunctionColorMap.get(index + 1);
                if (color != null) {
                    gc.setBackground(color);
                    gc.fillRectangle(x - MARGIN, y, MARGIN + mColumnSizes[col] + MARGIN, mLineHeight);
                }
                String lineNum = NumberUtils.format(index + 1);
                TextDrawing.drawString(gc, lineNum, x + mColumnSizes[col], y + textYOffset, SWT.RIGHT);
                x += mColumnSizes[col++] + GAP;

                String text = currentFileLineInfo.mLines.get(index);
                if (!mSelection.isSelected(index)) {
                    int pos = 0;

                    // Each run ends at mUpTo. For example, runs ending at 3 and 6 on "int x;" draw
                    // "int" and then " x;", advancing x by each piece's width.
                    for (ColorRun colorRun : currentFileLineInfo.mColorRuns.get(index)) {
                        gc.setForeground(colorRun.mColor);
                        String piece = text.substring(pos, colorRun.mUpTo);
                        TextDrawing.drawString(gc, piece, x, y + textYOffset, SWT.LEFT);
                        pos = colorRun.mUpTo;
                        x += fi.getWidth(piece);
                    }
                } else {
                    gc.setBackground(Colors.getSelection(isFocus));
                    gc.fillRectangle(x - MARGIN, y,
                        bounds.x + bounds.width - (x - MARGIN), mLineHeight);
                    gc.setForeground(Colors.getText(isFocus));
                    TextDrawing.drawString(gc, text, x, y + textYOffset, SWT.LEFT);
                }

                y += mLineHeight;
            }
        }
    }

    /**
     * Centres a block vertically below the header. The block holds the message, a hint wrapped at
     * 50 columns (with a doubled gap before it), an optional search note and, for the missing-file
     * message, an underlined link. The link rectangle is converted back to client coordinates for
     * mouse hit tests. Without a link an empty rectangle is stored, so mMsgBounds is never null in
     * message mode.
     */
    private void drawMessage(GC gc) {
        Rectangle bounds = getClientArea();
        int header = mHeaderLineHeight + HEADER_MARGIN;
        bounds.y += header;
        bounds.height -= header;
        toVirtual(bounds);
        Font font = Fonts.getNormalStandout();
        gc.setFont(font);
        FontInfo fontInfo = FontInfo.get(font);
        Point sizeMsg = fontInfo.getExtent(mMsg);
        String hint = mMsgHint;
        int gap;
        Point hintSize;
        if (hint == null) {
            gap = MSG_GAP;
            hintSize = new Point(0, 0);
        } else {
            gap = MSG_GAP * 2; // the hint will make the gap larger than for the header / title
            hint = BasicTextFilter.wrap(hint, 50);
            hintSize = fontInfo.getExtent(hint);
        }

        boolean clickable = isMsgClickable();
        gc.setForeground(clickable ? Colors.getDarkRed() : Colors.getGray());

        int y = bounds.y + (bounds.height - (sizeMsg.y + gap + hintSize.y)) / 2;
        TextDrawing
            .drawText(gc, mMsg, bounds.x + (bounds.width - sizeMsg.x) / 2, y, SWT.LEFT);
        y += sizeMsg.y + gap;
        if (hint != null) {
            gc.setForeground(Colors.getGray());
            TextDrawing.drawText(gc, hint, bounds.x + (bounds.width - hintSize.x) / 2, y,
                SWT.LEFT);
            y += hintSize.y + MSG_GAP;
        }

        if (sourcePathSearchActive && mMsgShowSearchHint) {
            String text = BasicTextFilter.wrap(CodeMessages.SOURCE_SEARCH_ACTIVE, 50);
            Point sizeActive = fontInfo.getExtent(text);
            gc.setForeground(Colors.getDarkGray());
            TextDrawing.drawText(gc, text, bounds.x + (bounds.width - sizeActive.x) / 2, y,
                SWT.LEFT);
            y += sizeActive.y + MSG_GAP;
        }
        if (clickable) {
            Point clickSize = fontInfo.getExtent(CodeMessages.CLICK_HERE);
            gc.setForeground(Colors.getBlue());
            mMsgBounds = new Rectangle(bounds.x + (bounds.width - clickSize.x) / 2, y, clickSize.x,
                clickSize.y);
            TextDrawing.drawText(gc, CodeMessages.CLICK_HERE, mMsgBounds.x, mMsgBounds.y, SWT.LEFT);
            gc.drawLine(mMsgBounds.x, mMsgBounds.y + mMsgBounds.height, mMsgBounds.x
                + mMsgBounds.width, mMsgBounds.y + mMsgBounds.height);
            fromVirtual(mMsgBounds);
            y += clickSize.y + MSG_GAP;
        } else {
            mMsgBounds = new Rectangle(0, 0, 0, 0);
        }
    }

    /**
     * Counts selected lines above the top row and below the last fully visible row, and draws a
     * badge for each side that has any. A hidden side gets zero width so its hit area is dead.
     */
    private void drawMore(GC gc) {
        if (!mSelection.isEmpty()) {
            int remaining = mSelection.getCountOfSelectedIndexesBefore(getFirstVisibleLine());

            if (remaining > 0) {
                drawMore(gc, true, remaining);
            } else {
                mMoreUpArea.width = 0;
            }

            remaining = mSelection.getCountOfSelectedIndexesAfter(getLastFullyVisibleLine());

            if (remaining > 0) {
                drawMore(gc, false, remaining);
            } else {
                mMoreDownArea.width = 0;
            }
        } else {
            mMoreUpArea.width = 0;
            mMoreDownArea.width = 0;
        }
    }

    /**
     * Right-aligns a badge MORE_OFFSET from the edge, below the header for up and at the bottom
     * for down. Its width is the text and arrow icon with margins. The hit area is one pixel
     * larger than w and h because drawRectangle paints a border that extends one pixel past them.
     */
    private void drawMore(GC gc, boolean up, int amt) {
        Rectangle clientArea = toVirtual(getClientArea());
        Image img = StreamlinePlugin.getImage(up
            ? StreamlineImages.UP_ARROW
            : StreamlineImages.DOWN_ARROW);
        Rectangle imgBounds = img.getBounds();
        Font font = Fonts.getSmall();
        gc.setFont(font);
        String text = MessageFormat.format(CodeMessages.MORE,
            NumberUtils.format(amt));
        FontInfo fontInfo = FontInfo.get(font);
        int fontHeight = fontInfo.getHeight();
        int w = MORE_H_MARGIN
            + fontInfo.getWidth(text)
            + MORE_H_MARGIN
            + imgBounds.width + MORE_H_MARGIN;
        int x = clientArea.x + clientArea.width - (w + MORE_OFFSET);
        int h = Math.max(imgBounds.height, fontHeight) + MORE_V_MARGIN;
        int y = clientArea.y
            + (up
                ? mHeaderLineHeight + HEADER_MARGIN + MORE_OFFSET
                : clientArea.height - (h + MORE_OFFSET));

        if (up) {
            mMoreUpArea.x = x;
            mMoreUpArea.y = y;
            mMoreUpArea.width = w + 1;
            mMoreUpArea.height = h + 1;
        } else {
            mMoreDownArea.x = x;
            mMoreDownArea.y = y;
            mMoreDownArea.width = w + 1;
            mMoreDownArea.height = h + 1;
        }

        gc.setBackground(Colors.getInfoBackground());
        gc.fillRectangle(x, y, w, h);
        gc.setForeground(Colors.getBlack());
        gc.drawRectangle(x, y, w, h);
        gc.setForeground(Colors.getInfoForeground());
        TextDrawing.drawString(gc, text, x + MORE_H_MARGIN, y + 1
            + (h - fontHeight) / 2,
            SWT.LEFT);
        gc.drawImage(img, x + w - (imgBounds.width + MORE_H_MARGIN), y
            + (h - imgBounds.height) / 2);
    }

    /**
     * Centres a heading over its column and returns the x of the next column. Zero-width columns
     * are skipped without advancing.
     */
    private int drawOneHeader(GC gc, String title, int x, int y, int col) {
        if (mColumnSizes[col] > 0) {
            TextDrawing.drawString(gc, title, x + mColumnSizes[col] / 2, y, SWT.CENTER);
            x += mColumnSizes[col] + GAP;
        }
        return x;
    }

    /**
     * Classifies the line from its per-symbol entries: inlined-from, inlined-into or both. It
     * marks the row in the matching set and returns the icon. Lines with only original code, or no
     * data, get no icon.
     */
    private @Nullable Image computeInlineImage(@Nullable ISampleSourceLineDataAccessorForColumn view, int index,
        @NonNull BitSet inlinedFromRows,
        @NonNull BitSet inlinedIntoRows,
        @NonNull BitSet inlinedBothRows) {
        if (view == null) {
            return null;
        }
        PerSymbolAccessor[] perFunction = view.getPerSymbolDataAccessors();
        if (perFunction == null) {
            return null;
        }
        // work out whether the line has code inlined into it, is inlined elsewhere, or both
        boolean from = false, into = false;
        for (PerSymbolAccessor entry : perFunction) {
            switch (entry.properties.type) {
                case ORIGINAL:
                    break;
                case INLINED_FROM:
                    from = true;
                    break;
                case INLINED_INTO:
                    into = true;
                    break;
                default:
                    throw new AssertionError(entry.properties.type);
            }
        }
        if (from && into) {
            inlinedBothRows.set(index);
            return mInlineImage_InlinedBoth;
        }
        if (from) {
            inlinedFromRows.set(index);
            return mInlineImage_InlinedFrom;
        }
        if (into) {
            inlinedIntoRows.set(index);
            return mInlineImage_InlinedInto;
        }
        return null;
    }

    private @NonNull Analysis getAnalysis() {
        return mOwner.getAnalysis();
    }

    /**
     * Returns the column and image properties as a pair only when both are set and refer to the
     * same source object; otherwise it returns null. Most methods check the result before using
     * data.
     */
    @SuppressWarnings("null")
    private @Nullable Pair<@NonNull InstructionCounterCodeColumnsWithMetadata, @NonNull ActiveImageProperties> getCheckedActiveSelectionState() {
        InstructionCounterCodeColumnsWithMetadata currentColumnSelection = activeColumnSelection;
        ActiveImageProperties currentImageProperties = activeImageProperties;
        if (currentColumnSelection == null || currentImageProperties == null
            || currentColumnSelection.source != currentImageProperties.source) {
            return null;
        }
        return new Pair<>(currentColumnSelection,
            currentImageProperties);
    }

    /**
     * getLineIndexAt
     *
     * @param virtualY int
     * @return int
     */

    private int getLineIndexAt(int virtualY) {
        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        int lineCount = currentFileLineInfo != null ? currentFileLineInfo.mLines.size() : 0;
        int line;
        int top = toVirtual(new Point(0, mHeaderLineHeight + HEADER_MARGIN)).y;
        line = (virtualY - top) / mLineHeight;
        if (line < 0) {
            return -1;
        }
        line += getFirstVisibleLine();
        if (line >= lineCount) {
            return -1;
        }
        return line;
    }

    /**
     * @param index the index of the first selectable line
     * @param count the number of lines to check for
     * @return return the array of source line properties associated with the line - any of which may be null
     */
    private @Nullable ISourceLineReference @Nullable [] getSelectableObjectAtIndexes(int index, int count) {
        if (count < 1) {
            return null;
        }
        // the source file line is always activated by the line number
        int firstLineNo = index + 1;

        SourceFileLineData currentFileLineInfo = mActiveFileLineInfo;
        ReferencedSymbol lastFunction = mLastSelectedFunction;
        if (currentFileLineInfo == null || lastFunction == null) {
            return null;
        }
        Pair<InstructionCounterCodeColumnsWithMetadata, ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        if (currentSelectionState == null) {
            return null;
        }
        ActiveImageProperties currentImageProperties = currentSelectionState.second;
        ISamplesReportDataForDisasmAndSourceAnnotations currentDataSet = currentImageProperties.activeDataSet;

        // read the properties of all the requested lines
        ISampleSourceLineDataProperties[] properties = currentDataSet.getSourceLocationDataPropertiesFor(
            currentFileLineInfo.sourceFile.uid, firstLineNo, count);
        if (properties == null || properties.length == 0) {
            return null;
        }
        assert properties.length <= count;
        return makeSelectionReferences(lastFunction, List.of(properties));
    }

    /**
     * Loads and colourises the lines of the source file, cached by the canonical path of the file.
     *
     * @param sourceFile the source file to load
     * @return the loaded lines, or null if the file cannot be read
     */
    @SneakyThrows
    private @Nullable SourceFileLineData getSourceFileLineData(@NonNull SourceFile sourceFile) {
        Analysis analysis = getAnalysis();
        File fullPath = FileUtils
            .canonicalise(new File(analysis.computeFullPath(sourceFile)));
        String cacheKey = fullPath.getPath();
        if (!fullPath.isFile() || !fullPath.canRead()) {
            cachedSourceFileLineData.remove(cacheKey);
            return null;
        }
        SourceFileLineData cachedEntry = cachedSourceFileLineData.get(cacheKey);
        if (cachedEntry != null && cachedEntry.isValid(fullPath)) {
            return cachedEntry;
        }
        cachedSourceFileLineData.remove(cacheKey);
        final SourceFileLineData result = new SourceFileLineData(fullPath, sourceFile);
        try (BufferedReader in = new BufferedReader(new FileReader(fullPath))) {
            SourceColorizer colorizer = new SourceColorizer(Colors
                .getListForeground(), CFamilyKeywordColorData.DATA);
            for (String text = in.readLine(); text != null; text = in.readLine()) {
                text = TextDrawing.expandTabs(text, 0, TAB_WIDTH);
                result.mLines.add(text);
                result.mColorRuns.add(colorizer.colorize(text, sourceFile));
                int length = text.length();
                if (length > result.mLineCharCount) {
                    result.mLineCharCount = length;
                }
            }
            CommonFileUtils.ignoredClose(in);
        } catch (IOException ioe) {
            return null;
        }
        cachedSourceFileLineData.put(cacheKey, result);
        return result;
    }

    /**
     * Only the missing-file message offers a link.
     */
    private boolean isMsgClickable() {
        return CodeMessages.MISSING.equals(mMsg);
    }

    /**
     * Opens a file dialog that starts with the recorded name and parent directory. When a chosen
     * path changes the path substitutions, the analysis is told that source paths changed. An
     * error is shown if the substituted path still is not a file. The assertions reflect that the
     * link only appears when a source file is named.
     */
    private void locateSourceFile() {
        ActiveImageProperties currentImageProperties = activeImageProperties;
        if (currentImageProperties == null) {
            assert false;
            return;
        }
        SourceFile sourceFile = currentImageProperties.selection.sourceFile();
        if (sourceFile == null) {
            assert false;
            return;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window != null) {
            Shell shell = window.getShell();
            if (shell != null) {
                FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN);
                Analysis analysis = getAnalysis();
                String name = sourceFile.getFileName();
                dialog.setText(MessageFormat.format(CodeMessages.LOCATE_SOURCE_FILE_TITLE, name));
                dialog.setFileName(name);
                String oldPath = sourceFile.getParentPath();
                if (!oldPath.isEmpty()) {
                    dialog.setFilterPath(oldPath);
                }
                String newPath = dialog.open();
                if (newPath != null) {
                    PathSubstitutionsFile pathSubstitutionsFile = analysis.getPathSubstitutionsFile();
                    if (pathSubstitutionsFile.updateSubstitutionsBasedOnFile(sourceFile.filePath, newPath)) {
                        analysis.notifyOfSourceFilePathChange();
                        final String updatedPath = pathSubstitutionsFile.computeUpdatedPath(sourceFile);
                        if (!new File(updatedPath).isFile()) {
                            com.belbelio.streamline.widget.Error.show(CodeMessages.BAD_SUBSTITION_MESSAGE);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * sets up the color map for each function represented by the active source file shown
     */
    private void recomputeFunctionLineColourMap(@NonNull SourceFileLineData fileLineInfo) {
        Pair<InstructionCounterCodeColumnsWithMetadata, ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        ActiveImageProperties currentImageProperties = currentSelectionState != null
            ? currentSelectionState.second
            : null;
        mFunctionColorMap.clear();

        if (currentImageProperties == null || fileLineInfo.sourceFile.referencingImage != currentImageProperties.selection
            .imageFile()) {
            // the source file does not belong to the selected image
            return;
        }

        ISamplesReportDataForDisasmAndSourceAnnotations currentData = currentImageProperties.activeDataSet;

        List<ISamplesReportDataForDisasmAndSourceAnnotations.SymbolLineRange> symbols = currentData
            .getAllKnownSymbolsIn(fileLineInfo.sourceFile.uid);
        Collections.sort(symbols,
            new Comparator<ISamplesReportDataForDisasmAndSourceAnnotations.SymbolLineRange>() {
                @Override
                public int compare(final ISamplesReportDataForDisasmAndSourceAnnotations.SymbolLineRange f1,
                    final ISamplesReportDataForDisasmAndSourceAnnotations.SymbolLineRange f2) {
                    int l1 = f1.fromLine();
                    int l2 = f2.fromLine();
                    if (l1 < l2) {
                        return -1;
                    }
                    if (l1 > l2) {
                        return 1;
                    }
                    return f1.symbol().compareTo(f2.symbol());
                }
            });

        Color functionColor1 = Colors.create(0xE8, 0xFF, 0xE8);
        Color functionColor2 = Colors.create(0xE8, 0xE8, 0xFF);
        Color currentColor = functionColor1;

        for (ISamplesReportDataForDisasmAndSourceAnnotations.SymbolLineRange symbol : symbols) {
            for (int n = 0; n < symbol.lineCount(); n++) {
                mFunctionColorMap.put(symbol.fromLine() + n, currentColor);
            }

            if (currentColor == functionColor1) {
                currentColor = functionColor2;
            } else {
                currentColor = functionColor1;
            }
        }
    }

    /**
     * Recomputes column widths through computeSize, sets horizontal scrolling to one character,
     * and pulls the vertical position back to the slider maximum when the content shrank below it.
     */
    private void refocus() {
        computeSize(SWT.DEFAULT, SWT.DEFAULT);
        getHorizontalSlider().setIncrement(mCharWidth);
        adjustSliders();
        Slider slider = getVerticalSlider();
        int max = slider.getMaximum();
        int current = slider.getSelection();
        if (current > max) {
            slider.setSelection(max);
            wasScrolled();
            adjustSliders();
        }

        redraw();
    }

    private void scrollMoreDown() {
        int max = getPageSize().y;
        int first = mSelection.nextSelectedIndex(getLastFullyVisibleLine() + 1);
        int last = first;

        for (int index = first; (index = mSelection.nextSelectedIndex(index + 1)) != -1;) {
            if (index - first > max) {
                break;
            }

            last = index;
        }

        showLine(last);
        showLine(first);
    }

    private void scrollMoreUp() {
        int first = getFirstVisibleLine();
        int index = -1;
        TIntArrayList list = new TIntArrayList();

        while ((index = mSelection.nextSelectedIndex(index + 1)) != -1 && index < first) {
            list.add(index);
        }

        int max = getPageSize().y;
        int last = list.size() - 1;
        int rangeEnd = list.get(last--);
        int rangeStart = rangeEnd;
        first = rangeStart;

        while (last >= 0) {
            first = list.get(last--);
            if (rangeEnd - first > max) {
                break;
            }

            rangeStart = first;
        }

        showLine(rangeEnd);
        showLine(rangeStart);
    }

    /**
     * Refreshes font and icon metrics immediately and queues a refocus, which recomputes widths
     * and sliders later on the UI thread.
     */
    private void updateSizes() {
        updateSizesNoRefocus();
        ConsolidatedUIExec.exec(this, null, this, false);
    }

    // needed when refocus occurs already and recomputing the line height is needed due to different inline icon
    // sets
    private void updateSizesNoRefocus() {
        Font font = Fonts.getSource();
        FontInfo fontInfo = FontInfo.get(font);

        mCharWidth = fontInfo.getMaxWidth();
        mLineHeight = Math.max(
            fontInfo.getHeight(),
            Math.max(
                Math.max(mInlineImage_InlinedBoth.getBounds().height, mInlineImage_InlinedFrom.getBounds().height),
                mInlineImage_InlinedInto.getBounds().height));
        mHeaderLineHeight = FontInfo.get(Fonts.getNormal()).getHeight();
    }

    /**
     * A column is as wide as its heading in the normal font or its content, whichever is wider.
     */
    private static int getBestSize(String header, int contentWidth) {
        return Math.max(FontInfo.get(Fonts.getNormal()).getWidth(header), contentWidth);
    }

    /**
     * Measures the content string in the source font.
     */
    private static int getBestSize(String header, String content) {
        return getBestSize(header, FontInfo.get(Fonts.getSource()).getWidth(content));
    }

    /**
     * Returns one entry per input line, null where there is no data. A line is attributed to the
     * last selected function when one of its symbols is that function. Otherwise it goes to the
     * symbol whose instruction range starts nearest to that function's start; for example, starts
     * of 900 and 1050 against 1000 pick 1050. On a tie the earlier symbol is kept.
     */
    private static @Nullable ISourceLineReference @Nullable [] makeSelectionReferences(
        @NonNull ReferencedSymbol lastFunction,
        @NonNull List<@Nullable ISampleSourceLineDataProperties> properties) {

        ISourceLineReference[] result = new ISourceLineReference[properties.size()];
        ISamplesReportDataForDisasmAndSourceAnnotations.InstructionRange lastFunctionInstructionProperties = NullChecking
            .neverNull(lastFunction.symbol.instructionRange);
        for (int lineIndex = 0; lineIndex < properties.size(); lineIndex++) {
            ISampleSourceLineDataProperties lineData = properties.get(lineIndex);
            if (lineData == null) {
                continue;
            }
            PerSymbolProperties[] functions = lineData.getPerSymbolProperties();
            if (functions == null || functions.length == 0) {
                continue;
            }
            // find the associated function that is closest
            ReferencedSymbol closestedByIndex = null;

            for (PerSymbolProperties entry : functions) {
                Symbol entrySymbol = entry.associatedSymbol;
                ReferencedSymbol referencedSymbol = entrySymbol != null ? entrySymbol.referencedSymbol : null;
                if (referencedSymbol == null) {
                    continue;
                }
                if (referencedSymbol == lastFunction) {
                    // this matches
                    result[lineIndex] = new SimpleSourceReference(referencedSymbol,
                        lineData.getSourceFile(), lineData.getLineNo());
                    // Clearing the fallback stops the exact match from being overwritten after the
                    // loop.
                    closestedByIndex = null;
                    break;
                }

                ISamplesReportDataForDisasmAndSourceAnnotations.InstructionRange instructionProperties = NullChecking
                    .neverNull(referencedSymbol.symbol.instructionRange);
                if (closestedByIndex == null
                    || Math.abs(NullChecking.neverNull(closestedByIndex.symbol.instructionRange).fromIndex()
                        - lastFunctionInstructionProperties.fromIndex()) > Math
                            .abs(instructionProperties.fromIndex() - lastFunctionInstructionProperties.fromIndex())) {
                    closestedByIndex = referencedSymbol;
                }
            }

            if (closestedByIndex != null) {
                result[lineIndex] = new SimpleSourceReference(closestedByIndex,
                    lineData.getSourceFile(), lineData.getLineNo());
            }
        }
        return result;
    }

    /**
     * Holds a loaded file. The lines and their colour runs are parallel lists indexed by
     * zero-based line, and mLineCharCount is the longest line after tab expansion. The timestamp
     * is taken before reading and is what the cache checks against.
     */
    private static final class SourceFileLineData {
        public final @NonNull File filePath;
        public final @NonNull List<@NonNull ColorRun @NonNull []> mColorRuns = new ArrayList<>();
        public int mLineCharCount = 0;
        public final @NonNull List<@NonNull String> mLines = new ArrayList<>();
        public final long modificationTimestamp;
        public final @NonNull SourceFile sourceFile;

        public SourceFileLineData(@NonNull File filePath, @NonNull SourceFile sourceFile) {
            this.sourceFile = sourceFile;
            this.filePath = filePath;
            modificationTimestamp = filePath.lastModified();
        }

        /**
         * Valid only while the file's modification time equals the one recorded at load.
         */
        public boolean isValid(@NonNull File updatedFilePath) {
            if (updatedFilePath.lastModified() == modificationTimestamp) {
                return true;
            }
            return false;
        }

    }

    /**
     * Menu data for a related line: the column and image state and the selection at menu time, the
     * key it came from, and the target location.
     */
    private record SourceLocationItem(@NonNull InstructionCounterCodeColumnsWithMetadata currentColumnSelection,
        @NonNull ActiveImageProperties currentImageProperties,
        @NonNull ActiveSelection selection,
        @NonNull ContextMenuItemKey key,
        @NonNull SourceLocation location) {
    }

    /**
     * Which region a press landed in; mouseUp resets it to NORMAL.
     */
    private enum MouseState {
        MORE_DOWN,
        MORE_UP,
        NORMAL
    }

    /**
     * Menu data for a Disassembly item: the state at menu time plus the instruction indexes to
     * select for the key.
     */
    private record PairOfImageFileAndInstructions(@NonNull InstructionCounterCodeColumnsWithMetadata currentColumnSelection,
        @NonNull ActiveImageProperties currentImageProperties,
        @NonNull ActiveSelection selection,
        @NonNull TLongSet instructionIndexes,
        @NonNull ContextMenuItemKey key) {
    }

    /**
     * Groups per-symbol entries across lines. As a record it compares by type, name and target, so
     * the same function found on several lines is merged into one menu entry.
     */
    private record ContextMenuItemKey(PerSymbolProperties.@NonNull Type type,
        @NonNull SymbolName symbolName,
        @Nullable Symbol targetSymbol) {
    }
}
