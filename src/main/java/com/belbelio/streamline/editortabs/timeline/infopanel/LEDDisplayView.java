package com.belbelio.streamline.editortabs.timeline.infopanel;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

/** This view is a timeline info panel component which shows a time as an LED style display of
 * hours, minutes, seconds and milliseconds. */
public class LEDDisplayView extends ViView
{
    // =================================== FIELDS ==========================================

    private ViSpriteAtlas mLedSprite;
    private ViSpriteAtlas mIdSprite;

    /**
     * Time in microseconds, as given to update; draw converts it to milliseconds.
     */
    private long mTime;

    private String mTooltip = "";

    // ================================= PRIVATE CONSTANTS =================================

    private static final int LED_DIGIT_WIDTH = 10;
    private static final int LED_DIGIT_HEIGHT = 15;
    private static final int LED_ID_WIDTH = 16;
    private static final int LED_ID_HEIGHT = 7;

    /**
     * Each unit label sits at y = 15, just under the 15-pixel-high digits, near the start of its
     * digit group (groups start at x = 0, 28, 56 and 84).
     */
    private static final ViRect ID_HR_RECT = new ViRect(2, 15, LED_ID_WIDTH, LED_ID_HEIGHT);
    private static final ViRect ID_MIN_RECT = new ViRect(30, 15, LED_ID_WIDTH, LED_ID_HEIGHT);
    private static final ViRect ID_SEC_RECT = new ViRect(58, 15, LED_ID_WIDTH, LED_ID_HEIGHT);
    private static final ViRect ID_MS_RECT = new ViRect(92, 15, LED_ID_WIDTH, LED_ID_HEIGHT);

    /**
     * Sprite indices in the digit atlas: 0 to 9 are digits, then the lit and unlit delimiter, then
     * the blank LED.
     */
    private static final int ACTIVE_DELIMITER_INDEX = 10;
    private static final int INACTIVE_DELIMITER_INDEX = 11;


    private static final int BLANK_LED_INDEX = 12;

    private static final String EMPTY = "";

    // =============================== CONSTRUCTORS ===============================

    /**
     * Creates a new LEDDisplayView with the supplied frame, view hierarchy and tooltip.
     * 
     * @param parent
     *            parent view
     * @param frame
     *            dimensions of display
     * @param tooltip
     *            tooltip used to explain what the contents of this display represents
     */
    public LEDDisplayView(ViView parent, ViRect frame, String tooltip)
    {
        super(parent);
        mLedSprite = new ViSpriteAtlas(StreamlinePlugin
                .getImage("TimelineToolbarDisplayLEDDigits.png"), LED_DIGIT_WIDTH,
                LED_DIGIT_HEIGHT, 0);
        mIdSprite = new ViSpriteAtlas(StreamlinePlugin
                .getImage("TimelineToolbarDisplayLEDIds.png"), LED_ID_WIDTH, LED_ID_HEIGHT, 0);

        mTooltip = tooltip;

        registerForMouseEvents();
        init(frame);
    }

    // ================================== METHODS ==================================================

