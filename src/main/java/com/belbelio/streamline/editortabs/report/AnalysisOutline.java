/*
 * Outline tied to an Analysis that turns selections made elsewhere into row selections. A
 * ReadOnlyStdSelection goes straight to the base class, while any other selection is handed to the
 * configured ISelectionMatcher, which extracts a set of selected items plus a predicate comparing
 * a row's model object with that set. selectionConsumer then walks every row tree through
 * collectMatches, selects the matches and later scrolls them into view on the UI thread. The
 * matcher's static factories cover functions, call paths, call-path functions, source files, or
 * nothing.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractable;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.IAnalysisProvider;
import com.belbelio.streamline.model.iterable.CallPathSelectionIterator;
import com.belbelio.streamline.model.iterable.FunctionSelectionIterator;
import com.belbelio.streamline.model.iterable.SelectionIterator;
import com.belbelio.streamline.model.iterable.SourceFileSelectionIterator;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.selection.ReadOnlyStdSelection;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class AnalysisOutline<T extends IExtractable> extends Outline<EnumColumn<T>> implements IAnalysisProvider {

    /**
     * T is the row model type and U the type of item extracted from the selection; an
     * implementation passes the item set and a row predicate to the consumer, or may not call it
     * at all.
     */
    @FunctionalInterface
    public static interface ISelectionMatcher<T, U> {

        static @NonNull ISelectionMatcher<FunctionRowValue, ReferencedSymbol> forFunctionView() {
            return (selection, analysis, consumer) -> consumer.accept(
                    SelectionIterator.toSet(new FunctionSelectionIterator(selection)),
                        mappedSetContains(e -> e.getReferencedSymbol()));
        }

        static @NonNull ISelectionMatcher<CallPathFunctionRowValue, ReferencedSymbol> forCallPathFunctions() {
            return (selection, analysis, consumer) -> {
                // Functions reached through selected call paths are merged into the directly
                // selected functions, so a row matches if either source names its symbol; call
                // paths without a symbol are skipped.
                final Set<@NonNull CallPathNode> callpathSet = SelectionIterator.toSet(new CallPathSelectionIterator(selection, analysis));
                final Set<@NonNull ReferencedSymbol> functionSet = SelectionIterator.toSet(new FunctionSelectionIterator(selection));
                callpathSet.forEach(e -> {
                    final ReferencedSymbol f = e.symbol;
                    if (f != null) {
                        functionSet.add(f);
                    }
                });
                consumer.accept(functionSet, mappedSetContains(e -> e.getReferencedSymbol()));
            };
        }

        static @NonNull ISelectionMatcher<CallPathRowValue, CallPathNode> forCallPaths() {
            return (selection, analysis, consumer) -> consumer.accept(
                    SelectionIterator.toSet(new CallPathSelectionIterator(selection, analysis)),
                    mappedSetContains(e -> e.getCallPathNode()));
        }

        static @NonNull ISelectionMatcher<ReferencedSymbol, ReferencedSymbol> forFunctions() {
            return (selection, analysis, consumer) -> consumer.accept(
                    SelectionIterator.toSet(new FunctionSelectionIterator(selection)),
                        ISelectionMatcher::setContains);
        }

        static @NonNull ISelectionMatcher<SourceFile,SourceFile> forSourceFiles() {
            return (selection, analysis, consumer) -> consumer.accept(
                    SelectionIterator.toSet(new SourceFileSelectionIterator(selection)),
                        ISelectionMatcher::setContains);
        }

        static <T,U> @NonNull ISelectionMatcher<T, U> forNone() {
            // Never calls the consumer, so a non-ReadOnlyStdSelection leaves the current selection
            // as it is.
            return (selection, analysis, consumer) -> {};
        }

        private static <T> boolean setContains(@NonNull T val, @NonNull Set<@NonNull T> set) {
            return set.contains(val);
        }

        /**
         * Maps the row value to its key, then scans the set for an equal element with equals.
         */
        private static<T,U> @NonNull BiPredicate<@NonNull T, @NonNull Set<@NonNull U>> mappedSetContains(@NonNull Function<@NonNull T, @NonNull U> mapper) {
            return (v, s) -> {
                final U f = mapper.apply(v);
                for (U e : s) {
                    if (f.equals(e)) {
                        return true;
                    }
                }
                return false;
            };
        }

        void applySelection(@NonNull ISelection selection, @NonNull Analysis analysis,
                @NonNull BiConsumer<@NonNull Set<@NonNull U>, @NonNull BiPredicate<@NonNull T, @NonNull Set<@NonNull U>>> consumer);
    }

    /**
     * Depth-first with children visited before their parent, so descendants appear in the list
     * before their ancestors; disclose is called on each match.
     */
    private static <T extends IExtractable,U> void collectMatches(@NonNull List<@NonNull Row<EnumColumn<T>>> rows,
            final @NonNull Set<@NonNull U> selectedItems, final @NonNull Row<EnumColumn<T>> row,
            final @NonNull BiPredicate<@NonNull T, @NonNull Set<@NonNull U>> predicate) {

        if (row.hasChildren()) {
            for (final Row<EnumColumn<T>> child : NullChecking.neverNull(row.getChildren())) {
                collectMatches(rows, selectedItems, child, predicate);
            }
        }
        // Every row is cast to ReportRow to read its model object.
        if (predicate.test(((ReportRow<T>)row).getModelObject(), selectedItems)) {
            rows.add(row);
            row.disclose();
        }
    }

    private final @NonNull Analysis analysis;

    private final @NonNull ISelectionMatcher<T,?> selectionMatcher;

    public AnalysisOutline(@NonNull Analysis analysis, @NonNull Composite parent,
                @NonNull OutlineModel<EnumColumn<T>> model, @NonNull ISelectionMatcher<T,?> selectionMatcher, boolean showIndent) {
        super(parent, model, false, showIndent);
        this.analysis = analysis;
        this.selectionMatcher = selectionMatcher;
    }

    @Override
    public @Nullable Analysis getAnalysis() {
        return analysis;
    }

    @Override
    public void setSelection(ISelection selection) {
        // A null selection is ignored.
        if (selection == null) {
            return;
        } else if (selection instanceof ReadOnlyStdSelection) {
            super.setSelection(selection);
        } else {
            selectionMatcher.applySelection(selection, analysis, this::selectionConsumer);
        }
    }

    private <U> void selectionConsumer(final @NonNull Set<@NonNull U> selectedItems,
            final @NonNull BiPredicate<@NonNull T, @NonNull Set<@NonNull U>> predicate) {

        // An empty item set leaves the current selection unchanged rather than clearing it.
        if (!selectedItems.isEmpty()) {

            final OutlineModel<EnumColumn<T>> model = getModel();
            final ArrayList<Row<EnumColumn<T>>> rows = new ArrayList<>();
            for (final Row<EnumColumn<T>> row : model.getTopLevelRows()) {
                collectMatches(rows, selectedItems, row, predicate);
            }

            model.select(rows, false);

            final Display display = getDisplay();
            if (display != null) {
                // Scrolling runs in a later event-loop turn, and the widget may have been disposed
                // by then, hence the check.
                display.asyncExec(() -> {
                    if (!isDisposed()) {
                        scrollSelectionIntoView(true);
                    }
                });
            }
        }
    }
}
