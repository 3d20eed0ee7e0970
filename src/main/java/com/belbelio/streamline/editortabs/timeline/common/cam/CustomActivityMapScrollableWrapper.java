/*
 * Lays out the custom activity map as three columns: the scrollable map view, a 10-pixel drag
 * separator and a scrollable info panel. The info panel is hidden by giving it a width hint of 0.
 * The view and the info panel share one CAMJobSelectionModel, so both work from the same
 * selection. The wrapper listens to the preference store and responds to theme and debug-label
 * changes. Its listener is removed when the owning content is disposed.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.model.cam.CAMJobSelectionModel;
import com.belbelio.streamline.model.capture.CAMConfig;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.PrecisionLayout;
import com.belbelio.streamline.widget.lightweight.PrecisionLayoutData;
import com.belbelio.streamline.widget.lightweight.ScrollingBlock;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public final class CustomActivityMapScrollableWrapper extends Block implements IPropertyChangeListener {

    private @NonNull CustomActivityMapViewPanel mCAMsPanel;
    private @NonNull ScrollingBlock infoPanelScroller;
    private @NonNull CustomActivityMapInfoPanel camInfoPanel;
    private @NonNull Block seperator;
    private @NonNull ScrollingBlock mCamScrollBlock;

    public CustomActivityMapScrollableWrapper(@NonNull BaseTimelineContent content,
            @NonNull ICAMDataProvider provider, @NonNull CAMConfig config) {

        setLayout(new PrecisionLayout().setColumns(3));
        // One model instance is passed to both panels so they share the same selection.
        final CAMJobSelectionModel camJobSelectionModel = new CAMJobSelectionModel();
        mCAMsPanel = new CustomActivityMapViewPanel(content, provider, config, camJobSelectionModel);
        mCAMsPanel.pack();

        mCamScrollBlock = new ScrollingBlock(mCAMsPanel);
        mCamScrollBlock.setLayoutData(new PrecisionLayoutData().setGrabSpace(true).setFill().setMinimumHeight(0)
                .setMinimumWidth(0));
        add(mCamScrollBlock);

        camInfoPanel = new CustomActivityMapInfoPanel(content, provider, camJobSelectionModel, mCAMsPanel);
        camInfoPanel.pack();
        camInfoPanel.setCAMPanelBackground();

        // The tracker is bound to the info panel, and the separator forwards its drag events to
        // it.
        final CustomActivityMapInfoPanel.CAMInfoPanelMouseTracker camInfoPanelMouseTracker = camInfoPanel.new CAMInfoPanelMouseTracker(
                camInfoPanel);
        seperator = new Block() {
            @Override
            protected void mouseDrag(Point where, int button, int modifier) {
                camInfoPanelMouseTracker.mouseDrag(where, modifier);
            }

            @Override
            protected void mouseMove(Point where, int modifier) {
                // Hovering the separator shows a horizontal resize cursor; without a display the
                // cursor is reset.
                int cursorID = SWT.CURSOR_SIZEWE;
                Display display = getDisplay();
                if (display != null) {
                    Cursor cursor = display.getSystemCursor(cursorID);
                    setCursor(cursor);
                } else {
                    setCursor(null);
                }

            }
        };

        seperator.setLayoutData(new PrecisionLayoutData().setGrabVerticalSpace(true).setGrabHorizontalSpace(false)
                .setFill().setMinimumHeight(0).setMinimumWidth(0).setWidthHint(10));
        add(seperator);

        infoPanelScroller = new ScrollingBlock(camInfoPanel);
        // A width hint of 0 starts the info panel hidden; toogleInfoPanel treats that value as the
        // hidden state.
        infoPanelScroller.setLayoutData(new PrecisionLayoutData().setWidthHint(0));
        infoPanelScroller.setHorizontalExpansion(ScrollingBlock.Expansion.SIZE_OF_VIEWPORT);
        add(infoPanelScroller);

        camInfoPanel.updateJobInfo();

        StreamlinePlugin.getInstance().getPreferenceStore().addPropertyChangeListener(this);
        // The registration ends when the content holding the wrapper is disposed.
        content.addDisposeListener(event -> StreamlinePlugin.getInstance().getPreferenceStore().removePropertyChangeListener(this));
    }

    public @NonNull Point getScrollOffset() {
        return mCamScrollBlock.getViewOffset();
    }

    public final CustomActivityMapViewPanel getCAMsPanel() {
        return mCAMsPanel;
    }

    /**
     * Reads the hidden state from the width hint and swaps between 0 and 300. Fresh layout data
     * replaces the old, and layout() applies it.
     */
    public void toogleInfoPanel() {
        boolean isHidden = ((PrecisionLayoutData) infoPanelScroller.getLayoutData()).getWidthHint() == 0;
        infoPanelScroller.setLayoutData(new PrecisionLayoutData().setFill().setMinimumHeight(0)
                .setMinimumWidth(0).setGrabVerticalSpace(true).setWidthHint(isHidden ? 300 : 0));
        layout();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // A theme change refreshes the info panel background. A debug-label preference change
        // refreshes the job info and repaints the map, because the bars' labels are built from
        // debug labels.
        if ("com.belbelio.streamline.theme_id".equals(event.getProperty())) {
            camInfoPanel.setCAMPanelBackground();
            layout();
        }

        if (StreamlinePreferences.DEBUG_LABEL_PREFERENCES_PROPERTIES.contains(event.getProperty())) {
            camInfoPanel.updateJobInfo();
            mCAMsPanel.repaint();
        }
    }
}
