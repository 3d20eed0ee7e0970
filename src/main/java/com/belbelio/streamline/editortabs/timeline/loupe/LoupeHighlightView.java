/*
 * Draws the loupe's overlay: four faint crosshair arms that stop short of both the centre and the
 * edges, the x and y value strings just right of the centre, and a fixed-size highlight image on
 * top. Every coordinate in draw is computed from getBounds, which setFrame recomputes on each
 * frame change, so the drawing follows the view's size. setValues only swaps the two strings; they
 * show up on the next draw.
 */
package com.belbelio.streamline.editortabs.timeline.loupe;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

/**
 * Loupe Highlight is a special kind of view used to draw the highlights of the loupe (crosshairs, x/y values and the
 * frame sprite)
 */
public class LoupeHighlightView
    extends ViView
{
    private Image                 mSprite;

    /** x value string */
    private String                mXValue = "x:";

    /** y value string */
    private String                mYValue = "y:";

    private static final ViColor  CROSSHAIRS_COLOR = new ViColor(1.0, 1.0, 1.0, 1.0 );

    /**
     * Gap between each arm's outer end and the view edge. The arms also stop 10 pixels short of
     * the centre, which leaves a 20-pixel open square there.
     */
    private static final double   CROSSHAIRS_MARGIN = 20.0 ;

    private static final ViRect   SPRITE_RECT = new ViRect(0, 0, 199.0 , 186.0 );

    /**
     * The whole 199 by 186 image is drawn shifted one pixel up and left of the view origin.
     */
    private static final ViRect   SPRITE_DRAW_RECT = new ViRect(-1.0, -1.0, 199.0 , 186.0 );

    public LoupeHighlightView(ViView parent, ViRect frame )
    {
        super( parent ) ;

        mSprite = StreamlinePlugin.getImage("TimelineLoupeHighlight.png");

        init( frame );
    }

    @Override
    public void     draw(GC context, ViRect rect)
    {
        setLineWidth(1, context);

        setForegroundColor( CROSSHAIRS_COLOR, context);

        // The arms are drawn at 30% opacity. For example, with 200 by 190 bounds the left arm runs
        // from x=20 to x=90 at y=95.
        setDrawingOpacity(0.3, context);
        // left horizontal
        drawLine( CROSSHAIRS_MARGIN, getBounds().size.height * 0.5, ( getBounds().size.width * 0.5 ) - 10.0 , getBounds().size.height * 0.5, context);
        // right horizontal
        drawLine( (getBounds().size.width * 0.5 ) + 10.0, getBounds().size.height * 0.5, ViRect.right( getBounds() ) - CROSSHAIRS_MARGIN, getBounds().size.height * 0.5, context);
        // top vertical
        drawLine( getBounds().size.width * 0.5, CROSSHAIRS_MARGIN, getBounds().size.width * 0.5, ( getBounds().size.height * 0.5 ) - 10.0, context);
        // bottom vertical
        drawLine( getBounds().size.width * 0.5, ( getBounds().size.height * 0.5 ) + 10.0 , getBounds().size.width * 0.5, ViRect.bottom( getBounds() )  - CROSSHAIRS_MARGIN, context);

        // Opacity must go back to full here, or the value strings and the sprite would also be
        // drawn at 0.3.
        setDrawingOpacity(1, context);

        // draw the value box for x
        drawStringInRect( context, mXValue,
                new ViRect( ( getBounds().size.width * 0.5 ) + 8.0, ( getBounds().size.height * 0.5 ) - 25.0, getBounds().size.width * 0.5, 10.0 )
        );

        // draw the value box for y
        drawStringInRect( context, mYValue,
                new ViRect( ( getBounds().size.width * 0.5 ) + 8.0, ( getBounds().size.height * 0.5 ) - 15.0, getBounds().size.width * 0.5, 10.0 )
        );

        // draw the frame sprite
        drawImage(context, mSprite, SPRITE_RECT, SPRITE_DRAW_RECT );
    }

    @Override
    public void     setFrame( ViRect inFrame )
    {
        super.setFrame(inFrame);
        // Bounds are rebuilt from every new frame so that the crosshair and label positions in
        // draw track the frame's current size.
        setBounds( inFrame.clone(true, true, false, false));
    }

    public void        setValues( String inX, String inY )
    {
        mXValue = inX;
        mYValue = inY;

    }
}
