/*
 * Shows a translucent strip with a category combo box, a name combo box, and Save and Cancel
 * buttons, which stores the current graph configuration as a named snippet in the shared snippet
 * controller. The constructor lays the controls out in one row, and setBounds repeats that layout.
 * CTMupdated rebuilds the background path that draw fills. Every control reports to modified:
 * choosing a category points the name proposals at that category's snippets, and Save or Cancel
 * slides the view off the top. animationComplete then removes the view once mRemoveMe is set. save
 * looks up or creates the category and the snippet, fills the snippet from the configuration view
 * and persists the controller.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.ComboBox;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippet;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetCategory;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetController;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetController_LS;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViButton;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.MessageBox;

public class GraphConfigurationSaveAsSnippetView extends ViView implements ViModifyListener {

    private static final ViColor BACKGROUND_COLOR = new ViColor(0.0, 0.0, 0.0, 0.0);

    // Background path
    private ViPath mBackgroundPath = null;

    private TimelineScene mScene;

    private ViRect mLabelRectName;

    private ComboBox mComboName;

    private ViRect mLabelRectCategory;

    private ComboBox mComboCategory;

    private ViButton mSaveButton;

    private ViButton mCancelButton;

    /**
     * Cleared by the first animationComplete call.
     */
    private boolean mInitializing = true;

    /**
     * Set when Save succeeds or Cancel is pressed, so the next animationComplete detaches this
     * view from its parent after the slide-out finishes.
     */
    private boolean mRemoveMe = false;

    private GraphConfigurationView mConfigurationView;

    private GraphConfigurationCategoryContentProvider mCategoryProposalProvider = new GraphConfigurationCategoryContentProvider();

    /**
     * Name proposals come only from the category last chosen in mComboCategory; modified updates
     * it through setCategory, and a null category yields no proposals.
     */
    private GraphConfigurationSnippetContentProvider mSnippetProposalProvider = new GraphConfigurationSnippetContentProvider();

    // -------------------------------------------------------------------------
    // Initialization
    // -------------------------------------------------------------------------

    public GraphConfigurationSaveAsSnippetView(ViView parentView, ViRect frame, TimelineScene scene,
            GraphConfigurationView configView) {

        super(parentView);
        mScene = scene;
        mConfigurationView = configView;

        // All controls sit on one row at y 20 with height 20. A label is as wide as its text
        // measured in the normal font, and each combo is 150 wide and starts 10 px after its
        // label. For a 60 px label, the label spans x 20 to 80 and the combo spans 90 to 240.
        mLabelRectCategory = new ViRect(20, 20,
                TextMeasurer.getExtent(Fonts.getNormal(), GraphConfigurationSaveAsSnippetView_LS.LABEL_CATEGORY).x, 20);

        mComboCategory = new ComboBox(
                this,
                new ViRect(ViRect.right(mLabelRectCategory) + 10, 20, 150, 20),
                Fonts.getNormal(),
                mScene);
        mComboCategory.setContentProposalProvider(mCategoryProposalProvider);
        mComboCategory.useAlphaNumericProposalChars();
        mComboCategory.setText(GraphConfigurationSaveAsSnippetView_LS.CATEGORY_DEFAULT_TEXT);
        mComboCategory.addListener(this);

        // The name label starts 30 px after the category combo; in the example above that is x
        // 270.
        mLabelRectName = new ViRect(ViRect.right(mComboCategory.getFrame()) + 30, 20,
                TextMeasurer.getExtent(Fonts.getNormal(), GraphConfigurationSaveAsSnippetView_LS.LABEL_NAME).x, 20);

        mComboName = new ComboBox(this, new ViRect(ViRect.right(mLabelRectName) + 10, 20, 150, 20), Fonts.getNormal(),
                mScene);
        mComboName.setContentProposalProvider(mSnippetProposalProvider);
        mComboName.useAlphaNumericProposalChars();
        // The name defaults to the chart's current title, so saving without editing uses that
        // title.
        mComboName.setText(mConfigurationView.getChartTitleTextBox().getText());
        mComboName.addListener(this);

        mSaveButton = new ViButton(this, new ViRect(ViRect.right(mComboName.getFrame()) + 20, 20, 60, 20),
                GraphConfigurationSaveAsSnippetView_LS.BUTTON_SAVE, "");
        mSaveButton.addListener(this);

        // setBounds later places this button 10 px to the right of Save.
        mCancelButton = new ViButton(this, new ViRect(ViRect.right(mComboName.getFrame()) + 20, 20, 60, 20),
                GraphConfigurationSaveAsSnippetView_LS.BUTTON_CANCEL, "");
        mCancelButton.addListener(this);

        // Collects every character but new lines
        char allowedChars[] = new char[254];
        int allowedCount = 0;
        // Codes 10 and 13 are skipped and the later codes shift down, so the 253 remaining codes
        // from 0 to 254 fill slots 0 to 252.
        for (int i = 0; i < 255; ++i) {
            if (i == 10 || i == 13) {
                allowedCount++;
            } else {
                allowedChars[i - allowedCount] = (char) i;
            }
        }

        init(frame);

        // Register for mouse events
        registerForMouseEvents();
        setUpTabIndexes();
        // Focus starts in the category box, which matches tab index 0.
        scene.setFocusView(mComboCategory);
    }

    @Override
    public void dispose() {
        // The background path is released before the superclass dispose.
        mBackgroundPath.dispose();

        super.dispose();
    }

    /**
     * Resets the scene's tab order to category, then name; the buttons get no tab index. modified
     * calls this again whenever a combo event carries the setTabIndex descriptor.
     */
    private void setUpTabIndexes() {
        getScene().clearTabIndexes();
        getScene().setTabIndex(mComboCategory.getTextBox(), 0);
        getScene().setTabIndex(mComboName.getTextBox(), 1);
    }

    /**
     * Returns the first category whose name exactly equals the text, checking user categories
     * before the default snippet categories. When neither has a match it returns null, and the
     * name combo then offers no proposals.
     */
    private GraphConfigSnippetCategory findCategory(String name) {
        GraphConfigSnippetController controller = GraphConfigSnippetController.getInstance();
        for (GraphConfigSnippetCategory category : controller.getCategories()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        for (GraphConfigSnippetCategory category : controller.getDefaultSnippets()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }

        return null;
    }

    public void draw(GC gc, ViRect inRect) {
        // Nothing is drawn until CTMupdated has built the path.
        if (mBackgroundPath != null) {
            setFont(Fonts.getNormal(), gc);
            setForegroundColor(ViColor.whiteColor(), gc);
            setBackgroundColor(BACKGROUND_COLOR, gc);
            // The 0.85 opacity applies to the fill and both labels. Opacity and antialiasing are
            // restored afterwards so that later drawing on the same GC is unaffected.
            setDrawingOpacity(0.85, gc);
            setAntialiasing(true, gc);

            // Background
            fillPath(mBackgroundPath, gc);

            // Labels
            drawStringInRect(gc, GraphConfigurationSaveAsSnippetView_LS.LABEL_CATEGORY, mLabelRectCategory,
                    SWT.RIGHT, false, true);
            drawStringInRect(gc, GraphConfigurationSaveAsSnippetView_LS.LABEL_NAME, mLabelRectName, SWT.RIGHT,
                    false, true);

            setAntialiasing(false, gc);
            setDrawingOpacity(1.0, gc);
        }
    }

    private boolean save() {
        // Make sure there's no issue with other fields
        if (mConfigurationView.isValid()) {
            // Make sure name and category are set
            if (mComboCategory.getText().length() <= 0 || mComboName.getText().length() <= 0) {
                MessageBox alert = new MessageBox(getScene().getCanvas().getShell(), SWT.ICON_ERROR);
                alert.setText(GraphConfigurationSaveAsSnippetView_LS.SAVE_EMPTY_TITLE);
                alert.setMessage(GraphConfigurationSaveAsSnippetView_LS.SAVE_EMPTY_MESSAGE);
                alert.open();

                return false;
            }

            if (mComboCategory.getText().equals(GraphConfigSnippetController_LS.AUTO_GENERATED_CATEGORY)) {
                MessageBox alert = new MessageBox(getScene().getCanvas().getShell(), SWT.ICON_ERROR);
                alert.setText(GraphConfigurationSaveAsSnippetView_LS.SAVE_EMPTY_TITLE);
                alert.setMessage(String.format(GraphConfigurationSaveAsSnippetView_LS.SAVE_CATEGORY_MESSAGE,
                        GraphConfigSnippetController_LS.AUTO_GENERATED_CATEGORY));
                alert.open();

                return false;
            }

            GraphConfigSnippetController controller = GraphConfigSnippetController.getInstance();
            // Check if the category already exists
            GraphConfigSnippetCategory newCategory = null;
            GraphConfigSnippet newSnippet = null;
            // Finds a user category with exactly the typed name and, inside it, a snippet with
            // exactly the typed name. Each loop stops at its first match, so with duplicate names
            // the earliest entry wins.
            for (GraphConfigSnippetCategory category : controller.getCategories()) {
                if (category.getName().equals(mComboCategory.getText())) {
                    newCategory = category;

                    for (GraphConfigSnippet snippet : category.getSnippets()) {
                        if (snippet.getName().equals(mComboName.getText())) {
                            // Overwrite the values
                            newSnippet = snippet;
                            break;
                        }
                    }
                    break;
                }
            }

            // Check if we need to search the system category
            if (newCategory == null && mComboCategory.getText().equals("Sticky Snippets")
                    && !controller.getDefaultSnippets().isEmpty()) {
                // Use the first system category
                newCategory = controller.getDefaultSnippets().get(0);
                // The literal "Sticky Snippets" maps to the first default category only when no
                // user category has that name and at least one default category exists. That
                // category's snippets are searched by name in the same way.
                for (GraphConfigSnippet snippet : newCategory.getSnippets()) {
                    if (snippet.getName().equals(mComboName.getText())) {
                        newSnippet = snippet;
                        break;
                    }
                }
            }
            // If the category didn't exist, create it
            if (newCategory == null) {
                // Reached only for a category name found nowhere; the category that addCategory
                // returns becomes the target.
                newCategory = controller.addCategory(mComboCategory.getText());
            }

            // If the snippet did not exist, create it
            if (newSnippet == null) {
                // A new snippet is generated from the current configuration, named with the typed
                // name and appended to the category.
                newSnippet = mConfigurationView.generateSnippet();
                newSnippet.setName(mComboName.getText());
                newCategory.addSnippet(newSnippet);
            } else {
                // Update the values
                newSnippet.updateWithSnippet(mConfigurationView.generateSnippet());
                // An existing snippet keeps its place in its category but takes the freshly
                // generated values. Its name is set again after the update.
                newSnippet.setName(mComboName.getText());
            }

            // Save the controller
            controller.save(null, false, false);
            // Counts one saved snippet in analytics, after the controller has been saved.
            AnalyticsCollector.addToCount("streamline", "timeline_snippets_save_snippet", 1); //$NON-NLS-1$
            return true;
        } else {

            // Error shown for an invalid configuration; because this branch returns true, modified
            // still slides the strip away.
            MessageBox alert = new MessageBox(getScene().getCanvas().getShell(), SWT.ICON_ERROR);
            alert.setText(GraphConfigurationSaveAsSnippetView_LS.SAVE_ERROR_TITLE);
            alert.setMessage(GraphConfigurationSaveAsSnippetView_LS.SAVE_ERROR_MESSAGE);
            alert.open();

            return true;
        }
    }

    // -------------------------------------------------------------------------
    // Inherited public methods
    // -------------------------------------------------------------------------

    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // The bounds are a clone of the frame, and setBounds re-lays out the children from them.
        setBounds(frame.clone(true, true, false, false));
    }

    /**
     * Rebuilds the constructor's single-row layout, measuring the label widths again. Cancel goes
     * 10 px to the right of Save: Save at x 500 to 560 puts Cancel at 570 to 630.
     */
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);

        mLabelRectCategory = new ViRect(20, 20,
                TextMeasurer.getExtent(Fonts.getNormal(), GraphConfigurationSaveAsSnippetView_LS.LABEL_CATEGORY).x, 20);

        mComboCategory.setFrame(new ViRect(ViRect.right(mLabelRectCategory) + 10, 20, 150, 20));

        mLabelRectName = new ViRect(ViRect.right(mComboCategory.getFrame()) + 30, 20,
                TextMeasurer.getExtent(Fonts.getNormal(), GraphConfigurationSaveAsSnippetView_LS.LABEL_NAME).x, 20);
        mComboName.setFrame(new ViRect(ViRect.right(mLabelRectName) + 10, 20, 150, 20));

        mSaveButton.setFrame(new ViRect(ViRect.right(mComboName.getFrame()) + 20, 20, 60, 20));
        mCancelButton.setFrame(new ViRect(ViRect.right(mSaveButton.getFrame()) + 10, 20, 60, 20));
    }

    /**
     * Creates the path once and clears it on later calls, then traces the outline. The outline
     * runs along the top edge at y 0, down the right edge to RADIUS above the bottom, through an
     * arc, back along the bottom edge to x RADIUS, through a second arc, and then closes.
     */
    public void CTMupdated() {
        // Create path if necessary
        if (mBackgroundPath == null) {
            mBackgroundPath = new ViPath(this);
        } else {
            mBackgroundPath.clear();
        }

        final double RADIUS = 5;
        mBackgroundPath.moveToPoint(new ViPoint(0, 0));
        mBackgroundPath.addLineToPoint(new ViPoint(ViRect.right(getBounds()), 0));
        mBackgroundPath.addLineToPoint(new ViPoint(ViRect.right(getBounds()), ViRect.bottom(getBounds()) - RADIUS));
        mBackgroundPath.addArc((float) 10, (float) 10, 0, -90, false);
        mBackgroundPath.addLineToPoint(new ViPoint(RADIUS, ViRect.bottom(getBounds())));
        mBackgroundPath.addArc((float) 10, (float) 10, 270, -90, false);
        mBackgroundPath.closePath();
    }

    public void animationComplete() {
        if (mInitializing) {
            mInitializing = false;
        }

        if (mRemoveMe) {
            // Runs after the slide-out started by Save or Cancel, so the view leaves its parent
            // only once it is off the top.
            parent().removeSubview(this);
        }
    }

    // -------------------------------------------------------------------------
    // ViModifyListener implementation
    // -------------------------------------------------------------------------

    public void modified(ViEvent event) {
        // Events that carry an eventObject come from the combos. setTabIndex restores this strip's
        // tab order, and a descriptor ending in showList sets the configuration container's
        // z-order to 0. The Save and Cancel buttons are handled next. Any other event from the
        // category combo re-targets the name proposals through findCategory.
        if (event.eventObject != null) {
            if (event.eventObject.getDescriptor().equals("setTabIndex")) {
                setUpTabIndexes();
            } else if (event.eventObject.getDescriptor().endsWith("showList")) {
                mConfigurationView.getContainer().setZOrder(0);
            }
        } else if (event.widget == mCancelButton) {
            // Moves the frame up by its own height, so a 60-high frame goes to y -60 and sits
            // above the parent's top edge. The configuration text boxes are re-enabled, the dialog
            // is reported cancelled, and the scene animates with 250.
            ViRect frame = getFrame().clone();
            frame.point.y = -frame.size.height;

            mRemoveMe = true;
            animator().setFrame(frame);

            mConfigurationView.enableAllTextBoxes(true);
            mConfigurationView.CancelSaveDialog();
            mScene.animate(250);
        } else if (event.widget == mSaveButton) {
            // Closes the strip the same way as Cancel, but only when save returns true; after a
            // refused save the strip stays open so the user can correct the fields.
            if (save()) {
                ViRect frame = getFrame().clone();
                frame.point.y = -frame.size.height;

                mRemoveMe = true;
                animator().setFrame(frame);

                mConfigurationView.enableAllTextBoxes(true);
                mConfigurationView.CancelSaveDialog();
                mScene.animate(250);
            }
        } else if (event.view == mComboCategory) {
            // Update the snippet list
            mSnippetProposalProvider.setCategory(findCategory(mComboCategory.getText()));
        }
    }

}
