package com.belbelio.streamline.widget.lightweight;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.IControlContentAdapter2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The SWT canvas a tree of blocks is drawn on; its {@link BlockRoot} fills it. It also hosts the
 * content proposal popup (Ctrl+Space) of the block with the focus, when that block offers
 * proposals.
 */
public class BlockComposite extends Canvas
{
    private final BlockRoot mRoot;
    private final ContentProposalAdapter mProposalAdapter;

    public BlockComposite(Composite _parent, int _style)
    {
        super(_parent, _style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        mRoot = new BlockRoot(this);
        int[] events = { SWT.Paint, SWT.Resize, SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseExit,
                SWT.MouseVerticalWheel, SWT.MouseHorizontalWheel, SWT.KeyDown, SWT.Traverse, SWT.FocusIn, SWT.FocusOut };
        for (int event : events)
        {
            addListener(event, mRoot::handleEvent);
        }
        mProposalAdapter = new ContentProposalAdapter(this, new FocusBlockContentAdapter(),
                (_contents, _position) -> {
                    Block block = mRoot.getFocusBlock();
                    IBlockContentProposalProvider provider = block != null ? block.getContentProposalProvider() : null;
                    return provider != null ? provider.getProposals(_contents, _position) : new IContentProposal[0];
                }, KeyStroke.getInstance(SWT.CTRL, ' '), null);
        mProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        mProposalAdapter.setEnabled(false);
    }

    public BlockRoot getRoot()
    {
        return mRoot;
    }

    /**
     * Shows _cursor over the whole canvas, for example during a drag, until called with null.
     */
    public void applyCursor(Cursor _cursor)
    {
        mRoot.applyCursor(_cursor);
    }

    /**
     * @return true while the proposal popup of a block is open
     */
    public boolean isProposalPopupOpen()
    {
        return mProposalAdapter.isProposalPopupOpen();
    }

    /**
     * Offers proposals only while the block with the focus has a provider.
     */
    void focusBlockChanged(Block _block)
    {
        IBlockContentProposalProvider provider = _block != null ? _block.getContentProposalProvider() : null;
        mProposalAdapter.setEnabled(provider != null);
        mProposalAdapter.setAutoActivationCharacters(provider != null ? provider.getAutoActivationCharacters() : null);
    }

    /**
     * Reads and writes the contents of the block with the focus for the proposal popup.
     */
    private final class FocusBlockContentAdapter implements IControlContentAdapter, IControlContentAdapter2
    {
        private Block block()
        {
            Block block = mRoot.getFocusBlock();
            return block != null ? block : mRoot;
        }

        @Override
        public String getControlContents(Control _control)
        {
            return block().getContentsForProposal();
        }

        @Override
        public void setControlContents(Control _control, String _contents, int _cursorPosition)
        {
            block().setProposalContents(_contents, _cursorPosition);
        }

        @Override
        public void insertControlContents(Control _control, String _contents, int _cursorPosition)
        {
            block().insertProposalContents(_contents, _cursorPosition);
        }

        @Override
        public int getCursorPosition(Control _control)
        {
            return block().getCursorPositionForProposal();
        }

        @Override
        public Rectangle getInsertionBounds(Control _control)
        {
            Rectangle bounds = block().getInsertionBoundsForProposal();
            return bounds != null ? bounds : block().toRoot(block().getLocalBounds());
        }

        @Override
        public void setCursorPosition(Control _control, int _index)
        {
            block().setCursorPositionForProposal(_index);
        }

        @Override
        public Point getSelection(Control _control)
        {
            return block().getCursorRangeForProposal();
        }

        @Override
        public void setSelection(Control _control, Point _range)
        {
            block().setCursorRangeForProposal(_range);
        }
    }
}
