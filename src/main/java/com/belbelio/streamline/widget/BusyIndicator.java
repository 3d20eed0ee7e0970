package com.belbelio.streamline.widget;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.gcwrapper.GC;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Provides a simple animated indicator of activity.
 */
public class BusyIndicator extends Canvas implements PaintListener, DisposeListener, Runnable
{
  /** The current busy level */
  private int  mBusyLevel;

  /** The index into the busy image */
  private int  mIndex;

  /**
   * Creates a new <code>BusyIndicator</code>.
   *
   * @param parent
   *            the parent composite
   */
  public BusyIndicator(Composite parent)
  {
    // NO_BACKGROUND leaves clearing to paintControl, which fills the whole client area on every
    // paint.
    super(parent, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);

    addPaintListener(this);
    addDisposeListener(this);
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.swt.widgets.Control#computeSize(int, int, boolean)
   */
  @Override
  public Point computeSize(int wHint, int hHint, boolean b)
  {
    // Ignores the hints and takes the size of the first frame. Frames are drawn centred, so frames
    // of the same size fit.
    Rectangle bounds = StreamlinePlugin.getBusyImage(0).getBounds();

    return new Point(bounds.width, bounds.height);
  }

  /**
   * Decreases the level of busy, clearing the image if the level comes to 0.
   */
  public void decrementBusy()
  {
    // Busy calls nest. The animation shows while the count is above zero, so each incrementBusy
    // needs a matching decrementBusy.
    --mBusyLevel;
    SafeUpdate.redraw(this);
  }

  /**
   * Increments the level of busy, displaying the animated image.
   */
  public void incrementBusy()
  {
    ++mBusyLevel;
    SafeUpdate.redraw(this);
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
   */
  @Override
  public void paintControl(PaintEvent event)
  {
    GC gc = new GC(event.gc);
    Rectangle bounds = getClientArea();

    gc.setBackground(Colors.getWidgetBackground());
    gc.fillRectangle(bounds);

    if (mBusyLevel > 0) {
      Image img = StreamlinePlugin.getBusyImage(mIndex);
      Rectangle imgBounds = img.getBounds();

      gc.drawImage(img,
                   bounds.x + ((bounds.width - imgBounds.width) / 2),
                   bounds.y + ((bounds.height - imgBounds.height) / 2));

      // Every paint while busy queues another frame advance.
      schedule();
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run()
  {
    if (mBusyLevel > 0) {
      // Scheduled on another thread every 50 ms while busy. The index wraps over the frame count,
      // and the redraw goes through SafeUpdate.
      mIndex = (mIndex + 1) % StreamlinePlugin.getBusyImageCount();
      schedule();
      SafeUpdate.redraw(this);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
   */
  @Override
  public void widgetDisposed(DisposeEvent event)
  {
    // Zeroing the level stops run from advancing or rescheduling once the widget is disposed.
    mBusyLevel = 0;
  }

  /**
   * Schedules an animation update
   */
  private void schedule()
  {
    // The task is named per instance from its hash code, with 50 ms between frames.
    Task.scheduleOnAnotherThread(this, "bi" + hashCode(), 50L, TimeUnit.MILLISECONDS);
  }
}
