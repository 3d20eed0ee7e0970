package com.belbelio.streamline.performanceadvisor.capturedata.screenshot;

/**
 * A screenshot of one frame, as a base64 PNG scaled to a given height.
 */
public class Screenshot {

    private final int frame;
    private final double startTime;
    private final String base64Png;
    private final int height;

    /**
     * @param _frame index of the frame shown
     * @param _startTime start of that frame, in seconds
     * @param _base64Png the image, PNG encoded in base64
     * @param _height the image height in pixels
     */
    public Screenshot(int _frame, double _startTime, String _base64Png, int _height) {
        this.frame = _frame;
        this.startTime = _startTime;
        this.base64Png = _base64Png;
        this.height = _height;
    }

    public int getFrame() {
        return frame;
    }

    public double getStartTime() {
        return startTime;
    }

    public String getBase64Png() {
        return base64Png;
    }

    public int getHeight() {
        return height;
    }
}
