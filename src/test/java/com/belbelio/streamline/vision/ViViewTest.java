/*
 * Builds a root view with one child and no scene, disposes the root, and checks that the root has
 * no subviews left.
 */
package com.belbelio.streamline.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Disposing a view tree that has no scene releases every subview.
 */
public class ViViewTest
{
    private static class TestView extends ViView
    {
        TestView()
        {
        }

        TestView(ViView parent)
        {
            super(parent);
        }
    }

    @Test
    public void disposingRootWithoutSceneReleasesSubviews()
    {
        final TestView root = new TestView();
        root.init(new ViRect(0, 0, 100, 100));
        // Passing root as the parent is what makes this view a subview that dispose must release.
        final TestView child = new TestView(root);
        child.init(new ViRect(10, 10, 20, 20));

        root.dispose();

        // An empty list shows dispose released the child even though no scene is attached.
        assertEquals(0, root.subviews().size());
    }
}
