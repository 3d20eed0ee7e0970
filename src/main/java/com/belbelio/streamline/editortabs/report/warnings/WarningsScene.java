/*
 * Fills the warnings pop-up with the warnings of one tab and lays them out in a column.
 * loadWarnings drops the old group views, makes one group view per warning type whose tab list
 * holds the tab, and then calls layoutGroups; setFrame calls layoutGroups again so that the groups
 * follow a new width. layoutGroups stacks the groups top to bottom and records the total in
 * mPreferredHeight, which the window reads to size itself.
 */
package com.belbelio.streamline.editortabs.report.warnings;

import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSceneSWT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of the {@link WarningsWindow}: the warnings that concern a tab, one group per
 * warning type, inside a shadowed border.
 */
public class WarningsScene extends ViSceneSWT
{
    private static final double BORDER = 4.0;
    private static final double GAP = 4.0;

    private final WarningsBorderView mBorderView;
    private final List<WarningGroupView> mGroupViews = new ArrayList<WarningGroupView>();
    /**
     * Height before any load: the border above and below with no groups.
     */
    private double mPreferredHeight = 2 * BORDER;

    public WarningsScene(ViRect _frame, ViCanvas _canvas)
    {
        super(_frame, _canvas);
        mBorderView = new WarningsBorderView(baseView(), new ViRect(0.0, 0.0, _frame.size.width, _frame.size.height));
    }

    /**
     * Shows the warnings whose type concerns the tab, grouped by type in the order first met.
     */
    public void loadWarnings(IWarnings _warnings, EditorTabID _tabID)
    {
        // Old groups are cleared and removed first so that reloading for another tab does not
        // leave views from the last load.
        for (WarningGroupView groupView : mGroupViews)
        {
            groupView.clear();
            baseView().removeSubview(groupView);
        }
        mGroupViews.clear();

        double width = frame().size.width - 2 * BORDER;
        // A LinkedHashMap keeps the groups in the order their type is first met among the items.
        Map<Warnings.WarningType, WarningGroupView> groups = new LinkedHashMap<Warnings.WarningType, WarningGroupView>();
        for (WarningItem item : _warnings.getItems())
        {
            Warnings.WarningType type = item.getType();
            // Warnings whose type does not list this tab are skipped, so a tab with none shows no
            // group.
            if (!Arrays.asList(type.editorTabIDs()).contains(_tabID))
            {
                continue;
            }
            WarningGroupView groupView = groups.get(type);
            if (groupView == null)
            {
                // The height of 20 is only a start; layoutGroups sets each group's real height.
                groupView = new WarningGroupView(baseView(), new ViRect(BORDER, BORDER, width, 20.0), type);
                groups.put(type, groupView);
                mGroupViews.add(groupView);
            }
            groupView.addWarning(item);
        }
        layoutGroups();
        forceRedraw();
    }

    /**
     * @return the height that shows every group
     */
    public double getPreferredHeight()
    {
        return mPreferredHeight;
    }

    private void layoutGroups()
    {
        double width = frame().size.width - 2 * BORDER;
        double y = BORDER;
        for (WarningGroupView groupView : mGroupViews)
        {
            // The width is set first, as the warnings' heights follow it.
            groupView.setFrame(new ViRect(BORDER, y, width, 20.0));
            groupView.setFrame(new ViRect(BORDER, y, width, groupView.getTotalHeight()));
            y += groupView.getFrame().size.height + GAP;
        }
        // The last gap is taken back and the bottom border added; for groups 30 and 50 high, y
        // runs 4, 38, 92, giving 92 - 4 + 4 = 92. With no groups it comes to 4.
        mPreferredHeight = y - GAP + BORDER;
    }

    @Override
    public void setFrame(ViRect _frame)
    {
        super.setFrame(_frame);
        // The border view is kept at the scene's full size before the groups are laid out again.
        mBorderView.setFrame(new ViRect(0.0, 0.0, _frame.size.width, _frame.size.height));
        layoutGroups();
    }
}
