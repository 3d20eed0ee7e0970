/*
 * Builds an SWT Path for a host view, translating each point through the view's translateX and
 * translateY before adding it. The path is created on the display of the host view's scene canvas,
 * so the view must already belong to a scene with a canvas. mLastPoint keeps the last untranslated
 * point, which the width-and-height addArc uses to place the arc's bounding box, so a move or line
 * must come before that call. dispose and clear release the SWT resource; clear swaps in a fresh
 * path.
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.Path;

public class ViPath {
    private Path path;

    private ViView mView;
    private ViPoint mLastPoint;

    // Initializers
    public ViPath(ViView hostView) {
        setHostView(hostView);

        path = new Path(mView.getScene().mCanvas.getDisplay());
    }

    public void dispose() {
        if (!path.isDisposed()){
            path.dispose();
        }
    }

    // Class Methods
    public static ViPath roundedRect(ViView hostView, ViRect frame, float cornerRadius) {
        // Traces the outline clockwise from the left edge, with each corner arc sweeping -90
        // degrees. Example with radius 10 on a frame at (0,0) sized 100x50: the four 20x20 arc
        // boxes land at (0,0), (80,0), (80,30) and (0,30).
        double bottom = ViRect.bottom(frame);
        double right = ViRect.right(frame);
        float cornerDiameter = cornerRadius * 2;

        ViPath path = new ViPath(hostView);

        path.moveToPoint(new ViPoint(frame.point.x, frame.point.y + cornerRadius));
        path.addArc(cornerDiameter, cornerDiameter, 180, -90, false);
        path.addLineToPoint(new ViPoint(right - cornerRadius, frame.point.y));
        path.addArc(cornerDiameter, cornerDiameter, 90, -90, false);
        path.addLineToPoint(new ViPoint(right, bottom - cornerRadius));
        path.addArc(cornerDiameter, cornerDiameter, 0, -90, false);
        path.addLineToPoint(new ViPoint(frame.point.x + cornerRadius, bottom));
        path.addArc(cornerDiameter, cornerDiameter, 270, -90, false);
        path.closePath();

        return path;
    }

    // Accessors
    public void moveToPoint(ViPoint p) {
        // Points are translated into the host view's coordinates by default.
        moveToPoint(p, true);
    }

    public void moveToPoint(ViPoint p, boolean translate) {
        ViPoint tPoint;

        if (translate) {
            tPoint = translatePoint(p);
        } else {
            tPoint = p;
        }

        path.moveTo((float) tPoint.x, (float) tPoint.y);

        // The untranslated point is kept, so mLastPoint stays in the view's own coordinates for
        // addArc.
        mLastPoint = p;
    }

    public void addLineToPoint(ViPoint p) {
        addLineToPoint(p, true);
    }

    public void addLineToPoint(ViPoint p, boolean translate) {
        ViPoint tPoint;

        if (translate) {
            tPoint = translatePoint(p);
        } else {
            tPoint = p;
        }

        path.lineTo((float) tPoint.x, (float) tPoint.y);

        mLastPoint = p;    
    }

    public void addArc(float width, float height, float startAngle, float arcAngle, boolean useAsCenterPoint) {
        // Derives the arc's bounding-box corner from mLastPoint and the start angle, treating the
        // last point as where the arc begins. A null mLastPoint, left when no move or line came
        // first, makes the clone fail.
        ViPoint tPoint = mLastPoint.clone();

        // Only the horizontal shift depends on useAsCenterPoint; the vertical shift below applies
        // either way.
        if (!useAsCenterPoint) {
            if ((startAngle <= 90) && (startAngle > 0)) {
                tPoint.x -= width / 2;
            } else if (startAngle <= 0) {
                tPoint.x -= width;
            } else if (startAngle >= 270) {
                tPoint.x -= width / 2;
            }
        }
        
        if (
            ((startAngle >= 180) && (arcAngle > 0)) ||
            ((startAngle <= 0) && (arcAngle < 0))
        ) {
            tPoint.y -= height / 2;
        } else if (
            (startAngle >= 180) && (startAngle < 270) && (arcAngle < 0)
        ) {
            tPoint.y -= height / 2;
        } else if (startAngle >= 270) {
            tPoint.y -= height;
        }
   
        // mLastPoint becomes the box corner, not the arc's end point, so a second addArc with no
        // line in between starts from that corner.
        mLastPoint = tPoint;

        tPoint = translatePoint(tPoint);

        // SWT takes the box's top-left corner, its size and angles in degrees, and a negative
        // arcAngle sweeps clockwise.
        path.addArc((float) tPoint.x, (float) tPoint.y, width, height, startAngle, arcAngle);
    }
    
    public void addArc(ViRect rect, float startAngle, float arcAngle) {
        ViPoint tPoint = new ViPoint(rect.point.x, rect.point.y);
        
        // Here the rectangle gives the box directly, and its origin becomes mLastPoint.
        mLastPoint = tPoint;
        
        tPoint = translatePoint(tPoint);
            
        path.addArc((float) tPoint.x, (float) tPoint.y, (float) rect.size.width, (float) rect.size.height, startAngle, arcAngle);
    }


    public void closePath() {
        path.close();
    }

    public void clear() {
        // The old SWT path is disposed and a fresh one created on the same display; mLastPoint is
        // left as it was.
        path.dispose();

        path = new Path(mView.getScene().mCanvas.getDisplay());
    }

    // Private
    private ViPoint translatePoint(ViPoint p) {
        // Returns a new point, leaving the caller's point unchanged.
        return new ViPoint(
          mView.translateX(p.x),
          mView.translateY(p.y)
        );
    }

    // Accessors
    public Path swtPath() {
        return path;
    }

    public ViView hostView() {
        return mView;
    }

    public void setHostView(ViView view) {
        mView = view;
    }
}
