package com.belbelio.streamline.visionwidgets;

import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViTransformationMatrix;
import com.belbelio.streamline.vision.ViView;

/**
 * Base class for widgets drawn inside a vision view.
 */
public abstract class ViWidget extends ViView {

    // model
    protected String mTooltip;

    /**
     * Widget constructor.
     */
    public ViWidget() {
        // call parent constructor
        super();
    }

    /**
     * Widget constructor.
     * 
     * @param parent The parent of the widget.
     * @param frame Initial frame rectangle in the parent's coordinate system.
     */
    public ViWidget(ViView parent, ViRect frame) {
        // call parent constructor
        super(parent);

        // initialize with the given frame
        init(frame);
    }

    /**
     * Initialize the transformation matrices and the frame, and register for
     * mouse events.
     * 
     * @param frame Initial frame rectangle in the parent's coordinate system.
     */
    public void setUp(ViRect frame) {
        // All four matrices are replaced, discarding any previous transformation, before the frame
        // is applied.
        mCTM = new ViTransformationMatrix();
        mTranslationMatrix = new ViTransformationMatrix();
        mScaleMatrix = new ViTransformationMatrix();
        mRotationMatrix = new ViTransformationMatrix();

        // A null frame keeps the current frame. The matrices are still rebuilt and mouse events
        // registered.
        if (frame != null) {
            setFrame(frame);
        }

        updateLocalTransformationMatrices();

        registerForMouseEvents();
    }

    /**
     * Get the default size of the widget.
     */
    public abstract ViSize defaultSize();

    /**
     * Get the current tooltip.
     */
    public String getTooltip() {
        return mTooltip;
    }

    /**
     * Set the tooltip.
     * 
     * @param value The value of the tooltip.
     */
    public void setTooltip(String value) {
        mTooltip = value;
    }

    /**
     * Set the frame rect in the view's parent's coordinate system and update
     * the bounds to match its size.
     * 
     * @param frame Set to the given frame rectangle.
     */
    @Override
    public void setFrame(ViRect frame) {
        // Every frame change passes through setBounds, so subclasses rebuild size-dependent
        // geometry by overriding setBounds.
        super.setFrame(frame);
        setBounds(frame.clone(true, true, false, false));
    }

}
