/*
 * Builds the editing form for one custom chart inside a four-column group: a name field,
 * composition and rendering combos, four check boxes and a column of series editors. It reads the
 * form back as a CustomChart. The constructor fills the form from the given chart, or from
 * defaults with one blank series. After that, the remove, add and name controls and the calls to
 * removeSeries and notifySeriesChanged all reach the registered change listeners through
 * fireChanged. Combo positions map to values through the compositions array and renderingTypes(),
 * so both must stay in the order their combo items were added. The remove button disposes this
 * widget itself, and isValid and getCustomChart read live SWT widgets, so neither may be called
 * after that.
 */
package com.belbelio.streamline.barmancfg.wizard.custcounters;

import com.belbelio.streamline.barmancfg.configuration.CustomChart;
import com.belbelio.streamline.barmancfg.configuration.CustomChartSeries;
import com.belbelio.streamline.barmancfg.wizard.BarmanWizardMessages;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Entry of one custom chart: its name, how its series are drawn, and its series.
 */
public class CustomChartWidget extends Composite {
    private final @NonNull Text nameText;
    private final @NonNull Combo compositionCombo;
    private final @NonNull Combo renderingCombo;
    private final @NonNull Button averageSelectionButton;
    private final @NonNull Button averageCoresButton;
    private final @NonNull Button percentageButton;
    private final @NonNull Button perCpuButton;
    private final @NonNull Composite seriesComposite;
    /**
     * Series editors in display order, which is also the order getCustomChart emits them in. In
     * this class only removeSeries takes entries out.
     */
    private final @NonNull List<@NonNull CustomChartSeriesWidget> seriesWidgets = new ArrayList<>();
    /**
     * Run in registration order by fireChanged. No listener can exist before the constructor
     * returns, so the initial fill notifies nobody.
     */
    private final @NonNull List<@NonNull Runnable> changeListeners = new ArrayList<>();
    /**
     * The compositions whose canBeSwitchedTo is true, in enum order. Element i matches combo item
     * i, and selectComposition and getCustomChart rely on that to translate between position and
     * value.
     */
    private final @NonNull SeriesComposition @NonNull [] compositions;

    /**
     * @param initialValue the chart to show, or null for a new one
     */
    public CustomChartWidget(@NonNull Composite parent, @Nullable CustomChart initialValue) {
        super(parent, SWT.NONE);
        // fillDefaults adds no margins, so the group sits flush in this composite.
        GridLayoutFactory.fillDefaults().applyTo(this);
        final Group group = new Group(this, SWT.NONE);
        // The four columns give these rows: label, name text spanning two, remove button; then
        // label, combo, label, combo; then check boxes spanning two columns each, two per row.
        GridLayoutFactory.swtDefaults().numColumns(4).applyTo(group);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(group);

        new Label(group, SWT.NONE).setText(BarmanWizardMessages.PAGE_4_LABEL_CHART_NAME);
        nameText = new Text(group, SWT.BORDER);
        nameText.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_NAME_INPUT);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(nameText);
        final Button removeButton = new Button(group, SWT.PUSH);
        removeButton.setText(BarmanWizardMessages.PAGE_4_LABEL_REMOVE_CHART);
        // Removes the whole chart, not a series. The parent is captured before dispose because
        // getParent fails on a disposed widget. The parent is then laid out so the gap closes
        // before listeners hear of the change.
        removeButton.addListener(SWT.Selection, e -> {
            final Composite owner = getParent();
            dispose();
            owner.layout(true, true);
            fireChanged();
        });

        new Label(group, SWT.NONE).setText(BarmanWizardMessages.PAGE_4_LABEL_SERIES_COMPOSITION);
        compositionCombo = new Combo(group, SWT.READ_ONLY);
        // Only compositions that can be switched to are offered. The same filtered list becomes
        // compositions, so combo index and array index stay aligned.
        final List<@NonNull SeriesComposition> switchable = new ArrayList<>();
        for (SeriesComposition composition : SeriesComposition.values()) {
            if (composition.canBeSwitchedTo()) {
                switchable.add(composition);
                compositionCombo.add(composition.getPresentationName());
            }
        }
        compositions = switchable.toArray(new SeriesComposition[switchable.size()]);
        new Label(group, SWT.NONE).setText(BarmanWizardMessages.PAGE_4_LABEL_RENDERING_TYPE);
        renderingCombo = new Combo(group, SWT.READ_ONLY);
        // The items follow renderingTypes() order, so index 0 is FILLED, 1 is LINE and 2 is BAR.
        for (GraphRenderingType type : renderingTypes()) {
            renderingCombo.add(type.getPresentationName());
        }

        averageSelectionButton = createCheck(group, BarmanWizardMessages.PAGE_4_LABEL_AVERAGE_SELECTION);
        averageCoresButton = createCheck(group, BarmanWizardMessages.PAGE_4_LABEL_AVERAGE_CORES);
        percentageButton = createCheck(group, BarmanWizardMessages.PAGE_4_LABEL_PERCENTAGE);
        perCpuButton = createCheck(group, BarmanWizardMessages.PAGE_4_LABEL_PER_CPU);

