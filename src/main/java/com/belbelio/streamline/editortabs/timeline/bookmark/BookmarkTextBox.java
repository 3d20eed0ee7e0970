/*
 * Timeline text box for bookmarks that adds nothing to TextBox and passes the parent, frame, font
 * and scene straight through.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.TextBox;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.Font;

public class BookmarkTextBox extends TextBox {

    public BookmarkTextBox(ViView parentView, ViRect frame, Font font, TimelineScene scene) {
        super(parentView, frame, font, scene);
    }

}
