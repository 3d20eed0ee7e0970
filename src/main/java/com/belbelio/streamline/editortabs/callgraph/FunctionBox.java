/*
 * Represents one Function as a box in a call-graph drawing. addCall registers each FunctionCall
 * this box takes part in and fills the caller and callee sets, which the visibility queries, tree
 * walks and column statistics read. layout measures a truncated fixed-width name and a
 * self-percent annotation, sizes the box, and rebuilds the left and right collation dots from
 * visible calls spanning more than one column. layout also parks the box at -10000, so setLocation
 * must follow it, and paint relies on the name bounds that layout sets. The Extractable methods
 * pass their requests through to the wrapped Function.
 */
package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.streamline.editortabs.function.FunctionColumns;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Extractable;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.SourceFile;
import com.belbelio.streamline.model.SourceReference;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class FunctionBox extends LocatedGraphicsElement implements Extractable
{
	/**
	 * TEXT_GAP separates the annotation from the name, BORDER_GAP is the inner padding on every
	 * side, and MINIMUM_BOX_HEIGHT keeps short text from giving a flat box.
	 */
	private static final int TEXT_GAP = 10;
	private static final int MINIMUM_BOX_HEIGHT = 23;
	private static final int BORDER_GAP = 4;
	
	private Function mFunction;

	private List<FunctionCall> mCalls;
	private Set<FunctionBox> mCallees;
	private Set<FunctionBox> mCallers;
	private int mColumn;
    /**
     * There is one lead for each combination of side and arrowhead, and getFunctionCallLead picks
     * among them.
     */
    private FunctionCallLead mLeftArrowHeadLead;
    private FunctionCallLead mLeftNoArrowHeadLead;
    private FunctionCallLead mRightArrowHeadLead;
    private FunctionCallLead mRightNoArrowHeadLead;
	/**
	 * The dots are rebuilt on every layout and stay null when there is no visible long call on
	 * that side.
	 */
	private CollationDot mLeftDot;
	private CollationDot mRightDot;
	
	private String mDisplayedName;
	private Point mNameSize;
    private Rectangle mNameBounds;
	
	private Point mAnnotationSize;
	private Rectangle mAnnotationBounds;
	/**
	 * The value -1 means unset; layout only uses values above zero, in place of the measured
	 * annotation width.
	 */
	private int mFixedAnnotationWidth = -1;
	
	private Rectangle mBox;
	private Rectangle mDisplayBounds;
	private Color mColor;
	
	public FunctionBox(Function function)
	{
		mCalls = new ArrayList<FunctionCall>();
		mColumn = -1;
		mFunction = function;
		
		mCallees = new HashSet<FunctionBox>();
		mCallers = new HashSet<FunctionBox>();
		// The box starts far into negative coordinates, where nothing is placed, until setLocation
		// positions it.
		mBox = new Rectangle(-10000, -10000, 0, 0);
        mDisplayBounds = new Rectangle(-10000, -10000, 0, 0);

        mLeftArrowHeadLead = new FunctionCallLead(this, true, true);
        mLeftNoArrowHeadLead = new FunctionCallLead(this, true, false);
        mRightArrowHeadLead = new FunctionCallLead(this, false, true);
        mRightNoArrowHeadLead = new FunctionCallLead(this, false, false);
	}

	@Override
	public void paint(CallGraphPanel canvas, OriginGraphics gc, boolean hasFocus)
	{
		if (!isVisible())
			return;
		
		//Paint the box.
		Color fillColor = isSelected() ? Colors.getSystemSelection(hasFocus) : getColor();
		gc.setBackground(fillColor);
		gc.fillRectangle(mBox.x, mBox.y, mBox.width, mBox.height);
		// Selected boxes with focus use the system selected-text colour; otherwise text is black
		// on fills with perceived brightness of 0.5 or more and white on darker fills.
		gc.setForeground(isSelected() && hasFocus ? Colors.getSystemText(true) : Colors.perceivedBrightness(fillColor) >= 0.5 ? Colors.getSystemBlack() : Colors.getSystemWhite());
		
		//Paint the annotation.
		if (mAnnotationBounds != null)
		{
			gc.setFont(Fonts.getNormalStandout());
			// Right-aligns the percentage inside its bounds; with bounds x 6, width 40 and text
			// width 30, the text starts 16 pixels into the box.
			gc.drawString(FunctionColumns.SELF_PERCENT.getDataAsText(null, mFunction), mBox.x + (mAnnotationBounds.x + mAnnotationBounds.width - mAnnotationSize.x), mBox.y + mAnnotationBounds.y, true);
		}
		gc.setFont(Fonts.getNormal());

		//Paint the name.
		gc.drawString(mDisplayedName, mBox.x + mNameBounds.x, mBox.y + mNameBounds.y, true);
		//Paint the edge.
		gc.setLineWidth(1);
		gc.setForeground(Colors.getSystemBlack());
		gc.drawWithinRectangle(mBox);
		
		//Paint the edge on the left box edge, thickening the edge.
		gc.setBackground(getColor());
		// The 4-pixel strip inside the one-pixel edge keeps the function's own colour even when
		// the fill shows the selection colour.
		gc.fillRectangle(mBox.x + 1, mBox.y + 1, 4, mBox.height - 2);
		
		//Paint a line separating the 2 areas.
		if (isSelected())
		{
			gc.setForeground(Colors.getSystemBlack());
			// The separator sits at x + 5, just right of the coloured strip.
			gc.drawLine(mBox.x + 5, mBox.y + 1, mBox.x + 5, mBox.y + mBox.height - 1);
		}
	}
	
	public Point computeAnnotationSize()
	{
		return TextMeasurer.getExtent(Fonts.getNormalStandout(), FunctionColumns.SELF_PERCENT.getDataAsText(null, mFunction));
	}
	
	@Override
	public void layout(GC gc)
	{
		if (!isVisible())
			return;
		
		// Old dots are uncreated before new ones are built, so a layout never leaves earlier dots
		// behind.
		if (mLeftDot != null)
		{
			mLeftDot.uncreate();
			mLeftDot = null;
		}
		if (mRightDot != null)
		{
			mRightDot.uncreate();
			mRightDot = null;
		}
		
		//Collect the long distance calls that are collated into dots.
		List<FunctionCall> leftDotCalls = new ArrayList<FunctionCall>();
		List<FunctionCall> rightDotCalls = new ArrayList<FunctionCall>();
		for (FunctionCall call : mCalls)
		{
			//Ignore recursive calls.
			if (call.getCaller() == this && call.getCallee() == this)
				continue;
			//Take into account all calls.
			boolean isCaller = call.getCaller() == this;
			FunctionBox other = isCaller ? call.getCallee() : call.getCaller();
			// With columns 1 and 4 the distance is 3 and the call is collated; adjacent columns
			// (distance 1) and the same column (distance 0) are not.
			int distance = Math.abs(getColumn() - other.getColumn());
			//Include the calls but only if they are long calls.
			if (distance > 1)
			{
				//Add to the left as a caller.
				if (isCaller)
				{
					if (call.isVisible())
						leftDotCalls.add(call);
				}
				else
				{
					//Add to the right.
					if (call.isVisible())
						rightDotCalls.add(call);
				}
			}
		}
		// A dot is only made when its side has at least one visible long call.
		mLeftDot = leftDotCalls.size() == 0 ? null : new CollationDot(this, leftDotCalls, true);
		mRightDot = rightDotCalls.size() == 0 ? null : new CollationDot(this, rightDotCalls, false);
		
		//Internal padding of 4 inside the box and a gap of 10 pixels between the annotation and the name.
		//Internal padding can be on top and bottom as well as on the left and right.
		Font normalFont = Fonts.getNormal();
		gc.setFont(normalFont);
		FontMetrics fm = gc.getFontMetrics();
		
		//Name.
		int fixedNameWidth =  25 * fm.getAverageCharWidth();
		//Truncate the name to the fixed width.
		mDisplayedName = TextDrawing.truncateString(normalFont, mFunction.getName(), fixedNameWidth, SWT.RIGHT);
		mNameSize = TextMeasurer.getExtent(normalFont, mDisplayedName);
		int nameAscent = fm.getAscent();
		
		//Annotation.
		mAnnotationSize = computeAnnotationSize();
		gc.setFont(Fonts.getNormalStandout());
		fm = gc.getFontMetrics();
		int annotationAscent = fm.getAscent();
		
		//Now that we have all the font sizing, compute the boxes.
		int maxAscent = Math.max(annotationAscent, nameAscent);
		//Add the left {box edge + padding}.
		mAnnotationBounds = new Rectangle(BORDER_GAP + 2, BORDER_GAP + maxAscent - annotationAscent, mAnnotationSize.x, mAnnotationSize.y);
		// A shared fixed width lets the name start at the same place in every box, while paint
		// still right-aligns the percentage within it.
		if (mFixedAnnotationWidth > 0)
			mAnnotationBounds.width = mFixedAnnotationWidth;
		mNameBounds = new Rectangle(mAnnotationBounds.x + mAnnotationBounds.width + TEXT_GAP, BORDER_GAP + maxAscent - nameAscent, fixedNameWidth, mNameSize.y);

		//Box {add the right padding to the right text bounds to get the total width}.
		mBox.x = -10000;
		mBox.y = -10000;
		// For example, annotation 40 and name width 175 give 4 + 40 + 10 + 175 + 4 = 233.
		mBox.width = BORDER_GAP + mAnnotationBounds.width + TEXT_GAP + fixedNameWidth + BORDER_GAP;
		//Set the height of the rectangle {height = text + top + bottom}.
		mBox.height = Math.max(MINIMUM_BOX_HEIGHT, BORDER_GAP + Math.max(mNameSize.y, mAnnotationSize.y) + BORDER_GAP);
		
		//Now we have the coordinates of the box.
		mDisplayBounds.x = mBox.x;
		mDisplayBounds.y = mBox.y;
		mDisplayBounds.width = mBox.width;
		mDisplayBounds.height = mBox.height;

        // Leads and dots are laid out only after the box size is final, and they get no GC.
        mLeftArrowHeadLead.layout(null);
        mLeftNoArrowHeadLead.layout(null);
        mRightArrowHeadLead.layout(null);
        mRightNoArrowHeadLead.layout(null);
        if (mLeftDot != null)
            mLeftDot.layout(null);
        if (mRightDot != null)
            mRightDot.layout(null);
	}
	
	public boolean hasLeftArrowHeadLead()
	{
	    return mLeftArrowHeadLead.isVisible();
	}
	
    public boolean hasLeftNoArrowHeadLead()
    {
        return mLeftNoArrowHeadLead.isVisible();
    }
    
    public boolean hasRightArrowHeadLead()
    {
        return mRightArrowHeadLead.isVisible();
    }
    
    public boolean hasRightNoArrowHeadLead()
    {
        return mRightNoArrowHeadLead.isVisible();
    }
    
    /**
     * Only the four leads are cleared; the dots stay until the next layout.
     */
    public void clearLayout()
    {
        mLeftArrowHeadLead.clear();
        mLeftNoArrowHeadLead.clear();
        mRightArrowHeadLead.clear();
        mRightNoArrowHeadLead.clear();
    }
	
	public int getColumn()
	{
		return mColumn;
	}
	
	public void setColumn(int newColumn)
	{
		mColumn = newColumn;
	}

	public boolean hasLeftDot()
	{
		if (mLeftDot != null)
			return true;
		return false;
	}
	
	public boolean hasRightDot()
	{
		if (mRightDot != null)
			return true;
		return false;
	}
	
	public CollationDot getLeftDot() 
	{
		return mLeftDot;
	}
	public CollationDot getRightDot() 
	{
		return mRightDot;
	}
	public List<CollationDot> getDots()
	{
	    List<CollationDot> dots = new ArrayList<CollationDot>();
	    if (mLeftDot != null)
	        dots.add(mLeftDot);
	    if (mRightDot != null)
	        dots.add(mRightDot);
	    return dots;
	}
	
	/**
	 * The left dot is tested first, so it wins where the two dots overlap.
	 */
	public CollationDot getClickedDot(int x, int y)
	{
		if (!isVisible())
			return null;
		
		if (mLeftDot != null && mLeftDot.isVisible() && mLeftDot.contains(x, y))
			return mLeftDot;
		if (mRightDot != null && mRightDot.isVisible() && mRightDot.contains(x, y))
			return mRightDot;
		return null;
	}

	/**
	 * Half selection covers only the visible direct callers and callees.
	 */
	@Override
	public void getHalfSelections(Set<GraphicsElement> halfSelections)
	{
	    if (halfSelections != null)
	    {
	        halfSelections.addAll(getCallers());
	        halfSelections.addAll(getCallees());
	    }
	}
	
	/**
	 * Full selection collects every element of each visible call plus any dots.
	 */
	@Override
	public void getAllSelections(Set<GraphicsElement> allSelections)
	{
	    if (allSelections != null)
	    {
	        for (FunctionCall call : getCalls())
	            allSelections.addAll(call.getAllElements());
	        if (mLeftDot != null)
	            allSelections.add(mLeftDot);
	        if (mRightDot != null)
	            allSelections.add(mRightDot);
	    }
	}

    public FunctionCallLead getFunctionCallLead(boolean leftSide, boolean arrowHead)
    {
        if (leftSide)
            return arrowHead ? mLeftArrowHeadLead : mLeftNoArrowHeadLead;
        return arrowHead ? mRightArrowHeadLead : mRightNoArrowHeadLead;
    }

	/**
	 * Returns the measured width, not the fixed override, and 0 before the first layout, so it can
	 * be used to work out a shared fixed width.
	 */
	public int getAnnotationWidth()
	{
		return mAnnotationSize != null ? mAnnotationSize.x : 0;
	}
	
	public void setFixedAnnotationWidth(int fixedAnnotationWidth)
	{
		mFixedAnnotationWidth = fixedAnnotationWidth;
	}
	
    public int getNameWidth()
    {
    	return mNameSize != null ? mNameSize.x : 0;
    }
	
	public String getName()
	{
		return mFunction.getName();
	}
	
	public String getDisplayedName()
    {
        return mDisplayedName;
    }
	
	public void getBox(Rectangle rectangle)
	{
		if (rectangle == null)
			return;
		rectangle.x = mBox.x;
		rectangle.y = mBox.y;
		rectangle.width = mBox.width;
		rectangle.height = mBox.height;
	}
	
	public Color getColor()
	{
		return mColor != null ? mColor : Colors.getFunctionBoxFill();
	}
	
	public List<Function> getFunctionCallees()
	{
		List<Function> calleesCopy = new ArrayList<Function>();
		calleesCopy.addAll(mFunction.getCallees());
		return calleesCopy;
	}
	
	/**
	 * A function counts as executed when it has at least one call chain.
	 */
	public boolean wasExecuted()
	{
		return !mFunction.getCallChains().isEmpty();
	}
	
	/**
	 * Unlike getCallees, this includes hidden boxes.
	 */
	public List<FunctionBox> getAllCallees()
	{
		return new ArrayList<FunctionBox>(mCallees);
	}

	public List<FunctionBox> getAllCallers()
	{
		return new ArrayList<FunctionBox>(mCallers);
	}
	
	public List<FunctionBox> getCallees()
	{
		List<FunctionBox> visibleCallees = new ArrayList<FunctionBox>();
		for (FunctionBox function : mCallees)
			if (function.isVisible())
				visibleCallees.add(function);
		return visibleCallees;
	}

	public List<FunctionBox> getCallers()
	{
		List<FunctionBox> visibleCallers = new ArrayList<FunctionBox>();
		for (FunctionBox function : mCallers)
			if (function.isVisible())
				visibleCallers.add(function);
		return visibleCallers;
	}

	/**
	 * Breadth-first walk with a visited set, so cycles end. It starts from all callees, hidden
	 * ones too, but goes on only through each reached box's visible callees. The result includes
	 * this box when a cycle such as recursion leads back to it, and its order comes from a
	 * HashSet.
	 */
	public List<FunctionBox> getCalleeTree()
	{
		Set<FunctionBox> callees = new HashSet<FunctionBox>();
		List<FunctionBox> treeFunctions = new ArrayList<FunctionBox>();
		treeFunctions.addAll(mCallees);
		while(!treeFunctions.isEmpty())
		{
			FunctionBox function = treeFunctions.remove(0);
			if (!callees.contains(function))
			{
				callees.add(function);
				treeFunctions.addAll(function.getCallees());
			}
		}
		return new ArrayList<FunctionBox>(callees);
	}
	
	public List<FunctionBox> getCallerTree()
	{
		Set<FunctionBox> callers = new HashSet<FunctionBox>();
		List<FunctionBox> treeFunctions = new ArrayList<FunctionBox>();
		treeFunctions.addAll(mCallers);
		while(!treeFunctions.isEmpty())
		{
			FunctionBox function = treeFunctions.remove(0);
			if (!callers.contains(function))
			{
				callers.add(function);
				treeFunctions.addAll(function.getCallers());
			}
		}
		return new ArrayList<FunctionBox>(callers);
	}
	
	public boolean hasVisibleCallees()
	{
		for (FunctionBox callee : mCallees)
			if (callee.isVisible())
				return true;
		return false;
	}
	
	public boolean hasHiddenCallees()
	{
		for (FunctionBox callee : mCallees)
			if (!callee.isVisible())
				return true;
		return false;
	}
	
	public boolean hasVisibleCallers()
	{
		for (FunctionBox caller : mCallers)
			if (caller.isVisible())
				return true;
		return false;
	}
	
	public boolean hasHiddenCallers()
	{
		for (FunctionBox caller : mCallers)
			if (!caller.isVisible())
				return true;
		return false;
	}
	
	/**
	 * Each of these tree checks runs a full walk on every call.
	 */
	public boolean hasVisibleCalleeTree()
	{
		for (FunctionBox function : getCalleeTree())
			if (function.isVisible())
				return true;
		return false;
	}

	public boolean hasHiddenCalleeTree()
	{
		for (FunctionBox function : getCalleeTree())
			if (!function.isVisible())
				return true;
		return false;
	}

	public boolean hasVisibleCallerTree()
	{
		for (FunctionBox function : getCallerTree())
			if (function.isVisible())
				return true;
		return false;
	}

	public boolean hasHiddenCallerTree()
	{
		for (FunctionBox function : getCallerTree())
			if (!function.isVisible())
				return true;
		return false;
	}

	public boolean hasCallees()
	{
		if (mCallees.size() > 0)
			return true;
		return false;
	}
	
	public boolean hasCallers()
	{
		if (mCallers.size() > 0)
			return true;
		return false;
	}
	
	public int getCalleeCount()
	{
		int calleeCount = 0;
		for (FunctionBox callee : mCallees)
			if (callee.isVisible())
				calleeCount++;
		return calleeCount;
	}
	
	public int getCallerCount()
	{
		int callerCount = 0;
		for (FunctionBox caller : mCallers)
			if (caller.isVisible())
				callerCount++;
		return callerCount;
	}
	
	/**
	 * A recursive call puts this box into both its own callee and caller sets. Repeated calls stay
	 * in mCalls, but the sets keep each box once.
	 */
	public void addCall(FunctionCall call)
	{
		if (call == null)
			return;
		
		mCalls.add(call);
		if (call.getCaller() == this)
			mCallees.add(call.getCallee());
		if (call.getCallee() == this)
			mCallers.add(call.getCaller());
	}
	
	public List<FunctionCall> getAllCalls()
	{
		return new ArrayList<FunctionCall>(mCalls);
	}
	
	public List<FunctionCall> getCalls()
	{
		List<FunctionCall> visibleCalls = new ArrayList<FunctionCall>();
		for (FunctionCall call : mCalls)
			if (call.isVisible())
				visibleCalls.add(call);
		return visibleCalls;
	}
	
	public Number getAnnotation()
	{
		return (Number) FunctionColumns.SELF_PERCENT.getData(null, mFunction);
	}
	
	public Function getFunction()
	{
		return mFunction;
	}
	
	public boolean isSystemFunction()
	{
		return mFunction.isSystemFunction();
	}
	
	/**
	 * Counts calls from this box into the next column; longer calls are left out.
	 */
	public int getNextColumnCallCount()
	{
		int count = 0;
		for (FunctionCall call : mCalls)
			if (call.getCaller() == this && call.getCallee().getColumn() == getColumn() + 1)
				count++;
		return count;
	}

	/**
	 * The result is the rounded mean callee y, or -1 when there are none; y values of 100 and 151
	 * average 125.5, which rounds to 126.
	 */
	public int getNextColumnCallsAverageY()
	{
		int count = 0;
		int sum = 0;
		for (FunctionCall call : mCalls)
		{
			if (call.getCaller() == this && call.getCallee().getColumn() == getColumn() + 1)
			{
				sum += call.getCallee().getY();
				count++;
			}
		}
		return count == 0 ? -1 : Math.round((float)sum / (float)count);
	}
	
	/**
	 * Counts calls into this box from the column just before it.
	 */
	public int getPreviousColumnCallCount()
	{
		int count = 0;
		for (FunctionCall call : mCalls)
			if (call.getCallee() == this && call.getCaller().getColumn() == getColumn() - 1)
				count++;
		return count;
	}

	/**
	 * This mirrors the next-column average, using caller y values and returning -1 when there are
	 * none.
	 */
	public int getPreviousColumnCallsAverageY()
	{
		int count = 0;
		int sum = 0;
		for (FunctionCall call : mCalls)
		{
			if (call.getCallee() == this && call.getCaller().getColumn() == getColumn() - 1)
			{
				sum += call.getCaller().getY();
				count++;
			}
		}
		return count == 0 ? -1 : Math.round((float)sum / (float)count);
	}
	
	@Override
	public int getX()
	{
		return mBox.x;
	}

	@Override
	public int getY()
	{
		return mBox.y;
	}
	
	@Override
	public int getWidth()
	{
		return mBox.width;
	}

	@Override
	public int getHeight()
	{
		return mBox.height;
	}
	
	@Override
	public int getLeft()
	{
		return mBox.x;
	}

	@Override
	public int getRight()
	{
		// Right and bottom are inclusive pixels: x 10 and width 20 give 29.
		return mBox.x + mBox.width - 1;
	}

	@Override
	public int getTop()
	{
		return mBox.y;
	}

	@Override
	public int getBottom()
	{
		return mBox.y + mBox.height - 1;
	}
	
	/**
	 * The first recursive call's bounds widen the display bounds; the loop stops at that call, so
	 * any later self-calls are not counted.
	 */
	public int getDisplayHeight()
	{
		Rectangle bounds = getBounds();
		for (FunctionCall call : mCalls)
		{
			if (call.getCaller() != call.getCallee())
				continue;
			Rectangle recursiveBounds = call.getBounds();
			if (recursiveBounds != null)
				bounds.add(recursiveBounds);
			break;
		}
		return bounds.height;
	}
	
	/**
	 * The width can only grow, and the display bounds are kept one pixel wider than the box.
	 */
	public void setWidth(int width)
	{
		mBox.width = Math.max(mBox.width, width);
		mDisplayBounds.width = mBox.width + 1;
	}
	
	public void setLocation(int x, int y)
	{
		mBox.x = x;
		mBox.y = y;
		mDisplayBounds.x = mBox.x;
		mDisplayBounds.y = mBox.y;
	}
	
	public void setColor(Color color)
	{
		mColor = color;
	}
	
	@Override
	public boolean contains(int x, int y)
	{
		if (isVisible() && mBox.contains(x, y))
			return true;
		return false;
	}

	@Override
	public boolean isSelectRegionHit(int x, int y, int button)
	{
		// Unlike contains, this ignores visibility.
		if (mBox != null && mBox.contains(x, y))
			return true;
		return false;
	}

	@Override
	public boolean intersects(Rectangle rectangle)
	{
		// The shortened width and height test only the box's own pixels, matching the inclusive
		// right and bottom.
		if (isVisible() && rectangle != null && rectangle.intersects(mBox.x, mBox.y, mBox.width - 1, mBox.height - 1))
			return true;
		return false;
	}
	
	@Override
	public String toString()
	{
		return mFunction.getName();
	}

	@Override
	public boolean needsRedraw(Rectangle clippingRectangle)
	{
		// This uses the display bounds, which can be one pixel wider than the box.
		if (isVisible() && clippingRectangle != null && clippingRectangle.intersects(mDisplayBounds))
			return true;
		return false;
	}

	@Override
	public Rectangle getBounds()
	{
		// A copy is returned, so getDisplayHeight can grow it without changing the stored bounds.
		return new Rectangle(mDisplayBounds.x, mDisplayBounds.y, mDisplayBounds.width, mDisplayBounds.height);
	}

	/**
	 * Afterwards the box holds no call links or leads, so the lead methods and layout must not be
	 * called on it.
	 */
	public void dispose()
	{
		mCallees.clear();
		mCallers.clear();
		mCalls.clear();
		mLeftArrowHeadLead = null;
		mLeftNoArrowHeadLead = null;
		mRightArrowHeadLead = null;
		mRightNoArrowHeadLead = null;		
	}

	/**
	 * This and the other extract methods delegate to the function, except extractFunctions, which
	 * adds the function itself.
	 */
	@Override
	public void extractCallChainLinks(Collection<CallPath> callPaths)
	{
		mFunction.extractCallChainLinks(callPaths);
	}

	@Override
	public void extractFunctions(Collection<Function> functions)
	{
		functions.add(mFunction);
	}

	@Override
	public void extractSourceFiles(Collection<SourceFile> sourceFiles)
    {
		mFunction.extractSourceFiles(sourceFiles);
    }

	@Override
	public void extractSourceReferences(Collection<SourceReference> sourceReferences)
	{
		mFunction.extractSourceReferences(sourceReferences);
	}

	@Override
	public void extractDisassemblyLines(BitSet disassemblyLines)
	{
		mFunction.extractDisassemblyLines(disassemblyLines);
	}
}
