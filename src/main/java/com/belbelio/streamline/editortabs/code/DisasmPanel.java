/*
 * Draws a scrollable disassembly listing on an SWT canvas, one row per instruction index of the
 * active image, with columns for counter value, inline marker, address, opcode, disassembly,
 * branch target and source locations. activeStateChanged stores a counter column and image
 * properties, and every paint, input and menu path reads them through
 * getCheckedActiveSelectionState, which yields null unless both are set and share one counter
 * source. The selected rows live in a BitSet owned by the image properties' selection; mouse,
 * keyboard, context menu and updateSelectedLines all change it, and mLastSelection tracks a
 * separate cursor row. Badges show how many selected rows lie above or below the view, and
 * clicking one scrolls to them. The context menu sums the selected rows' ranking values per
 * function and source line, and offers to jump to those items or to select related instructions.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.jni.apcdbgen.proto.IOptionalSourceLineReference;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataAccessorForColumn;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties.RowType;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations.InstructionRange;
import com.belbelio.streamline.jni.apcdbgen.proto.ISourceLineReference;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SimpleSourceReference;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceLocation;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.icounters.InstructionCounterCodeColumnsWithMetadata;
import com.belbelio.streamline.utility.text.DisassemblyRenderer;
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
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Slider;

/**
 * The canvas registers itself as its own key, mouse and tooltip listener and as the context menu
 * selection resolver; run() is what updateSizes hands to ConsolidatedUIExec.
 */