    // ViView overrides --------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see
     * com.belbelio.streamline.vision.ViView#draw(org.eclipse.swt.graphics.GC, com.belbelio.streamline.vision
     * .ViRect) */
    @Override
    public void draw(GC gc, ViRect inRect)
    {
        // Becomes true once a non-zero digit has been drawn; from then on zeros and delimiters are
        // lit, so only leading zeros stay dark.
        boolean active = false;

        // base unit of time is the millisecond
        long msTime = mTime / 1000;

        // draw hours
        int hour = (int) Math.floor(msTime / 3600000);
        // Example: mTime 3,723,456,000 gives msTime 3,723,456, so hour 1, minute 2, second 3 and
        // millis 456, shown as 01:02:03.456 with the first zero unlit.
        active = drawDigits(gc, hour, 2, 0, active);
        // Two 10-pixel digits start at x = 0, so the delimiter goes at 19 and the next group at
        // 28.
        drawDelimiterLED(gc, 19, active);

        // draw minutes
        int minute = (int) Math.floor(msTime % 3600000) / 60000;
        active = drawDigits(gc, minute, 2, 28, active);
        drawDelimiterLED(gc, 47, active);

        // draw seconds
        int seconds = (int) Math.floor(msTime % 60000) / 1000;
        active = drawDigits(gc, seconds, 2, 56, active);
        drawDelimiterLED(gc, 75, active);

        // draw milliseconds
        int millis = (int) Math.floor(msTime % 1000);
        // The returned flag is not needed because nothing is drawn after the milliseconds.
        drawDigits(gc, millis, 3, 84, active);

        drawIds(gc);
    }

    /**
     * Draws a sequence of digits starting at dX. If the number of digits represented by number is
     * fewer than maxPlaces, leading zeros are included as needed to fill all maxPlaces.
     * 
     * @param gc
     *            current GC context
     * @param number
     *            number to draw
     * @param maxPlaces
     *            maximum number of digit places to use
     * @param dX
     *            x coordinate of the first digit place
     * @param active
     *            if true, draw digit as a lit LED, otherwise draw as an unlit LED
     * @return value of active parameter, mutated by this method
     */
    private boolean drawDigits(GC gc, int number, int maxPlaces, double dX, boolean active)
    {
        // Example: number 5, maxPlaces 2, active false draws two blanks, skips the tens place
        // unlit and lights 5 at dX + 10, returning true.
        int digit;

        double x = dX;

        // pre-draw all possible places using inactive LEDs
        for (int i = 0; i < maxPlaces; ++i)
        {
            // Every place first gets the blank sprite (drawLED ignores the digit when inactive),
            // so places skipped below still show an unlit LED.
            drawLED(gc, 0, x + i * LED_DIGIT_WIDTH, false);
        }

        // draw hundredth's place
        if (number >= 100)
        {
            digit = (int) Math.floor(number / 100);
            if (digit > 0)
                active = true;
            number -= digit * 100;
            drawLED(gc, digit, x, active);
            x += LED_DIGIT_WIDTH;
        }
        else if (maxPlaces >= 3)
        {
            // A zero in this place is lit only if a higher place already lit; otherwise the blank
            // stays and only x advances.
            if (active)
            {
                drawLED(gc, 0, x, active);
                x += LED_DIGIT_WIDTH;
            }
            else
            {
                x += LED_DIGIT_WIDTH;
            }
        }

        // draw tenth's place
        if (number >= 10)
        {
            digit = (int) Math.floor(number / 10);
            if (digit > 0)
                active = true;
            number -= digit * 10;
            drawLED(gc, digit, x, active);
            x += LED_DIGIT_WIDTH;
        }
        else if (maxPlaces >= 2)
        {
            if (active)
            {
                drawLED(gc, 0, x, active);
                x += LED_DIGIT_WIDTH;
            }
            else
            {
                x += LED_DIGIT_WIDTH;
            }
        }

        // draw one's place
        if (number >= 1)
        {
            // After the tens are subtracted, number is 1 to 9 here.
            digit = number;
            if (digit > 0)
                active = true;
            number -= digit;
            drawLED(gc, digit, x, active);
            x += LED_DIGIT_WIDTH;
        }
        else if (maxPlaces >= 1)
        {
            if (active)
            {
                drawLED(gc, 0, x, active);
                x += LED_DIGIT_WIDTH;
            }
            else
            {
                x += LED_DIGIT_WIDTH;
            }
        }

        // Returned so the next group keeps lighting zeros once any higher group was non-zero.
        return active;
    }

    /** Renders an LED digit into a graphics context.
     * 
     * @param gc
     *            destination graphics context
     * @param digit
     *            desired subtile, an integer between 0 and 9
     * @param x
     *            horizontal placement of the tile
     * @param active
     *            if true, draw digit as a lit LED, otherwise draw it as an unlit LED */
    private void drawLED(GC gc, int digit, double x, boolean active)
    {
        // When inactive the digit argument is ignored and the blank sprite is used.
        if (active)
        {
            drawImage(gc, mLedSprite.image(), mLedSprite.getSpriteSourceRect(digit, 0),
                    new ViRect(x, 0, LED_DIGIT_WIDTH, LED_DIGIT_HEIGHT));
        }
        else
        {
            drawImage(gc, mLedSprite.image(), mLedSprite.getSpriteSourceRect(BLANK_LED_INDEX, 0),
                    new ViRect(x, 0, LED_DIGIT_WIDTH, LED_DIGIT_HEIGHT));
        }
    }

    /** Draws a delimiter LED (i.e. the ':' symbol in 08:08:54), based on whether the current place
     * is the first digit encountered with a non zero value
     * 
     * @param gc
     *            destination graphics context
     * @param dx
     *            X coordinate of this delimiter
     * @param active
     *            if true, draw active, otherwise draw inactive */
    private void drawDelimiterLED(GC gc, double dx, boolean active)
    {
        if (active)
        {
            drawImage(gc, mLedSprite.image(), mLedSprite.getSpriteSourceRect(
                    ACTIVE_DELIMITER_INDEX, 0), new ViRect(dx, 0, LED_DIGIT_WIDTH,
                    LED_DIGIT_HEIGHT));
        }
        else
        {
            drawImage(gc, mLedSprite.image(), mLedSprite.getSpriteSourceRect(
                    INACTIVE_DELIMITER_INDEX, 0), new ViRect(dx, 0, LED_DIGIT_WIDTH,
                    LED_DIGIT_HEIGHT));
        }
    }

    /**
     * Draws ID sprites for LED display
     */
    private void drawIds(GC gc)
    {
        // draw H/R ID
        drawImage(gc, mIdSprite.image(), mIdSprite.getSpriteSourceRect(0, 0), ID_HR_RECT);

        // draw MIN ID
        drawImage(gc, mIdSprite.image(), mIdSprite.getSpriteSourceRect(1, 0), ID_MIN_RECT);

        // draw SEC ID
        drawImage(gc, mIdSprite.image(), mIdSprite.getSpriteSourceRect(2, 0), ID_SEC_RECT);

        // draw MS ID
        drawImage(gc, mIdSprite.image(), mIdSprite.getSpriteSourceRect(3, 0), ID_MS_RECT);
    }

    /**
     * Updates the display to indicate the supplied time (in microseconds). The parameter 'time'
     * should be treated as an absolute location.
     * 
     * @param time
     *            time to display (microseconds)
     */
    public void update(long time)
    {
        mTime = time;
        // Only stores the time and marks the view dirty; the digits are computed in draw.
        setNeedsRedraw(true);
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseMove(com.belbelio.streamline.vision.ViMouseEvent) */
    @Override
    public void mouseMove(ViMouseEvent event)
    {
        getScene().setToolTip(mTooltip);
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseLeave(com.belbelio.streamline.vision.ViMouseEvent) */
    @Override
    public void mouseLeave(ViMouseEvent event)
    {
        getScene().setToolTip(EMPTY);
    }
}
