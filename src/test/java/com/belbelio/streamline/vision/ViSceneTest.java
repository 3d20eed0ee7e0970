/*
 * Checks that a view which registered for mouse events, cascades them, and captured the mouse
 * through a press receives the next move exactly once. TestScene is a 100 by 100 scene whose
 * animation, redraw and tooltip hooks do nothing. CountingView counts the mouseMove calls it
 * receives.
 */
package com.belbelio.streamline.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A view that captured the mouse and cascades its events gets each move once.
 */
public class ViSceneTest
{
    private static class TestScene extends ViScene
    {
        TestScene()
        {
            super(new ViRect(0, 0, 100, 100));
        }

        @Override
        public void animate()
        {
        }

        @Override
        public void animate(int duration_ms)
        {
        }

        @Override
        public boolean isAnimating()
        {
            return false;
        }

        @Override
        public void redraw()
        {
        }

        @Override
        public void forceRedraw()
        {
        }

        @Override
        public void setToolTip(String text)
        {
        }
    }

    private static class CountingView extends ViView
    {
        /**
         * Number of mouseMove calls the view has received.
         */
        int mMoves;

        CountingView(ViView parent)
        {
            super(parent);
        }

        @Override
        protected void mouseMove(ViMouseEvent event)
        {
            mMoves++;
        }
    }

    /**
     * The timeout ends the test if delivering the events never returns.
     */
    @Test(timeout = 10000)
    public void capturedCascadingViewGetsOneMovePerMove()
    {
        final TestScene scene = new TestScene();
        final CountingView view = new CountingView(scene.baseView());
        // Both event points, (20, 20) and (30, 30), fall inside this rectangle whichever way its
        // last two numbers are read.
        view.init(new ViRect(10, 10, 50, 50));
        view.registerForMouseEvents();
        view.setCascadeMouseEvents(true);

        // The press captures the view; the move is then sent to it while captured.
        scene.mouseDown(new ViMouseEvent(new ViPoint(20, 20), new ViPoint(20, 20), 0, true, false, false, 1, 0));
        scene.mouseMove(new ViMouseEvent(new ViPoint(30, 30), new ViPoint(30, 30), 0, true, false, false, 0, 0));

        // A count of 1 rules out the move reaching the view both through the capture and through
        // cascading.
        assertEquals(1, view.mMoves);
    }
}