        // Holds one series editor per series and spans all four columns, so each series gets the
        // full width.
        seriesComposite = new Composite(group, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(seriesComposite);
        GridDataFactory.fillDefaults().grab(true, false).span(4, 1).applyTo(seriesComposite);
        final Button addButton = new Button(group, SWT.PUSH);
        addButton.setText(BarmanWizardMessages.PAGE_4_LABEL_ADD_SERIES);
        addButton.addListener(SWT.Selection, e -> {
            // A null series gives a blank entry, so isValid stays false until the user completes
            // it.
            addSeries(null);
            fireChanged();
        });

        if (initialValue != null) {
            nameText.setText(initialValue.getName());
            selectComposition(initialValue.getSeriesComposition());
            // indexOf falls back to 0, so a stored rendering type other than FILLED, LINE or BAR
            // shows as FILLED.
            renderingCombo.select(indexOf(renderingTypes(), initialValue.getRenderingType()));
            averageSelectionButton.setSelection(initialValue.isAverageSelection());
            averageCoresButton.setSelection(initialValue.isAverageCores());
            percentageButton.setSelection(initialValue.isPercentage());
            perCpuButton.setSelection(initialValue.isPerCpu());
            for (CustomChartSeries series : initialValue.getSeries()) {
                addSeries(series);
            }
        } else {
            // A new chart starts with the default composition and rendering and one blank series.
            // isValid remains false until a non-blank name is typed and that series is valid.
            selectComposition(SeriesComposition.DEFAULT);
            renderingCombo.select(indexOf(renderingTypes(), GraphRenderingType.DEFAULT));
            addSeries(null);
        }
        // Registered only after the initial setText, so filling the form does not itself report a
        // change.
        nameText.addModifyListener(e -> fireChanged());
    }

    /** The rendering types the agent can declare. */
    private static @NonNull GraphRenderingType @NonNull [] renderingTypes() {
        // Builds a new array on each call in a fixed order. The combo items and the index lookup
        // in getCustomChart both depend on this order.
        return new GraphRenderingType[] { GraphRenderingType.FILLED, GraphRenderingType.LINE, GraphRenderingType.BAR };
    }

    /**
     * Compares by identity, which suits enum constants, and returns 0 instead of -1 when the value
     * is absent or null, so a combo always gets a selection. For example, BAR in {FILLED, LINE,
     * BAR} gives 2, and null gives 0.
     */
    private static int indexOf(Object @NonNull [] values, Object value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    private void selectComposition(@NonNull SeriesComposition composition) {
        // A composition that cannot be switched to is not in compositions, so the first offered
        // item is selected instead.
        compositionCombo.select(indexOf(compositions, composition));
    }

    private @NonNull Button createCheck(@NonNull Composite group, @NonNull String text) {
        final Button button = new Button(group, SWT.CHECK);
        button.setText(text);
        // Spanning two of the four columns puts two check boxes on each row.
        GridDataFactory.fillDefaults().span(2, 1).applyTo(button);
        return button;
    }

    private void addSeries(@Nullable CustomChartSeries series) {
        // This chart is passed as the owner and seriesComposite as the SWT parent. A null series
        // makes a blank entry.
        final CustomChartSeriesWidget widget = new CustomChartSeriesWidget(this, series, seriesComposite);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(widget);
        seriesWidgets.add(widget);
        // The layout is redone from this widget down so the new row gets space. Callers decide
        // whether to fire a change; the constructor does not.
        layout(true, true);
    }

    /**
     * Takes the series away from the chart.
     */
    public void removeSeries(@NonNull CustomChartSeriesWidget widget) {
        // The widget leaves the list before it is disposed, so isValid and getCustomChart never
        // read a disposed series. Removing the last series makes the chart invalid.
        seriesWidgets.remove(widget);
        widget.dispose();
        layout(true, true);
        fireChanged();
    }

    /**
     * Told by a series widget when its entry changes.
     */
    public void notifySeriesChanged(@NonNull CustomChartSeriesWidget widget) {
        // The widget argument is not used; any series change is forwarded as a change of the
        // chart.
        fireChanged();
    }

    public void addChangeListener(@NonNull Runnable listener) {
        changeListeners.add(listener);
    }

    private void fireChanged() {
        // A listener that throws stops the listeners registered after it.
        changeListeners.forEach(Runnable::run);
    }

    /**
     * A chart needs a name and at least one series, and every series must be valid.
     */
    public boolean isValid() {
        // A name of only spaces counts as empty, and a chart with no series fails before any
        // series is checked.
        if (nameText.getText().trim().isEmpty() || seriesWidgets.isEmpty()) {
            return false;
        }
        return seriesWidgets.stream().allMatch(CustomChartSeriesWidget::isValid);
    }

    public @NonNull CustomChart getCustomChart() {
        final List<@NonNull CustomChartSeries> series = new ArrayList<>();
        for (CustomChartSeriesWidget widget : seriesWidgets) {
            series.add(widget.getCustomChartSeries());
        }
        // A combo with no selection gives -1, which is passed on as null. Any other index maps
        // through the same arrays that filled the combos. The name is trimmed, matching the check
        // in isValid.
        final int composition = compositionCombo.getSelectionIndex();
        final int rendering = renderingCombo.getSelectionIndex();
        return new CustomChart(nameText.getText().trim(), composition >= 0 ? compositions[composition] : null,
                rendering >= 0 ? renderingTypes()[rendering] : null, Boolean.valueOf(averageSelectionButton.getSelection()),
                Boolean.valueOf(averageCoresButton.getSelection()), Boolean.valueOf(percentageButton.getSelection()),
                Boolean.valueOf(perCpuButton.getSelection()), series);
    }
}
