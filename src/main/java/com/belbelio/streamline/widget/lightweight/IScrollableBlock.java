package com.belbelio.streamline.widget.lightweight;

/**
 * The content of a {@link ScrollingBlock} that chooses how far one scroll step moves.
 */
public interface IScrollableBlock
{
    int getHorizontalIncrement();

    int getVerticalIncrement();
}
