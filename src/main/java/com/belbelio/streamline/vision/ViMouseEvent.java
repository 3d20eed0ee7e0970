/*
 * Carries one mouse event: a local and a device point, three button flags, a scroll amount, a
 * click count and a state mask. Each of the four constructors first resets every field to a
 * default (fresh points, false buttons, zero counts). It then applies only the values it receives,
 * so any field it does not take keeps its default.
 */
package com.belbelio.streamline.vision;

public class ViMouseEvent {
    // Variables
    private ViPoint mLocalPoint; 
    private ViPoint mDevicePoint;

    private boolean mButton1;
    private boolean mButton2;
    private boolean mButton3;

    private int mScroll;

    private int mClickCount;

    private int mStateMask;

    // Init
    public ViMouseEvent(ViPoint devicePoint, boolean button1, boolean button2, boolean button3, int clickCount, int stateMask) {
    super();

    // Defaults first; the points created here are then replaced by the caller's objects.
    mLocalPoint = new ViPoint();
    mDevicePoint = new ViPoint();

    mButton1 = false;
    mButton2 = false;
    mButton3 = false;

    mScroll = 0;

    mClickCount = 0;

    mStateMask = 0;

    // With no separate local point, the device point object is stored as both, so both accessors
    // return the same instance until a setter replaces one.
    setLocalPoint(devicePoint);
    setDevicePoint(devicePoint);

    setButton1(button1);
    setButton2(button2);
    setButton3(button3);

    // Scroll is not a parameter here and stays 0.
    setClickCount(clickCount);

    mStateMask = stateMask;
    }

    /**
     * The only constructor that sets every field from its arguments.
     */
    public ViMouseEvent(ViPoint localPoint, ViPoint devicePoint, int scroll, boolean button1, boolean button2, boolean button3, int clickCount, int stateMask) {
    super();

    mLocalPoint = new ViPoint();
    mDevicePoint = new ViPoint();

    mButton1 = false;
    mButton2 = false;
    mButton3 = false;

    mScroll = 0;

    mClickCount = 0;

    mStateMask = 0;

    setLocalPoint(localPoint);
    setDevicePoint(devicePoint);

    setScroll(scroll);

    setButton1(button1);
    setButton2(button2);
    setButton3(button3);

    setClickCount(clickCount);

    mStateMask = stateMask;
    }

    public ViMouseEvent(ViPoint devicePoint, int scroll, boolean button1, boolean button2, boolean button3, int stateMask) {
        super();

        mLocalPoint = new ViPoint();
        mDevicePoint = new ViPoint();

        mButton1 = false;
        mButton2 = false;
        mButton3 = false;

        mScroll = 0;

        mClickCount = 0;

        mStateMask = 0;

        // Without a click count, which stays 0; the device point again doubles as the local point.
        setLocalPoint(devicePoint);
        setDevicePoint(devicePoint);

        setButton1(button1);
        setButton2(button2);
        setButton3(button3);

        setScroll(scroll);

        mStateMask = stateMask;
    }

    public ViMouseEvent(ViPoint localPoint, ViPoint devicePoint, int scroll, int stateMask) {
        super();
        
        mLocalPoint = new ViPoint();
        mDevicePoint = new ViPoint();
        
        mButton1 = false;
        mButton2 = false;
        mButton3 = false;

        mScroll = 0;

        mClickCount = 0;

        mStateMask = 0;

        setLocalPoint(localPoint);
        setDevicePoint(devicePoint);

        // Buttons stay false and click count 0, so only the two points, the scroll amount and the
        // state mask come from the caller.
        setButton1(false);
        setButton2(false);
        setButton3(false);

        setScroll(scroll);
        
        mStateMask = stateMask;
    }

    // Events
    public ViPoint localPoint() {
        return mLocalPoint;
    }

    public void setLocalPoint(ViPoint point) {
        // Stores the reference itself, so later changes to the passed point show through this
        // event.
        mLocalPoint = point;
    }

    public ViPoint devicePoint() {
        return mDevicePoint;
    }

    public void setDevicePoint(ViPoint point) {
        mDevicePoint = point;
    }


    public boolean button1() {
        return mButton1;
    }

    public void setButton1(boolean b) {
        mButton1 = b;
    }


    public boolean button2() {
        return mButton2;
    }

    public void setButton2(boolean b) {
        mButton2 = b;
    }


    public boolean button3() {
        return mButton3;
    }

    public void setButton3(boolean b) {
        mButton3 = b;
    }


    public void setScroll(int scroll) {
        mScroll = scroll;
    }

    public int scroll() {
        return mScroll;
    }


    public int clickCount() {
        return mClickCount;
    }

    public void setClickCount(int clickCount) {
        mClickCount = clickCount;
    }


    public int stateMask() {
        return mStateMask;
    }

    public void setStateMask(int stateMask) {
        mStateMask = stateMask;
    }    
}
