/*
 * Lists session images with an extra left column that shows an eye icon for each image whose
 * loadSymbols returns true. A gray vertical line, drawn over the full height, separates that
 * column from the text.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.eclipse.toolkit.widget.list.ItemList;
import com.belbelio.eclipse.toolkit.widget.list.ListDataHandler;
import com.belbelio.streamline.model.session.SessionImage;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class ImagesList extends ItemList<SessionImage> {

	private int mExtraIndent;

	public ImagesList(Composite parent, ListDataHandler<SessionImage> dataHandler) {
		super(parent, dataHandler, true);
		// The column is the icon width plus 5 pixels of padding; for example, a 16-pixel icon
		// gives 21.
		mExtraIndent = StreamlinePlugin.getImage("Eye.png").getBounds().width + 2 + 1 + 2;
	}

	@Override
	protected void paintCanvas(OriginGraphics gc) {
		super.paintCanvas(gc);

		Rectangle bounds = toVirtual(getClientArea());
		// With an extra indent of 21, the line sits at x 20, or at 21 when a border is drawn.
		int x = 2 + mExtraIndent - 3;
		if (isBorderDrawn())
			x += 1;
		gc.setForeground(Colors.getSystemGray());
		gc.drawLine(x, bounds.y, x, bounds.y + bounds.height);
	}

	@Override
	protected void drawRow(OriginGraphics gc, int x, int y, SessionImage data, int textHeight,
			boolean rowSelected) {
		if (data.loadSymbols()) {
			Image img = StreamlinePlugin.getImage("Eye.png");
			Rectangle imgBounds = img.getBounds();
			// Steps back from the text origin past the handler indent and the extra column, then
			// centers the icon vertically within the row.
			gc.drawImage(img, x - mExtraIndent - getDataHandler().getIndent(data),
					y + (getItemHeight() - imgBounds.height) / 2);
		}
		super.drawRow(gc, x, y, data, textHeight, rowSelected);
	}

	@Override
	protected int getIndent(SessionImage data) {
		// Adding the column here shifts the row text right, so the x that drawRow receives lands
		// after the icon.
		return mExtraIndent + super.getIndent(data);
	}

}
