package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A dependency line from the end of one job to the start of another. Two lines between the same
 * jobs are the same line. Its ends are placed when the map is drawn; until then, or after reset,
 * it is not valid. Lines sort primary first, then child, then others, each by time.
 */
public class ConnectionLine implements Comparable<ConnectionLine>
{
    /** How close (in pixels) the pointer must be to be over the line. */
    private static final int HIT_DISTANCE = 3;

    private final @NonNull ConnectionLineType mType;
    private final @NonNull ICAMJob mSource;
    private final @NonNull ICAMJob mDestination;
    private boolean mValid;
    private long mStartX;
    private int mStartY;
    private long mEndX;
    private int mEndY;

    public ConnectionLine(final @NonNull ConnectionLineType _type, final @NonNull ICAMJob _source, final @NonNull ICAMJob _destination)
    {
        mType = _type;
        mSource = _source;
        mDestination = _destination;
    }

    public @NonNull ConnectionLineType getType()
    {
        return mType;
    }

    public @NonNull ICAMJob getSource()
    {
        return mSource;
    }

    public @NonNull ICAMJob getDestination()
    {
        return mDestination;
    }

    public boolean isValid()
    {
        return mValid;
    }

    /** Forgets where the line was drawn. */
    public void reset()
    {
        mValid = false;
    }

    public void setCoordinates(final long _startX, final int _startY, final long _endX, final int _endY)
    {
        mStartX = _startX;
        mStartY = _startY;
        mEndX = _endX;
        mEndY = _endY;
        mValid = true;
    }

    public long getStartX()
    {
        return mStartX;
    }

    public int getStartY()
    {
        return mStartY;
    }

    public long getEndX()
    {
        return mEndX;
    }

    public int getEndY()
    {
        return mEndY;
    }

    /** True when x, y is within a few pixels of the line as last drawn. */
    public boolean isInHitArea(final int _x, final int _y)
    {
        if (!mValid)
        {
            return false;
        }
        final double dx = mEndX - mStartX;
        final double dy = mEndY - mStartY;
        final double lengthSquared = (dx * dx) + (dy * dy);
        double t = (lengthSquared == 0.0) ? 0.0 : (((_x - mStartX) * dx) + ((_y - mStartY) * dy)) / lengthSquared;
        t = Math.max(0.0, Math.min(1.0, t));
        final double nearestX = mStartX + (t * dx);
        final double nearestY = mStartY + (t * dy);
        final double distanceX = _x - nearestX;
        final double distanceY = _y - nearestY;
        return ((distanceX * distanceX) + (distanceY * distanceY)) <= (HIT_DISTANCE * HIT_DISTANCE);
    }

    private static int rank(final ConnectionLineType _type)
    {
        switch (_type)
        {
            case PRIMARY:
                return 0;
            case CHILD:
                return 1;
            case STANDARD:
            default:
                return 2;
        }
    }

    @Override
    public int compareTo(final ConnectionLine _other)
    {
        int result = Integer.compare(rank(mType), rank(_other.mType));
        if (result == 0)
        {
            result = Long.compare(mSource.getStopTime(), _other.mSource.getStopTime());
        }
        if (result == 0)
        {
            result = Long.compare(mDestination.getStartTime(), _other.mDestination.getStartTime());
        }
        return result;
    }

    @Override
    public boolean equals(final Object _other)
    {
        if (!(_other instanceof ConnectionLine))
        {
            return false;
        }
        final ConnectionLine other = (ConnectionLine) _other;
        return mSource.equals(other.mSource) && mDestination.equals(other.mDestination);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mSource, mDestination);
    }
}