public class DisasmPanel extends LineScrollCanvas
        implements IToolTipTracker, IAutoScrollArea, MouseListener, MouseMoveListener, KeyListener, Runnable, IContextMenuSelectionResolver {

    /**
     * Left inset in pixels before the first column; every column x position starts from it, and
     * computeSize counts it on both sides.
     */
    protected static final int MARGIN = 1;

    /**
     * Indexes into mColumnSizes, in the left-to-right order used by drawLines_Instruction,
     * drawHeader and drawDividers; COL_TOTAL sizes the array, so any new column must come before
     * it.
     */
    private static final int COL_COUNTER_VALUE = 0;
    private static final int COL_INLINE = 1;
    private static final int COL_ADDRESS = 2;
    private static final int COL_OPCODE = 3;
    private static final int COL_DISASM = 4;
    private static final int COL_TARGET_SYMBOL = 5;
    private static final int COL_ORIGINAL_LOC = 6;
    private static final int COL_INLINE_LOC = 7;
    private static final int COL_TOTAL = 8; // Must be the last!

    /**
     * Pixels added after each column's width when stepping to the next column's x position.
     */
    private static final int GAP = 3;
    /**
     * Horizontal padding inside a "more" badge, used before the text, between text and arrow, and
     * after the arrow.
     */
    private static final int MORE_H_MARGIN = 4;
    /**
     * Distance of a badge from the right edge of the client area, and from the header (up badge)
     * or bottom edge (down badge).
     */
    private static final int MORE_OFFSET = 4;
    private static final int MORE_V_MARGIN = 0;
    /**
     * One-pixel nudge used for divider x positions, the header's bottom line and the badge text
     * baseline.
     */
    private static final int LINE_PADDING = 1;
    /**
     * Extra height added to every per-column clip rectangle so glyphs that reach just past the row
     * height are not cut off.
     */
    private static final int CLIPPING_PADDING = 2;

    /**
     * Finds the column's x by adding each earlier column's width plus GAP to MARGIN, counting
     * zero-width columns too; with widths 40 and 16, column 2 starts at 1 + 40 + 3 + 16 + 3 = 63.
     */
    private static void drawAtColumn(@NonNull GC gc, int[] mColumnSizes, @NonNull String text, int y, int col) {
        int x = MARGIN;
        for (int i = 0; i < col; i++) {
            x += mColumnSizes[i] + GAP;
        }
        TextDrawing.drawString(gc, text, x, y, SWT.LEFT);
    }

    /**
     * Renders a DATA or NONE row as a pale red band across the full width, with a message in the
     * disassembly column giving the byte count in decimal and hex, so a size of 16 formats with 16
     * and "10".
     */
    private static void drawLines_Break(@NonNull GC gc, @NonNull Rectangle bounds, int y, int textYOffset,
            int mLineHeight, int[] mColumnSizes, long size) {
        gc.setBackground(Colors.lighten(Colors.getRed(), 95));
        gc.fillRectangle(bounds.x, y, bounds.width, mLineHeight);
        // The background goes back to white so the next row's fills do not inherit the band
        // colour.
        gc.setBackground(Colors.getWhite());
        gc.setForeground(Colors.getDarkRed());
        drawAtColumn(gc, mColumnSizes, MessageFormat.format(CodeMessages.BYTE_BREAK, Long.valueOf(size), Long.toHexString(size)),
                y + textYOffset, COL_DISASM);
    }

    /**
     * Paints one instruction row column by column; for each column it saves the clip, clips to
     * that column's cell, draws, restores the clip and steps x by the width plus GAP, so long text
     * never bleeds into the next column.
     */
    private static void drawLines_Instruction(@NonNull GC gc, @NonNull Rectangle bounds, @NonNull BitSet selection, int y,
            int textYOffset, int mLineHeight, int[] mColumnSizes, @NonNull Image inlineImage,
            @NonNull Font font, long instructionIndex,
            @NonNull ISampleInstructionRowDataAccessorForColumn accessor) {

        ISampleInstructionRowDataProperties rowProperties = accessor.getRowProperties();

        Symbol targetSymbol = rowProperties.getTargetSymbol();
        long targetOffset = rowProperties.getTargetSymbolOffset();

        // toIntExact throws ArithmeticException for an index beyond the int range that BitSet can
        // address.
        boolean isSelected = selection.get(Math.toIntExact(instructionIndex));
        int x = MARGIN;
        int col = COL_COUNTER_VALUE;

        // The highlight band is filled first so every column's text is drawn on top of it.
        if (isSelected) {
            gc.setBackground(Colors.getInstructionHighlight());
            gc.fillRectangle(bounds.x, y, bounds.width, mLineHeight);
        }

        Rectangle clipping = gc.getClipping();
        gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
        CodeTabInstructionCounterColumn.render(accessor, gc, font, LINE_PADDING, x, y, mColumnSizes[col],
                mLineHeight);
        x += mColumnSizes[col++] + GAP;
        gc.setClipping(clipping);

        clipping = gc.getClipping();
        gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
        // The inline icon appears only when the row carries an inlined symbol name or an inlined
        // source location, the same test the tooltip uses.
        if (rowProperties.getInlinedSymbolName() != null || rowProperties.getInlinedSourceLocation() != null) {
            gc.drawImage(inlineImage, x, y);
        }
        x += mColumnSizes[col++] + GAP;
        gc.setClipping(clipping);

        clipping = gc.getClipping();
        gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
        gc.setForeground(Colors.getBlack());
        TextDrawing.drawString(gc, NumberUtils.formatAddress(rowProperties.getAddress()), x, y + textYOffset,
                SWT.LEFT);
        x += mColumnSizes[col++] + GAP;
        gc.setClipping(clipping);

        clipping = gc.getClipping();
        gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
        gc.setForeground(Colors.getGray());
        // Opcode formatting receives two flags taken from the row type: one for Thumb rows and one
        // for ARM32 or ARM64 rows.
        byte[] opCode = rowProperties.getOpcodeOrData();
        TextDrawing.drawString(
                gc,
                NumberUtils.formatOpcode(opCode,
                        rowProperties.getRowType() == RowType.THUMB,
                        rowProperties.getRowType() == RowType.ARM32 || rowProperties.getRowType() == RowType.ARM64),
                x, y + textYOffset, SWT.LEFT);
        x += mColumnSizes[col++] + GAP;
        gc.setClipping(clipping);

        clipping = gc.getClipping();
        gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
        DisassemblyRenderer.draw(gc, font, x, y + textYOffset, false, false, rowProperties);
        x += mColumnSizes[col++] + GAP;
        gc.setClipping(clipping);

        // The target column shows the symbol name, plus " + 0x" and an uppercase hex offset when
        // the offset is positive; a branch 26 bytes into foo reads "foo + 0x1A". x still advances
        // when there is no target so later columns stay aligned.
        if (targetSymbol != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(targetSymbol.getName());
            if (targetOffset > 0) {
                buffer.append(" + ");
                buffer.append("0x");
                buffer.append(Long.toHexString(targetOffset).toUpperCase());
            }
            clipping = gc.getClipping();
            gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
            TextDrawing.drawString(gc, buffer.toString(), x, y + textYOffset, SWT.LEFT);
            gc.setClipping(clipping);
        }
        x += mColumnSizes[col++] + GAP;

        gc.setForeground(Colors.getGray());
        // One builder serves both location columns; a missing location leaves it empty, so an
        // empty string is drawn and the cell stays blank.
        final StringBuilder buffer = new StringBuilder();
        final SourceLocation originalSourceLocation = rowProperties.getOriginalSourceLocation();
        if (originalSourceLocation != null) {
            buffer.append(originalSourceLocation.sourceFile.getFileName());
            buffer.append(':');
            buffer.append(originalSourceLocation.lineNo);
        }
        clipping = gc.getClipping();
        gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
        TextDrawing.drawString(gc, buffer.toString(), x, y + textYOffset, SWT.LEFT);
        gc.setClipping(clipping);
        x += mColumnSizes[col++] + GAP;

        // Clears the original-location text before the builder is reused for the inlined location.
        buffer.setLength(0);
        final SourceLocation inlinedSourceLocation = rowProperties.getInlinedSourceLocation();
        if (inlinedSourceLocation != null) {
            buffer.append(inlinedSourceLocation.sourceFile.getFileName());
            buffer.append(':');
            buffer.append(inlinedSourceLocation.lineNo);
        }
        clipping = gc.getClipping();
        gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
        TextDrawing.drawString(gc, buffer.toString(), x, y + textYOffset, SWT.LEFT);
        gc.setClipping(clipping);
    }

    /**
     * Renders a SYMBOL_LABEL row as a pale blue band with the symbol name in blue, placed in the
     * disassembly column.
     */
    private static void drawLines_Symbol(@NonNull GC gc, @NonNull Rectangle bounds, int y, int textYOffset,
            int mLineHeight, int[] mColumnSizes, @NonNull Symbol symbol) {
        gc.setBackground(Colors.lighten(Colors.getBlue(), 95));
        gc.fillRectangle(bounds.x, y, bounds.width, mLineHeight);
        gc.setBackground(Colors.getWhite());
        gc.setForeground(Colors.getBlue());
        drawAtColumn(gc, mColumnSizes, symbol.getName(), y + textYOffset, COL_DISASM);
    }

    /**
     * A column is as wide as the larger of its header, measured in the normal font, and its
     * content width.
     */
    private static int getBestSize(String header, int contentWidth) {
        return Math.max(FontInfo.get(Fonts.getNormal()).getWidth(header), contentWidth);
    }

    /**
     * Measures the sample content in the source font, the font the rows are drawn with.
     */
    private static int getBestSize(String header, String content) {
        return getBestSize(header, FontInfo.get(Fonts.getSource()).getWidth(content));
    }

    /**
     * Counts selected indexes strictly greater than afterIndex by repeated nextSetBit; afterIndex
     * -1 counts the whole selection. Feeds the down badge.
     */
    private static int getCountOfSelectedIndexesAfter(CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageAndInstructions,
            int afterIndex) {
        int count = 0;
        for (int i = afterIndex;;) {
            i = currentImageAndInstructions.selection.selectedInstructions().nextSetBit(i + 1);
            if (i == -1) {
                return count;
            }
            ++count;
        }
    }

    /**
     * Counts selected indexes strictly below beforeIndex; with bits {2, 5, 9} and beforeIndex 6
     * the loop sees 2 and 5, then stops at 9, returning 2. Feeds the up badge.
     */
    private static int getCountOfSelectedIndexesBefore(CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageAndInstructions,
            int beforeIndex) {
        int count = 0;
        for (int i = -1;;) {
            i = currentImageAndInstructions.selection.selectedInstructions().nextSetBit(i + 1);
            if (i == -1 || i >= beforeIndex) {
                return count;
            }
            ++count;
        }
    }

    /**
     * Row count for the image, 0 when there is no active state; maxInstructionIndex is treated as
     * a count everywhere, so valid rows are 0 to count minus 1, and it is capped to fit an int.
     */
    private static int safeInstructionCount(CodeTabSelectionModel.@Nullable ActiveImageProperties currentImageAndInstructions) {
        if (currentImageAndInstructions == null) {
            return 0;
        }
        return (int) Math.min(currentImageAndInstructions.activeDataSet.maxInstructionIndex(), Integer.MAX_VALUE);
    }

    /**
     * Icon for the inline column and the inlined source-line menu items; its width sets
     * COL_INLINE's width and its height feeds the line height.
     */
    protected final @NonNull Image mInlineImage;
    /**
     * Supplies the analysis for column sizing, the editor for cross-tab selection, and the source
     * panel that is told when the instruction selection changes.
     */
    protected final @NonNull CodeTab mOwner;
    /**
     * Current counter column and image state; only activeStateChanged assigns them, and most
     * readers go through getCheckedActiveSelectionState instead of using them directly.
     */
    private @Nullable InstructionCounterCodeColumnsWithMetadata activeColumnSelection;
    private CodeTabSelectionModel.@Nullable ActiveImageProperties activeImageProperties;
    private final @NonNull ContextMenu contextMenu;

    /**
     * Widest glyph of the source font; column widths given in characters are multiplied by it, and
     * it becomes the horizontal slider increment.
     */
    private int mCharWidth;
    /**
     * Pixel width of each column, indexed by the COL_ constants and recomputed by
     * updateColumnSizes.
     */
    private final int @NonNull [] mColumnSizes;
    /**
     * Height of the normal font; the header strip is this plus one pixel, and row positions start
     * just below it.
     */
    private int mHeaderLineHeight;
    /**
     * Cursor row used for keyboard movement and framed with gray lines when painted; -1 means
     * none. It can differ from the selection, which may hold many rows.
     */
    private int mLastSelection;
    // measured to one instruction line...
    private int mLineHeight;
    /**
     * Hit rectangles of the two badges as last laid out by drawMore; a width of 0 means no badge,
     * so contains() fails and clicks fall through to row selection.
     */
    private final Rectangle mMoreDownArea;
    private final Rectangle mMoreUpArea;
    /**
     * True from a press outside the badges until release or the context menu opens; while true,
     * mouseMove replays mouseDown so dragging moves the selected row.
     */
    private boolean mMouseDown;
    /**
     * Remembers which badge was pressed so mouseUp scrolls only when press and release land on the
     * same badge.
     */
    private @NonNull MouseState mMouseHandlingState;

    /**
     * mOwner and mInlineImage must be assigned before updateSizes, because column sizing reads the
     * analysis from the owner and the icon's bounds.
     */
    public DisasmPanel(@NonNull Composite parent, @NonNull CodeTab owner) {
        super(parent);
        this.mMouseHandlingState = MouseState.NORMAL;
        this.mColumnSizes = new int[COL_TOTAL];
        this.mLastSelection = -1;
        this.mMoreUpArea = new Rectangle(0, 0, 0, 0);
        this.mMoreDownArea = new Rectangle(0, 0, 0, 0);
        ControlHacks.setBackground(this, Colors.getWhite());
        this.mOwner = owner;
        this.mInlineImage = NullChecking.neverNull(StreamlinePlugin.getImage("InlinedHere.png")); //$NON-NLS-1$
        this.addKeyListener(this);
        this.addMouseListener(this);
        this.addMouseMoveListener(this);
        UpdatingToolTip.create(this, this);
        updateSizes();
        this.contextMenu = new ContextMenu(this, this);
        // The context menu contributor builds cascades from the current selection in prepareMenu
        // and, in handleCommand, dispatches on the data attached to the chosen item.
        this.contextMenu.add(new AbstractCodeContextMenuContributor() {

            private static final String ID = "show-disasm-item"; //$NON-NLS-1$
            private static final String ID_FN = "functions-menu"; //$NON-NLS-1$
            private static final String ID_SL = "source-line-menu"; //$NON-NLS-1$
            private static final String ID_SI = "select-instructions-menu"; //$NON-NLS-1$

            @Override
            public void handleCommand(ContextMenu cm, MenuItem menuItem, String menuID, String commandID) {
                Object data = menuItem.getData();
                // A function entry carries a ReferencedSymbol, which is forwarded as a selection
                // to the functions tab.
                if (data instanceof ReferencedSymbol referencedSymbol) {
                    owner.requireEditor().select(EditorTabID.FUNCTIONS, new StructuredSelection(referencedSymbol));
                } else {
                    data = menuItem.getData();
                    // A Select Instructions entry carries a SelectInstructionsMenuAction; its
                    // indexes become a new BitSet that replaces the selection.
                    if (data instanceof SelectInstructionsMenuAction selectAction) {
                        Symbol symbol = selectAction.symbol();
                        ReferencedSymbol referencedSymbol = symbol.referencedSymbol;
                        InstructionRange instructionRange = selectAction.instructionRange();
                        long[] instructionIndexes = selectAction.instructionIndexes();
                        // The range loop stops at the first index outside 0 to Integer.MAX_VALUE;
                        // the explicit list only skips such entries, because its values are not
                        // ordered.
                        final BitSet bitSet = new BitSet();
                        if (instructionRange != null) {
                            for (long i = 0L; i < instructionRange.count(); ++i) {
                                final long index = i + instructionRange.fromIndex();
                                if (index >= 0 && index <= Integer.MAX_VALUE) {
                                    bitSet.set((int) index);
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // prepareMenu builds every action with exactly one of range or index
                            // list, so a null range implies a list.
                            assert instructionIndexes != null;
                            for (long index : instructionIndexes) {
                                if (index >= 0 && index <= Integer.MAX_VALUE) {
                                    bitSet.set((int) index);
                                }
                            }
                        }
                        // A fresh ActiveSelection object keeps the image file and records the
                        // clicked symbol's referenced symbol as the last selected symbol, or keeps
                        // the previous one when the symbol has none.
                        selectAction.currentImageProperties().selection = new CodeTabSelectionModel.ActiveSelection(selectAction.selection().imageFile(), bitSet, null,
                                new BitSet(), referencedSymbol != null ? referencedSymbol : selectAction.selection().lastSelectedSymbol());
                        // Both this panel and the source panel are refreshed so the two views show
                        // the new selection.
                        refreshSelection();
                        mOwner.getSourcePanel().refreshInstructionSelection();
                    } else {
                        // Any other item data is mapped to a source line reference and, if that
                        // yields one, selected in the code tab.
                        ISourceLineReference slr = IOptionalSourceLineReference.mapObject(menuItem.getData());
                        if (slr != null) {
                            owner.requireEditor().select(EditorTabID.CODE, new StructuredSelection(slr));
                        }
                    }
                }
            }

            @Override
            public void prepareMenu(ContextMenu cm) {
                // Clears the drag flag so that mouse moves after the menu closes do not keep
                // changing the selection.
                mMouseDown = false;
                Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();

                if (currentSelectionState == null) {
                    return;
                }

                InstructionCounterCodeColumnsWithMetadata currentColumnSelection = currentSelectionState.first;
                CodeTabSelectionModel.ActiveImageProperties currentImageProperties = currentSelectionState.second;

                // Walks every selected row and accumulates ranking totals per function, per
                // original source line and per inlined source line, branch target addresses per
                // target symbol, and the set of symbols owning the selected rows.
                final HashMap<ISourceLineReference, Double> originalSourceLineToRank = new HashMap<>();
                final HashMap<ISourceLineReference, Double> inlineSourceLineToRank = new HashMap<>();
                final HashMap<ReferencedSymbol, Double> functionToRank = new HashMap<>();
                final HashMap<Symbol, TLongSet> relatedSymbols = new HashMap<>();
                final HashSet<Symbol> selectedSymbols = new HashSet<>();

                for (int selectedInstructionIndex = currentImageProperties.selection.selectedInstructions()
                        .nextSetBit(0); selectedInstructionIndex >= 0; selectedInstructionIndex = currentImageProperties.selection
                                .selectedInstructions().nextSetBit(selectedInstructionIndex + 1)) {
                    ISampleInstructionRowDataAccessorForColumn accessor = currentImageProperties.activeDataSet
                            .getInstructionDataAccessorFor(currentColumnSelection.column, selectedInstructionIndex);
                    final ISampleInstructionRowDataProperties rowProperties = accessor.getRowProperties();
                    switch (rowProperties.getRowType()) {
                        case ARM32:
                        case ARM64:
                        case THUMB: {
                            // Target symbols are recorded before the referenced-symbol check
                            // below, so branches are still offered when the row's own symbol has
                            // no referenced symbol.
                            final Symbol targetSymbol = rowProperties.getTargetSymbol();
                            if (targetSymbol != null) {
                                // Absolute branch target, such as a symbol at 0x1000 with offset
                                // 0x20 giving 0x1020; the set keeps each address once even when
                                // several selected rows branch there.
                                long targetAddress = targetSymbol.address + rowProperties.getTargetSymbolOffset();
                                TLongSet set = relatedSymbols.computeIfAbsent(targetSymbol, k -> new TLongHashSet());
                                set.add(targetAddress);
                            }
                            final Symbol symbol = rowProperties.getSymbol();
                            selectedSymbols.add(symbol);
                            final ReferencedSymbol referencedSymbol = symbol.referencedSymbol;
                            // Without a referenced symbol the row cannot key the ranking maps, so
                            // it only contributes its symbol and target.
                            if (referencedSymbol == null) {
                                break;
                            }
                            double value = accessor.getRankingValue();
                            final SourceLocation originalLine = rowProperties.getOriginalSourceLocation();
                            final SourceLocation inlineLine = rowProperties.getInlinedSourceLocation();
                            // The first value is stored and later values are added, so three rows
                            // ranked 1.5, 2 and 0.5 in one function total 4.0; source lines sum
                            // the same way.
                            functionToRank.compute(referencedSymbol, (k, v) -> v == null ? value : v + value);
                            if (originalLine != null) {
                                originalSourceLineToRank.compute(new SimpleSourceReference(referencedSymbol,
                                        originalLine.sourceFile, originalLine.lineNo),
                                        (k, v) -> v == null ? value : v + value);
                            }
                            if (inlineLine != null) {
                                inlineSourceLineToRank.compute(new SimpleSourceReference(referencedSymbol,
                                        inlineLine.sourceFile, inlineLine.lineNo),
                                        (k, v) -> v == null ? value : v + value);
                            }
                            break;
                        }
                        // Non-instruction rows carry no ranking, but their symbol still yields a
                        // whole-symbol select action.
                        case DATA:
                        case NONE:
                        case SYMBOL_LABEL: {
                            final Symbol symbol = rowProperties.getSymbol();
                            selectedSymbols.add(symbol);
                            break;
                        }
                        default:
                            throw new AssertionError(rowProperties.getRowType());
                    }
                }

                Map.Entry<ReferencedSymbol, Double>[] functionEntries = sortByRank(functionToRank, f -> true,
                        Comparator.comparing(a -> a.symbol.name));
                Map.Entry<ISourceLineReference, Double>[] originalSourceEntries = sortByRank(originalSourceLineToRank,
                        f -> true, Comparator.comparing(a -> a.getStartLine()));
                // The predicate drops inlined lines already keyed as original lines, so a line
                // appears at most once in the Source Lines menu.
                Map.Entry<ISourceLineReference, Double>[] inlineSourceEntries = sortByRank(inlineSourceLineToRank,
                        f -> !originalSourceLineToRank.containsKey(f), Comparator.comparing(a -> a.getStartLine()));

                // Each cascade is created only when it has entries; every item stores its map key
                // as data, which handleCommand later dispatches on.
                if (functionEntries.length > 0) {

                    MenuItem menu = cm.createCascadeMenu("Functions", ID_FN, true); //$NON-NLS-1$
                    menu.setImage(StreamlinePlugin.getImage("Functions.png")); //$NON-NLS-1$
                    populateMenu(functionEntries, entry1 -> {
                        final String val = NumberUtils.format(entry1.getValue().doubleValue(), 1, false);
                        final String title1 = String.format("%s (%s)",
                                fixAmp(truncateSymbol(entry1.getKey(), 100)),
                                val);
                        MenuItem menuItem1 = cm.createCascadeMenuItem(this, ID_FN, title1, ID, true);
                        menuItem1.setData(entry1.getKey());
                        return true;
                    });
                }

                if (originalSourceEntries.length > 0 || inlineSourceEntries.length > 0) {
                    MenuItem menu = cm.createCascadeMenu("Source Lines", ID_SL, true); //$NON-NLS-1$
                    menu.setImage(StreamlinePlugin.getImage("CodeView.gif")); //$NON-NLS-1$
                    populateMenu(originalSourceEntries, entry1 -> {
                        final String val = NumberUtils.format(entry1.getValue().doubleValue(), 1, false);
                        final String title1 = String.format("%s (%s)",
                                fixAmp(truncateSourceLine(entry1.getKey())),
                                val);
                        MenuItem menuItem1 = cm.createCascadeMenuItem(this, ID_SL, title1, ID, true);
                        menuItem1.setData(entry1.getKey());
                        return true;
                    });
                    // Inlined source lines follow the original ones in the same cascade and carry
                    // the inline icon to tell them apart.
                    populateMenu(inlineSourceEntries, entry1 -> {
                        final String val = NumberUtils.format(entry1.getValue().doubleValue(), 1, false);
                        final String title1 = String.format("%s (%s)",
                                fixAmp(truncateSourceLine(entry1.getKey())),
                                val);
                        MenuItem menuItem1 = cm.createCascadeMenuItem(this, ID_SL, title1, ID, true);
                        menuItem1.setData(entry1.getKey());
                        menuItem1.setImage(mInlineImage);
                        return true;
                    });
                }

                // For each branch target symbol with an instruction range, one action selects the
                // whole symbol and one more per distinct target address inside it, provided that
                // address maps to at least one instruction index.
                final ArrayList<SelectInstructionsMenuAction> selectInstructionsItems = new ArrayList<>();

                for (Map.Entry<Symbol, TLongSet> entry : relatedSymbols.entrySet()) {
                    final Symbol symbol = entry.getKey();
                    final TLongSet addressSet = entry.getValue();
                    final InstructionRange instructions = symbol.instructionRange;

                    if (instructions != null) {
                        selectInstructionsItems.add(new SelectInstructionsMenuAction(currentImageProperties,
                                currentImageProperties.selection, symbol, symbol.address, null, instructions));
                        for (final var it = addressSet.iterator(); it.hasNext();) {
                            final long address = it.next();
                            // A target equal to the symbol's start adds nothing beyond the
                            // whole-symbol action, so it is skipped.
                            if (address != symbol.address) {
                                final long[] indexes = currentImageProperties.activeDataSet
                                        .getInstructionIndexesForAddress(address);
                                if (indexes != null && indexes.length > 0) {
                                    selectInstructionsItems.add(new SelectInstructionsMenuAction(currentImageProperties,
                                            currentImageProperties.selection, symbol, address, indexes, null));
                                }
                            }
                        }
                    }
                }

                // Symbols of the selected rows also get a whole-symbol action unless the loop
                // above already handled them as targets.
                for (final Symbol symbol : selectedSymbols) {
                    if (relatedSymbols.containsKey(symbol)) {
                        // already added through the related symbols list
                        continue;
                    }
                    final InstructionRange instructions = symbol.instructionRange;
                    if (instructions != null) {
                        selectInstructionsItems.add(new SelectInstructionsMenuAction(currentImageProperties,
                                currentImageProperties.selection, symbol, symbol.address, null, instructions));
                    }
                }

                // sort
                selectInstructionsItems.sort((a, b) -> {
                    // Actions group by symbol, then whole-range actions before per-address ones,
                    // then by address.
                    int result;
                    result = a.symbol.compareTo(b.symbol);
                    if (result != 0) {
                        return result;
                    }
                    // Boolean.compare orders false first, so entries with a range, whose null test
                    // is false, sort ahead of per-address entries.
                    result = Boolean.compare(a.instructionRange == null, b.instructionRange == null);
                    if (result != 0) {
                        return result;
                    }
                    // Unsigned comparison keeps addresses with the top bit set after smaller ones,
                    // as on a 64-bit address line.
                    return Long.compareUnsigned(a.address, b.address);
                });

                if (!selectInstructionsItems.isEmpty()) {
                    MenuItem menu = cm.createCascadeMenu("Select Instructions", ID_SI, true); //$NON-NLS-1$
                    menu.setImage(StreamlinePlugin.getImage("CodeView.gif")); //$NON-NLS-1$

                    for (final SelectInstructionsMenuAction entry : selectInstructionsItems) {
                        final Symbol symbol = entry.symbol;
                        final long address = entry.address;
                        final InstructionRange instructionRange = entry.instructionRange;
                        final long[] instructionIndexes = entry.instructionIndexes;
                        String symbolTitle = fixAmp(truncateSymbol(symbol.name, 100));

                        // A whole-symbol action is titled by the name alone; a per-address one
                        // reads like " -> foo + 0x20" for address 0x1020 in a symbol starting at
                        // 0x1000.
                        if (instructionRange != null) {
                            MenuItem menuItem = cm.createCascadeMenuItem(this, ID_SI, symbolTitle, ID, true);
                            menuItem.setData(entry);
                        } else {
                            assert instructionIndexes != null;
                            long offset = address - symbol.address;
                            String title = String.format(" -> %s + 0x%x", symbolTitle, offset);
                            MenuItem menuItem = cm.createCascadeMenuItem(this, ID_SI, title, ID, true);
                            menuItem.setData(entry);
                        }
                    }
                }
            }
        });
    }

    /**
     * Both fields are stored before showLine runs, since showLine reads them back through
     * getCheckedActiveSelectionState.
     */
    public void activeStateChanged(@Nullable InstructionCounterCodeColumnsWithMetadata newColumn,
            CodeTabSelectionModel.@Nullable ActiveImageProperties newImageProperties) {
        InstructionCounterCodeColumnsWithMetadata prevColumn = activeColumnSelection;
        final CodeTabSelectionModel.ActiveImageProperties prevImageProperties = this.activeImageProperties;
        activeColumnSelection = newColumn;
        activeImageProperties = newImageProperties;
        // On a new image the cursor moves to the first selected row and the view scrolls to the
        // last one; length() - 1 is the highest set bit, and an empty selection gives -1, which
        // showLine ignores.
        if (!NullChecking.equalsNullable(prevImageProperties, newImageProperties)) {
            mLastSelection = newImageProperties != null ? newImageProperties.selection.selectedInstructions().nextSetBit(0) : -1;
            showLine(newImageProperties != null ? newImageProperties.selection.selectedInstructions().length() - 1 : -1);
        }
        // Column widths depend on the counter title, the counter source and the image's address
        // width, so a change to either side resizes and repaints.
        if (!NullChecking.equalsNullable(prevColumn, newColumn)
                || !NullChecking.equalsNullable(prevImageProperties, newImageProperties)) {
            updateSizes();
            redraw();
        }
    }

    /**
     * Width in pixels is both margins, seven gaps and every column width; the height is a row
     * count, the instruction count plus enough rows to cover the horizontal slider, so a 15-pixel
     * slider with 18-pixel rows adds (15 + 17) / 18 = 1 row.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        int nRows = this.updateColumnSizes();
        int width = (MARGIN * 2) + (GAP * (mColumnSizes.length - 1));
        for (int columnSize : mColumnSizes) {
            width += columnSize;
        }
        int extraRows = (getSliderSize().y + mLineHeight - 1) / mLineHeight;
        return new Point(width, nRows + extraRows);
    }

    @Override
    public Rectangle getAutoScrollArea() {
        // Auto-scroll applies only below the header strip.
        Rectangle bounds = getClientArea();
        bounds.y += mHeaderLineHeight;
        bounds.height -= mHeaderLineHeight;
        return bounds;
    }

    public int getFirstVisibleLine() {
        // The vertical slider counts rows, so its selection is the index of the top visible row.
        return getVerticalSlider().getSelection();
    }

    @Override
    public ISelection getSelection(Control control, Point where) {
        return null;
    }

    /**
     * Returns the counter's title over the first column's header, a header tooltip over the inline
     * column's header, and an inline tooltip over a row's inline cell when that row has inlined
     * data.
     */
    @Override
    public String getToolTipForLocation(Point location) {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();

        // Spans the inline column from the sum of earlier widths and gaps to its own width plus
        // GAP, compared against the pointer after toVirtual.
        int x1 = 0;
        int i = 0;
        while (i < COL_INLINE) {
            x1 += this.mColumnSizes[i] + GAP;
            ++i;
        }
        int x2 = x1 + this.mColumnSizes[i] + GAP;
        Point pt = toVirtual(new Point(location.x, location.y));
        if (pt.x >= x1 && pt.x <= x2) {
            if (location.y < this.mHeaderLineHeight + 1) {
                return CodeMessages.INFO_HEADER_TOOLTIP;
            }
            if (currentSelectionState != null) {
                CodeTabSelectionModel.ActiveImageProperties currentImageProperties = currentSelectionState.second;
                int line = getLineIndexAt(currentImageProperties, pt.y);
                if (line > -1) {
                    ISampleInstructionRowDataProperties properties = currentImageProperties.activeDataSet
                            .getInstructionProperties(line);
                    if (properties.getInlinedSourceLocation() != null || properties.getInlinedSymbolName() != null) {
                        return CodeMessages.DISASM_INLINE_TOOLTIP;
                    }
                }
            }
        }
        if (location.y < this.mHeaderLineHeight + 1) {
            x1 = 0;
            i = COL_COUNTER_VALUE;
            // The loop condition is already false here, so x1 stays 0 and the span covers the
            // first column plus one GAP.
            while (i < COL_COUNTER_VALUE) {
                x1 += this.mColumnSizes[i] + GAP;
                ++i;
            }
            x2 = x1 + this.mColumnSizes[i] + GAP;
            pt = toVirtual(new Point(location.x, location.y));
            if (pt.x >= x1 && pt.x <= x2) {
                if (currentSelectionState != null) {
                    InstructionCounterCodeColumnsWithMetadata currentColumnSelection = currentSelectionState.first;
                    return currentColumnSelection.getTitle();
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public boolean isAutoScrollMouseDown(int x, int y) {
        return getAutoScrollArea().contains(x, y);
    }

    /**
     * Handles only events still marked doit and clears the flag for the keys it uses; other keys
     * are handed back by setting it again.
     */
    @Override
    public void keyPressed(KeyEvent event) {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null ? currentSelectionState.second
                : null;
        int instructionCount = DisasmPanel.safeInstructionCount(currentImageAndInstructions);
        if (event.doit) {
            event.doit = false;
            switch (event.keyCode) {
                case SWT.ARROW_UP:
                    // Up and down wrap around, so moving down from row 99 of 100 goes to row 0 and
                    // up from row 0 goes to row 99; each move replaces the selection via
                    // selectLine.
                    if (--mLastSelection < 0) {
                        mLastSelection = (instructionCount - 1);
                    }
                    selectLineIf(currentImageAndInstructions, mLastSelection);
                    showLine(mLastSelection);
                    break;
                case SWT.ARROW_DOWN:
                    if (++mLastSelection >= instructionCount) {
                        mLastSelection = 0;
                    }
                    selectLineIf(currentImageAndInstructions, mLastSelection);
                    showLine(mLastSelection);
                    break;
                case SWT.PAGE_UP:
                    // Paging moves the view by one less than a page so a row stays in common, but
                    // at least one row; the selection is left alone.
                    setScrollPosition(getVerticalSlider().getSelection() - Math.max(1, getPageSize().y - 1));
                    break;
                case SWT.PAGE_DOWN:
                    setScrollPosition(getVerticalSlider().getSelection() + Math.max(1, getPageSize().y - 1));
                    break;
                case SWT.HOME:
                    // Home and End select the first or last row; selectLine sets mLastSelection,
                    // which showLine then brings into view.
                    selectLineIf(currentImageAndInstructions, 0);
                    showLine(mLastSelection);
                    break;
                case SWT.END:
                    selectLineIf(currentImageAndInstructions, instructionCount - 1);
                    showLine(mLastSelection);
                    break;
                default:
                    event.doit = true;
                    break;
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent event) {
    }

    @Override
    public void mouseDoubleClick(MouseEvent event) {
    }

    /**
     * Takes focus, then either arms a badge click, finished in mouseUp, or selects the row under
     * the pointer; a point past the last row gives -1, which clears the selection.
     */
    @Override
    public void mouseDown(final MouseEvent event) {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null ? currentSelectionState.second
                : null;
        setFocus();
        if (mMoreUpArea.contains(event.x, event.y)) {
            mMouseHandlingState = MouseState.MORE_UP;
        } else if (mMoreDownArea.contains(event.x, event.y)) {
            mMouseHandlingState = MouseState.MORE_DOWN;
        } else {
            mMouseHandlingState = MouseState.NORMAL;
            mMouseDown = true;
            int line = currentImageAndInstructions != null
                    ? getLineIndexAt(currentImageAndInstructions, toVirtual(new Point(0, event.y)).y)
                    : -1;
            selectLineIf(currentImageAndInstructions, line);
        }
    }

    @Override
    public void mouseMove(MouseEvent event) {
        // Dragging replays the press, which recomputes the row under the pointer and replaces the
        // selection.
        if (this.mMouseDown) {
            this.mouseDown(event);
        }
    }

    @Override
    public void mouseUp(MouseEvent event) {
        // Scrolling happens only on release over the same badge that was pressed; the state is
        // reset whatever the outcome.
        mMouseDown = false;
        if (this.mMoreUpArea.contains(event.x, event.y)) {
            if (this.mMouseHandlingState == MouseState.MORE_UP) {
                scrollMoreUp();
            }
        } else if (this.mMoreDownArea.contains(event.x, event.y)) {
            if (this.mMouseHandlingState == MouseState.MORE_DOWN) {
                scrollMoreDown();
            }
        }
        this.mMouseHandlingState = MouseState.NORMAL;
    }

    /**
     * Re-derives the cursor and scroll position from a selection changed from outside, placing the
     * cursor on the first selected row and scrolling to the last.
     */
    public void refreshSelection() {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null ? currentSelectionState.second
                : null;
        mLastSelection = currentImageAndInstructions != null
                ? currentImageAndInstructions.selection.selectedInstructions().nextSetBit(0)
                : -1;
        showLine(currentImageAndInstructions != null
                ? currentImageAndInstructions.selection.selectedInstructions().length() - 1
                : -1);
        redraw();
    }

    public void run() {
        // Scheduled by updateSizes; a panel disposed before it runs is left untouched.
        if (isDisposed()) {
            return;
        }
        refocus();
    }

    private void showLine(int lineIndex) {
        showLine(lineIndex, false);
    }

    /**
     * Scrolls the least needed to bring a row into view; with no active state it scrolls to the
     * top, and out-of-range rows are ignored.
     */
    public void showLine(int lineIndex, boolean andSelect) {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null ? currentSelectionState.second
                : null;
        if (currentImageAndInstructions == null) {
            getVerticalSlider().setSelection(0);
            wasScrolled();
            adjustSliders();
            redraw();
        } else {
            if (lineIndex < 0 || lineIndex >= currentImageAndInstructions.activeDataSet.maxInstructionIndex()) {
                return;
            }
            // With andSelect the selection becomes just this row, but mLastSelection is not moved.
            if (andSelect) {
                currentImageAndInstructions.selection.selectedInstructions().clear();
                currentImageAndInstructions.selection.selectedInstructions().set(lineIndex);
            }
            int firstLine = getFirstVisibleLine();
            int lastLine = getLastFullyVisibleLine(currentImageAndInstructions);
            // A row below the view is placed at the bottom: with rows 10 to 39 fully visible and
            // row 50 requested, the top becomes 50 - 29 = 21, so row 50 is the last fully visible
            // one.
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

    @Override
    protected Point getPageSize() {
        // Counts whole rows below the header; a 400-pixel area with a 15-pixel header and 18-pixel
        // rows gives (400 - 1 - 15) / 18 = 21.
        Rectangle bounds = getClientAreaExcludingSliders();
        return new Point(bounds.width, (bounds.height - 1 - mHeaderLineHeight) / mLineHeight);
    }

    @Override
    protected void paintCanvas(GC gc) {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        final InstructionCounterCodeColumnsWithMetadata currentCounter = currentSelectionState != null
                ? currentSelectionState.first
                : null;
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null
                ? currentSelectionState.second
                : null;

        // Clears the damaged area with the current background before anything is drawn.
        gc.fillRectangle(gc.getClipping());

        if (currentCounter != null && currentImageAndInstructions != null) {
            drawLines(gc, currentCounter, currentImageAndInstructions);
        }
        // The header is drawn after the lines so that it stays on top.
        if (currentCounter != null) {
            drawHeader(gc, currentCounter);
        }
        // Dividers and badges come last so they lie over rows and header; drawMore also refreshes
        // the badge hit rectangles on every paint.
        drawDividers(gc);
        drawMore(gc, currentImageAndInstructions);
    }

    /**
     * Draws a vertical line at the right edge of every column except the last, skipping zero-width
     * columns, in the divider colour across the header and the outline colour below it.
     */
    private void drawDividers(GC gc) {
        @NonNull Rectangle bounds = toVirtual(getClientArea());
        final int headerHeight = mHeaderLineHeight + 1;
        int x = MARGIN;
        for (int i = 0; i < mColumnSizes.length - 1; ++i) {
            if (mColumnSizes[i] > 0) {
                x += mColumnSizes[i];
                gc.setForeground(Colors.getDivider());
                gc.drawLine(x + LINE_PADDING, bounds.y, x + LINE_PADDING, bounds.y + headerHeight);
                gc.setForeground(Colors.getOutlineDivider());
                gc.drawLine(x + LINE_PADDING, bounds.y + headerHeight, x + LINE_PADDING,
                        bounds.y + bounds.height);
                x += GAP;
            }
        }
    }

    /**
     * The header strip is placed at the virtual top of the client area so it stays in place when
     * scrolled, filled with the widget background and closed by a divider line along its bottom.
     */
    private void drawHeader(GC gc, @NonNull InstructionCounterCodeColumnsWithMetadata counterColumn) {
        @NonNull
        String title = counterColumn.getTitle();
        @NonNull
        Rectangle bounds = toVirtual(getClientArea());
        final int headerHeight = mHeaderLineHeight + 1;

        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        gc.setBackground(Colors.getWidgetBackground());
        gc.fillRectangle(x, y, width, headerHeight);
        gc.setForeground(Colors.getDivider());
        y = bounds.y + headerHeight - LINE_PADDING;
        gc.drawLine(x, y, x + width, y);

        x = MARGIN;
        y = bounds.y;
        int col = COL_COUNTER_VALUE;

        gc.setFont(Fonts.getNormal());
        gc.setForeground(Colors.getWidgetForeground());

        // Titles follow COL_ order; drawOneHeader returns the next x, and the first column is
        // titled with the counter's own title.
        x = drawOneHeader(gc, title, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.INFO, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.ADDRESS, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.OPCODE, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.DISASM, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.DISASM_TARGET, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.ORIGINAL_LOCATION, x, y, col++);
        x = drawOneHeader(gc, CodeMessages.INLINE_LOCATION, x, y, col++);
    }

    /**
     * Fetches row accessors for the visible range in one call and draws each row by type, starting
     * just below the header.
     */
    private void drawLines(GC gc, @NonNull InstructionCounterCodeColumnsWithMetadata counterColumn,
            CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageAndInstructions) {
        @NonNull Rectangle bounds = getClientArea();
        toVirtual(bounds);
        final int firstLine = getFirstVisibleLine();
        final int lastLine = getLastVisibleLine(currentImageAndInstructions);
        final int requestedCount = firstLine >= 0 && lastLine >= firstLine ? lastLine - firstLine + 1 : 0;
        @NonNull
        Font font = NullChecking.neverNull(Fonts.getSource());
        gc.setFont(font);
        @NonNull
        FontInfo fi = FontInfo.get(font);
        // Centers text vertically in a row; an 18-pixel row with a 14-pixel font gives an offset
        // of 2.
        int textYOffset = (mLineHeight - fi.getHeight()) / 2;
        int y = toVirtual(new Point(0, mHeaderLineHeight + 1)).y;

        final ISamplesReportDataForDisasmAndSourceAnnotations ads = currentImageAndInstructions.activeDataSet;
        final long maxIndex = ads.maxInstructionIndex();

        // Clamps the start into 0 to maxIndex and the count to the rows remaining; with maxIndex
        // 100, top row 95 and 5 rows requested, 5 rows are fetched.
        final long realFromIndex = Math.min(Math.max(firstLine, 0), maxIndex);
        final long realCount = Math.min(Math.min(maxIndex, maxIndex - realFromIndex), requestedCount);

        // toIntExact throws if the count exceeds the int range; a null result draws no rows.
        final ISampleInstructionRowDataAccessorForColumn[] accessors = ads.getInstructionDataAccessorFor(counterColumn.column,
                    realFromIndex, Math.toIntExact(realCount));
        if (accessors != null) {
            for (int i = 0; i < accessors.length; ++i) {
                // Reset for each row so a selection highlight set by the previous row does not
                // carry over.
                gc.setBackground(Colors.getWhite());
                ISampleInstructionRowDataAccessorForColumn accessor = accessors[i];
                final ISampleInstructionRowDataProperties rowProperties = accessor.getRowProperties();
                switch (rowProperties.getRowType()) {
                    case ARM32:
                    case ARM64:
                    case THUMB:
                        DisasmPanel.drawLines_Instruction(gc, bounds, currentImageAndInstructions.selection.selectedInstructions(), y,
                                textYOffset, mLineHeight, mColumnSizes, mInlineImage, font, i + realFromIndex,
                                accessor);
                        break;
                    case DATA:
                    case NONE:
                        DisasmPanel.drawLines_Break(gc, bounds, y, textYOffset, mLineHeight, mColumnSizes,
                                rowProperties.getSize());
                        break;
                    case SYMBOL_LABEL:
                        DisasmPanel.drawLines_Symbol(gc, bounds, y, textYOffset, mLineHeight, mColumnSizes,
                                rowProperties.getSymbol());
                        break;
                    default:
                        throw new AssertionError(rowProperties.getRowType());
                }
                // The cursor row is framed by gray lines at its top and bottom edges, whether or
                // not it is selected.
                if (i + realFromIndex == mLastSelection) {
                    gc.setForeground(Colors.getGray());
                    gc.drawLine(bounds.x, y, bounds.x + bounds.width, y);
                    gc.drawLine(bounds.x, y + mLineHeight - 1, bounds.x + bounds.width, y + mLineHeight - 1);
                }
                y += mLineHeight;
            }
        }
    }

    /**
     * Shows an up badge with the count of selected rows above the top row and a down badge with
     * the count below the last fully visible row; a zero count sets that badge's width to 0 so it
     * is neither drawn nor clickable.
     */
    private void drawMore(GC gc, CodeTabSelectionModel.@Nullable ActiveImageProperties currentImageAndInstructions) {
        if (currentImageAndInstructions != null
                && !currentImageAndInstructions.selection.selectedInstructions().isEmpty()) {
            int remaining = getCountOfSelectedIndexesBefore(currentImageAndInstructions, getFirstVisibleLine());
            if (remaining > 0) {
                drawMore(gc, true, remaining);
            } else {
                mMoreUpArea.width = 0;
            }
            remaining = getCountOfSelectedIndexesAfter(currentImageAndInstructions,
                    this.getLastFullyVisibleLine(currentImageAndInstructions));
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
     * Lays out one badge right-aligned in the virtual client area without the sliders: the up
     * badge just under the header, the down badge near the bottom, sized to fit the "more" text
     * and the arrow image.
     */
    private void drawMore(GC gc, boolean up, int amt) {
        Rectangle clientArea = toVirtual(getClientAreaExcludingSliders());
        Image img = StreamlinePlugin.getImage(up
                ? StreamlineImages.UP_ARROW
                : StreamlineImages.DOWN_ARROW);
        Rectangle imgBounds = img.getBounds();
        Font font = Fonts.getSmall();
        gc.setFont(font);
        String text = MessageFormat.format(CodeMessages.MORE, NumberUtils.format(amt));
        FontInfo fontInfo = FontInfo.get(font);
        int fontHeight = fontInfo.getHeight();
        int w = MORE_H_MARGIN + fontInfo.getWidth(text) + MORE_H_MARGIN + imgBounds.width + MORE_H_MARGIN;
        int x = clientArea.x + clientArea.width - (w + MORE_OFFSET);
        int h = Math.max(imgBounds.height, fontHeight) + MORE_V_MARGIN;
        int y = clientArea.y + (up
                ? this.mHeaderLineHeight + MORE_OFFSET
                : clientArea.height - (h + MORE_OFFSET));

        // The stored hit rectangle is one pixel larger in each direction than the fill because
        // drawRectangle paints its outline one pixel beyond width and height.
        if (up) {
            this.mMoreUpArea.x = x;
            this.mMoreUpArea.y = y;
            this.mMoreUpArea.width = w + 1;
            this.mMoreUpArea.height = h + 1;
        } else {
            this.mMoreDownArea.x = x;
            this.mMoreDownArea.y = y;
            this.mMoreDownArea.width = w + 1;
            this.mMoreDownArea.height = h + 1;
        }
        gc.setBackground(Colors.getInfoBackground());
        gc.fillRectangle(x, y, w, h);
        gc.setForeground(Colors.getBlack());
        gc.drawRectangle(x, y, w, h);
        gc.setForeground(Colors.getInfoForeground());
        TextDrawing.drawString(gc, text, x + MORE_H_MARGIN, y + LINE_PADDING + (h - fontHeight) / 2,
                SWT.LEFT);
        gc.drawImage(img, x + w - (imgBounds.width + MORE_H_MARGIN), y + (h - imgBounds.height) / 2);
    }

    /**
     * Zero-width columns draw nothing and do not advance x; the title is clipped to its column.
     */
    private int drawOneHeader(GC gc, String title, int x, int y, int col) {
        if (mColumnSizes[col] > 0) {
            Rectangle clipping = gc.getClipping();
            gc.setClipping(x, y, mColumnSizes[col], mLineHeight + CLIPPING_PADDING);
            TextDrawing.drawString(gc, title, x, y, SWT.LEFT);
            x += mColumnSizes[col] + GAP;
            gc.setClipping(clipping);
        }
        return x;
    }

    /**
     * Reads each field once into a local and returns null unless both are set and refer to the
     * same counter source object, so callers never mix a column with another source's image data.
     */
    private @Nullable Pair<@NonNull InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.@NonNull ActiveImageProperties> getCheckedActiveSelectionState() {
        final InstructionCounterCodeColumnsWithMetadata currentColumnSelection = activeColumnSelection;
        final CodeTabSelectionModel.ActiveImageProperties currentImageProperties = activeImageProperties;

        if (currentColumnSelection == null || currentImageProperties == null
                || currentColumnSelection.source != currentImageProperties.source) {
            return null;
        }

        return new Pair<>(currentColumnSelection, currentImageProperties);
    }

    private int getLastFullyVisibleLine(CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageAndInstructions) {
        Rectangle bounds = toVirtual(getClientArea());
        // Full rows below the header, so 400 pixels with a 15-pixel header and 18-pixel rows give
        // 21 rows; then row 20 plus the top row index, capped at maxIndex - 1.
        long line = (bounds.height - (this.mHeaderLineHeight + 1)) / this.mLineHeight;
        // The count of full rows below the header is reduced by one to give a row index, then
        // offset by the scroll position and capped at the last instruction index.
        --line;
        line += getFirstVisibleLine();
        if (line < 0) {
            return -1;
        }
        return (int) Math.min(line, currentImageAndInstructions.activeDataSet.maxInstructionIndex() - 1);
    }

    /**
     * Top row plus a page of rows, one past the last full row so a partly shown bottom row is
     * still painted, capped at the last instruction and at the int range.
     */
    private int getLastVisibleLine(CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageAndInstructions) {
        long result = Math.min(getFirstVisibleLine() + getPageSize().y,
                currentImageAndInstructions.activeDataSet.maxInstructionIndex() - 1);
        return (int) Math.min(result, Integer.MAX_VALUE);
    }

    /**
     * Converts a virtual y into a row index: a y 36 pixels below the header with 18-pixel rows is
     * row 2, which becomes row 12 when the view starts at 10; rows before the header or past the
     * end give -1.
     */
    private int getLineIndexAt(CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageAndInstructions,
            int virtualY) {
        int top = this.toVirtual(new Point(0, mHeaderLineHeight + 1)).y;
        int line = (virtualY - top) / mLineHeight;
        if (line < 0) {
            return -1;
        }
        line += getFirstVisibleLine();
        if (line >= currentImageAndInstructions.activeDataSet.maxInstructionIndex()) {
            return -1;
        }
        return line;
    }

    /**
     * Reapplies slider settings after sizes change and pulls the vertical position back to the
     * slider maximum when it lies beyond it.
     */
    private void refocus() {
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
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null ? currentSelectionState.second
                : null;
        int max = getPageSize().y;
        // nextSetBit starts below the last fully visible line, like the badge count. The loop then
        // extends over further selected instructions while they stay within one page of the first one.
        int first = currentImageAndInstructions != null ? currentImageAndInstructions.selection
                .selectedInstructions().nextSetBit(getLastFullyVisibleLine(currentImageAndInstructions) + 1) : -1;
        int last = first;
        int index = first;
        // With selected rows {50, 55, 80}, a 21-row page and row 30 the last fully visible one,
        // first is 50 and last 55, since 80 - 50 exceeds the page.
        while (currentImageAndInstructions != null) {
            index = currentImageAndInstructions.selection.selectedInstructions().nextSetBit(index + 1);
            if (index == -1 || index - first > max) {
                break;
            }
            last = index;
        }
        // Showing the last row first and then the first row leaves the first visible and, when
        // they fit in a page, the following selected rows as well; the cursor moves to the first.
        showLine(last);
        showLine(first);
        mLastSelection = first;
    }

    /**
     * Collects selected rows above the top row, takes the nearest as rangeEnd and walks upward
     * while rows stay within a page of it; it relies on at least one such row, which is the case
     * only when the up badge is shown.
     */
    private void scrollMoreUp() {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null ? currentSelectionState.second
                : null;
        int first = getFirstVisibleLine();
        int index = -1;
        TIntArrayList list = new TIntArrayList();
        while (currentImageAndInstructions != null) {
            index = currentImageAndInstructions.selection.selectedInstructions().nextSetBit(index + 1);
            if (index == -1 || index >= first) {
                break;
            }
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
        // With selected rows {2, 10, 15}, top row 20 and a 21-row page, rangeEnd is 15 and
        // rangeStart 2; showing 15 then 2 leaves rows 2 to 22 in view, and the cursor moves to 2.
        showLine(rangeEnd);
        showLine(rangeStart);
        mLastSelection = rangeStart;
    }

    /**
     * Replaces the selection according to the clicked row's type and moves the cursor there; -1
     * just clears the selection and repaints.
     */
    private void selectLine(CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageAndInstructions, int line) {
        currentImageAndInstructions.selection.selectedInstructions().clear();
        mLastSelection = line;
        if (line >= 0) {
            ISampleInstructionRowDataProperties properties = currentImageAndInstructions.activeDataSet
                    .getInstructionProperties(line);

            switch (properties.getRowType()) {
                case ARM32:
                case ARM64:
                case THUMB: {
                    currentImageAndInstructions.selection.selectedInstructions().set(Math.toIntExact(line));
                    // An instruction with an original source location also selects every
                    // instruction in its symbol's range that has an equal original location, so
                    // all code from that source line in the function is marked.
                    final SourceLocation location = properties.getOriginalSourceLocation();
                    if (location != null) {
                        final Symbol symbol = properties.getSymbol();
                        final InstructionRange instructionsRange = symbol.instructionRange;
                        if (instructionsRange != null && instructionsRange.count() > 0) {
                            currentImageAndInstructions.activeDataSet.forEachInstruction(instructionsRange.fromIndex(),
                                    instructionsRange.count(), false, (index, rowDataAccessor) -> {
                                        // Returning false ends the walk once indexes pass the int
                                        // range a BitSet can hold.
                                        if (index > Integer.MAX_VALUE) {
                                            return false;
                                        }
                                        if (NullChecking.equalsNullable(location,
                                                rowDataAccessor.getRowProperties().getOriginalSourceLocation())) {
                                            currentImageAndInstructions.selection.selectedInstructions().set(Math.toIntExact(index));
                                        }
                                        return true;
                                    });
                        }
                    }
                    mOwner.getSourcePanel().refreshInstructionSelection();
                    break;
                }
                // Data and gap rows leave the selection empty and do not notify the source panel.
                case DATA:
                case NONE:
                    break;
                case SYMBOL_LABEL: {
                    final Symbol symbol = properties.getSymbol();
                    InstructionRange instructionsRange = symbol.instructionRange;
                    if (instructionsRange != null) {
                        // A label row selects its symbol's whole range, end exclusive and capped
                        // at Integer.MAX_VALUE; a range from 100 with count 40 sets bits 100 to
                        // 139.
                        long max = Math.min(instructionsRange.count() + instructionsRange.fromIndex(),
                                Integer.MAX_VALUE);
                        if (instructionsRange.fromIndex() < max) {
                            currentImageAndInstructions.selection.selectedInstructions().set(
                                    Math.toIntExact(instructionsRange.fromIndex()),
                                    Math.toIntExact(max));
                            mOwner.getSourcePanel().refreshInstructionSelection();
                        }
                    }
                    break;
                }
                default:
                    throw new AssertionError(properties.getRowType());
            }
        }
        redraw();
    }

    /**
     * With no active state there is nothing to select, so only the cursor is reset.
     */
    private void selectLineIf(CodeTabSelectionModel.@Nullable ActiveImageProperties currentImageAndInstructions,
            int line) {
        if (currentImageAndInstructions != null) {
            selectLine(currentImageAndInstructions, line);
        } else {
            mLastSelection = -1;
            redraw();
        }
    }

    /**
     * Clamps the requested top row to 0 through the slider maximum before scrolling and
     * repainting.
     */
    private void setScrollPosition(int pos) {
        if (pos < 0) {
            pos = 0;
        }
        int max = getVerticalSlider().getMaximum();
        if (pos > max) {
            pos = max;
        }
        getVerticalSlider().setSelection(pos);
        wasScrolled();
        adjustSliders();
        redraw();
    }

    /**
     * Sizes each column as the larger of its header and a sample content width; character counts
     * are scaled by mCharWidth. Returns the row count for computeSize.
     */
    private int updateColumnSizes() {
        Pair<InstructionCounterCodeColumnsWithMetadata, CodeTabSelectionModel.ActiveImageProperties> currentSelectionState = getCheckedActiveSelectionState();
        InstructionCounterCodeColumnsWithMetadata currentCounter = currentSelectionState != null
                ? currentSelectionState.first
                : null;
        final CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = currentSelectionState != null
                ? currentSelectionState.second
                : null;
        @NonNull
        Analysis analysis = this.mOwner.getAnalysis();
        @NonNull
        String counterTitle = currentCounter != null ? currentCounter.getTitle() : "";
        IInstructionCounterSource source = currentCounter != null ? currentCounter.source : null;
        // Length of the longest function name from the counter source, 0 without a counter.
        int largestFunctionName = source != null ? (source.getLargestFunctionName().length()) : 0;
        boolean has64BitAddresses = currentImageAndInstructions != null
                ? currentImageAndInstructions.selection.imageFile().is64bit
                : false;
        this.mColumnSizes[COL_COUNTER_VALUE] = getBestSize(counterTitle,
                PercentageCell.getMinimumContentWidth(Fonts.getSource(), false) + 50);
        this.mColumnSizes[COL_INLINE] = mInlineImage.getBounds().width;
        // A sample address formatted from -1L for 64-bit images and from the int -1 otherwise sets
        // the address column's content width.
        this.mColumnSizes[COL_ADDRESS] = getBestSize(CodeMessages.ADDRESS, has64BitAddresses
                ? NumberUtils.formatAddress(-1L)
                : NumberUtils.formatAddress(-1));
        this.mColumnSizes[COL_OPCODE] = getBestSize(CodeMessages.OPCODE, NumberUtils.formatHex(-1, 8, false));
        // largestFunctionName + 50 is at least 50, so the minimum always picks 48 characters; the
        // target column uses up to 120 characters, such as 30 + 16 = 46 for a 30-character name.
        this.mColumnSizes[COL_DISASM] = getBestSize(CodeMessages.DISASM,
                Math.min(48, largestFunctionName + 50) * this.mCharWidth);
        this.mColumnSizes[COL_TARGET_SYMBOL] = getBestSize(CodeMessages.DISASM_TARGET,
                Math.min(120, largestFunctionName + 16) * this.mCharWidth);
        // Both location columns allow six characters more than the longest file name known to the
        // instruction counter model.
        this.mColumnSizes[COL_ORIGINAL_LOC] = getBestSize(CodeMessages.ORIGINAL_LOCATION, (6
                + analysis.getInstructionCounterModel().getLargestFileName().length()) * this.mCharWidth);
        this.mColumnSizes[COL_INLINE_LOC] = getBestSize(CodeMessages.INLINE_LOCATION, (6
                + analysis.getInstructionCounterModel().getLargestFileName().length()) * this.mCharWidth);
        return DisasmPanel.safeInstructionCount(currentImageAndInstructions);

    }

    private void updateSizes() {
        Font font = Fonts.getSource();
        mCharWidth = FontInfo.get(font).getMaxWidth();
        // Row height is the taller of the source font and the inline icon, plus 2 pixels.
        mLineHeight = Math.max(FontInfo.get(font).getHeight(), mInlineImage.getBounds().height) + 2;
        mHeaderLineHeight = FontInfo.get(Fonts.getNormal()).getHeight();
        updateColumnSizes();
        // Passes this panel as the Runnable, so run() and refocus apply the new sizes to the
        // sliders.
        ConsolidatedUIExec.exec(this, null, this, false);
    }

    public boolean isActiveImage(@NonNull ImageFile newImage) {
        // Uses the stored image properties directly, without the source check, and compares image
        // files with equals; false when no image is active.
        CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = activeImageProperties;
        if (currentImageAndInstructions == null) {
            return false;
        }
        return currentImageAndInstructions.selection.imageFile().equals(newImage);
    }

    public void clearSelectedLines() {
        CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = activeImageProperties;
        if (currentImageAndInstructions == null) {
            return;
        }
        // Only repaints when something was actually selected, and resets the cursor with it.
        if (!currentImageAndInstructions.selection.selectedInstructions().isEmpty()) {
            currentImageAndInstructions.selection.selectedInstructions().clear();
            mLastSelection = -1;
            redraw();
        }
    }

    /**
     * Copies the given bits into the existing BitSet so other holders of the selection see the
     * change; the cursor goes to the first bit and the view scrolls to the last.
     */
    public void updateSelectedLines(@NonNull BitSet newInstructionIndexes) {
        CodeTabSelectionModel.ActiveImageProperties currentImageAndInstructions = activeImageProperties;
        if (currentImageAndInstructions == null) {
            return;
        }
        currentImageAndInstructions.selection.selectedInstructions().clear();
        currentImageAndInstructions.selection.selectedInstructions().or(newInstructionIndexes);
        mLastSelection = newInstructionIndexes.nextSetBit(0);
        showLine(newInstructionIndexes.length() - 1);
        redraw();
    }

    /**
     * Where the current press started: on the down badge, on the up badge, or elsewhere.
     */
    private enum MouseState {
        MORE_DOWN, MORE_UP, NORMAL
    }

    /**
     * One Select Instructions entry: either a whole symbol through instructionRange or the indexes
     * for one target address, plus the image properties and selection captured when the menu was
     * built, which handleCommand writes into.
     */
    private record SelectInstructionsMenuAction(
            CodeTabSelectionModel.@NonNull ActiveImageProperties currentImageProperties,
            CodeTabSelectionModel.@NonNull ActiveSelection selection,
            @NonNull Symbol symbol,
            long address,
            long @Nullable [] instructionIndexes,
            @Nullable InstructionRange instructionRange) { }
}
