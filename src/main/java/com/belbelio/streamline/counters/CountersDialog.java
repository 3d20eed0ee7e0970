/*
 * Shows a resizable dialog for choosing which performance counters a session's target will
 * collect, with the available counters grouped by category on the left and the chosen
 * configuration on the right. configureCounters loads a CounterConfiguration, opens the dialog and
 * disposes the configuration afterwards. Save writes the configuration back, while Defaults and
 * Import replace the chosen rows through loadDocument. The dialog is itself the listener for its
 * text fields, both outlines, the chosen model, mouse and key input and the toolbar commands, so
 * its callbacks share the two outlines, the threshold field and the mAdjustingText flag. Turning
 * on event-based sampling for one target counter clears it on every other target counter row, and
 * adjustControls recomputes the threshold field and the Save button after each change.
 */
package com.belbelio.streamline.counters;

import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.CommandTarget;
import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.eclipse.toolkit.widget.Images;
import com.belbelio.streamline.widget.WidgetUtils;
import com.belbelio.eclipse.toolkit.widget.outline.Column;
import com.belbelio.eclipse.toolkit.widget.outline.Outline;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineListener;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModel;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModelListener;
import com.belbelio.eclipse.toolkit.widget.outline.Row;
import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.Configurations;
import com.belbelio.streamline.counters.model.CounterConfiguration;
import com.belbelio.streamline.counters.model.CounterGroup;
import com.belbelio.streamline.counters.model.Events;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.counters.outline.CategoryRow;
import com.belbelio.streamline.counters.outline.ConfigurationsOutline;
import com.belbelio.streamline.counters.outline.CounterCell;
import com.belbelio.streamline.counters.outline.CounterGroupRow;
import com.belbelio.streamline.counters.outline.CounterRow;
import com.belbelio.streamline.counters.outline.CountersOutline;
import com.belbelio.streamline.counters.outline.StockCounterRow;
import com.belbelio.streamline.counters.outline.TargetCounterRow;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class CountersDialog extends TitleAreaDialog implements ModifyListener, FocusListener, KeyListener, CommandTarget, OutlineModelListener, OutlineListener, ControlListener, MouseWheelListener, MouseMoveListener, MouseTrackListener
{
	private static final String BLANK = "";
	/**
	 * Command identifiers handed to each toolbar CommandAction and matched again in obeyCommand,
	 * so a new action needs a matching branch there.
	 */
	private static final String CMD_DELETE = "delete";
	private static final String CMD_EVENT_BASED_SAMPLING = "ebs";
	private static final String CMD_IMPORT = "import";
	private static final String CMD_EXPORT = "export";
	/**
	 * One above CLIENT_ID, the base JFace reserves for client button ids, so it stays clear of the
	 * standard ids; buttonPressed intercepts it.
	 */
	private static final int DEFAULTS_ID = IDialogConstants.CLIENT_ID + 1;
	/**
	 * Parallel to DESCRIPTIONS: the filter at each index is labelled by the description at the
	 * same index, so both arrays must keep the same length and order.
	 */
	private static final String EXTENSIONS[] = {
			"*.xml",
			"*.*"
	};
	private static final String DESCRIPTIONS[] = {
			CountersDialog_LS.XML_DESCRIPTION,
			CountersDialog_LS.ALL_FILES
	};
	/**
	 * Sampling count used when sampling is switched on while the threshold field holds no positive
	 * number.
	 */
	private static final int DEFAULT_THRESHOLD = 10000;

	/**
	 * Static, so the directory last used by import or export carries over to later dialogs in the
	 * same JVM; it stays null until getDefaultPath first runs.
	 */
	private static String DEFAULT_PATH = null;

	/**
	 * Loads the configuration before the dialog is built, because createDialogArea reads its
	 * events and groups. The finally block disposes the configuration even when loading or the
	 * dialog fails; config is null only when the constructor itself threw.
	 */
	public static void configureCounters(Shell shell, Session session)
	{
		CounterConfiguration config = null;

		try
		{
			config = new CounterConfiguration(session);

			config.load();

			CountersDialog dialog = new CountersDialog(shell, config);
			dialog.open();
		}
		catch(Exception exception)
		{
			handleError(exception);
		}
		finally
		{
			if(config != null)
			{
				config.dispose();
			}
		}
	}

	/**
	 * Exceptions without a message get the general communication error text instead of an empty
	 * report.
	 */
	private static void handleError(Exception exception)
	{
		if(exception.getMessage() == null)
		{
			com.belbelio.streamline.widget.Error.show(CountersDialog_LS.GENERAL_COMM_ERROR);
		}
		else
		{
			com.belbelio.streamline.widget.Error.show(exception);
		}
	}

	private CounterConfiguration mConfig;
	private Composite mContent;
	private CountersOutline mAvailableOutline;
	private ConfigurationsOutline mChosenOutline;
	private CommandAction mDeleteAction;
	private CommandAction mEventBasedSamplingAction;
	private DescriptionPanel mDescription;
	private Text mThresholdField;
	/**
	 * Threshold text stashed when the field is disabled and restored when a sampling target
	 * appears again.
	 */
	private String mSavedThresholdText = BLANK;
	/**
	 * True only while code sets the threshold text itself, so modifyText can skip its own changes.
	 */
	private boolean mAdjustingText;
	private Text mFilter;
	/**
	 * Starts as a compiled pattern, so applyFilter can compare pattern strings on the very first
	 * edit.
	 */
	private Pattern mFilterPattern = Pattern.compile(BLANK);

	/**
	 * Adds RESIZE to the inherited shell style. The caller keeps ownership of config;
	 * configureCounters disposes it after the dialog closes.
	 */
	public CountersDialog(Shell parentShell, CounterConfiguration config)
	{
		super(parentShell);
		setShellStyle(SWT.RESIZE | getShellStyle());
		setHelpAvailable(true);

		mConfig = config;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);

		newShell.setText(CountersDialog_LS.SHELL_TITLE);
		newShell.setImage(StreamlinePlugin.getImage("Counters.png")); //$NON-NLS-1$
	}

	/**
	 * Fixes the minimum size before super.initializeBounds applies the initial size. Width is at
	 * least 600 but no more than the display width minus 100, and height is 445: a 500-wide
	 * preferred size on a 1920-wide display becomes 600, and a 2000-wide one becomes 1820.
	 */
	@Override
	protected void initializeBounds()
	{
		Shell shell = getShell();
		Rectangle available = shell.getDisplay().getClientArea();
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		if(size.x < 600)
		{
			size.x = 600;
		}

		int max = available.width - 100;

		if(size.x > max)
		{
			size.x = max;
		}

		size.y = 445;

		shell.setMinimumSize(size);

		super.initializeBounds();
	}

	/**
	 * Caps height at two thirds of the display client area and moves y down by half the excess, so
	 * the shell keeps the same vertical centre: with 900 available, max is 600, and an 800-high
	 * shell gets y += 100 and height 600.
	 */
	@Override
	protected Rectangle getConstrainedShellBounds(Rectangle preferredSize)
	{
		Rectangle bounds = super.getConstrainedShellBounds(preferredSize);
		Rectangle available = getShell().getDisplay().getClientArea();
		int max = available.height * 2 / 3;

		if(bounds.height > max)
		{
			bounds.y += (bounds.height - max) / 2;
			bounds.height = max;
		}

		return bounds;
	}

	/**
	 * adjustControls has to run after super.createContents, because it enables the OK button,
	 * which exists only once the button bar is built.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Control control = super.createContents(parent);

		adjustControls();
		mDescription.setCounter(null);

		return control;
	}

	/**
	 * Lays out three columns (available outline, chosen outline with the sampling panel, vertical
	 * toolbar); the filter and the description panel span all three.
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		setTitle(CountersDialog_LS.TITLE);

		Session session = mConfig.getSession();
		setMessage(String.format(CountersDialog_LS.MESSAGE, session.getTargetAddress(), session.getTargetPort()));

		mContent = new Composite((Composite)super.createDialogArea(parent), SWT.DOUBLE_BUFFERED);
		GridLayoutFactory.swtDefaults().numColumns(3).spacing(5, 2).applyTo(mContent);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);

		mFilter = new Text(mContent, SWT.LEFT | SWT.BORDER | SWT.SEARCH | SWT.SINGLE);
		mFilter.setMessage(CountersDialog_LS.FILTER_WATERMARK);
		mFilter.setToolTipText(TextFilter.filterForToolTip(CountersDialog_LS.FILTER_TOOLTIP));
		mFilter.addModifyListener(this);
		GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(mFilter);

		// One header per grid column; the third stays blank above the toolbar.
		createLabel(CountersDialog_LS.AVAILABLE);
		createLabel(CountersDialog_LS.CHOSEN);
		createLabel(BLANK);

		Composite wrapper = createOutlineWrapper(mContent);
		OutlineModel model = new OutlineModel();
		Column column = new Column(0, CountersDialog_LS.AVAILABLE, BLANK);
		column.setPrimary(true);
		column.setRowCell(new CounterCell());
		column.setNoMaxWidth();
		model.addColumn(column);

		for(Category category : mConfig.getEvents().getCategories())
		{
			model.addRow(new CategoryRow(category), true);
		}

		mAvailableOutline = new CountersOutline(wrapper, model);
		setupOutline(mAvailableOutline);

		// The available column does not grab extra width and is sized to its content plus the
		// vertical scroll bar's track width and one pixel, so spare width goes to the chosen
		// column.
		GridDataFactory.fillDefaults().grab(false, true).hint(wrapper.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + mAvailableOutline.getVerticalBar().getThumbTrackBounds().width + 1, SWT.DEFAULT).applyTo(wrapper);

		Composite outer = new Composite(mContent, SWT.DOUBLE_BUFFERED);
		GridLayoutFactory.fillDefaults().spacing(0, 5).applyTo(outer);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(outer);
		wrapper = createOutlineWrapper(outer);
		model = new OutlineModel();
		model.setUserRef(mConfig.supportsEBS());

		column = new Column(0, CountersDialog_LS.CHOSEN, BLANK);
		column.setPrimary(true);
		column.setRowCell(new CounterCell());
		column.setNoMaxWidth();
		model.addColumn(column);

		for(CounterGroup group : mConfig.getConfigurations())
		{
			model.addRow(new CounterGroupRow(group), true);
		}

		// The chosen outline also reports resizes to controlResized, and its model reports row and
		// selection changes to this dialog.
		mChosenOutline = new ConfigurationsOutline(wrapper, model, mConfig, mAvailableOutline);
		setupOutline(mChosenOutline);
		mChosenOutline.addControlListener(this);
		mChosenOutline.getModel().addListener(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(wrapper);

		Composite ebsWrapper = new Composite(outer, SWT.BORDER | SWT.DOUBLE_BUFFERED);
		GridLayoutFactory.fillDefaults().margins(4, 2).numColumns(2).applyTo(ebsWrapper);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(ebsWrapper);

		Label label = new Label(ebsWrapper, SWT.CENTER);
		label.setText(CountersDialog_LS.EVENT_BASED_SAMPLING_TITLE);
		label.setFont(Fonts.getNormalStandout());
		GridDataFactory.swtDefaults().grab(true, false).align(SWT.CENTER, SWT.CENTER).span(2, 1).applyTo(label);

		// mThresholdField is created only here, so it stays null when the target lacks EBS, and
		// code that touches it must be reached only when supportsEBS is true, as adjustControls
		// checks.
		if(mConfig.supportsEBS())
		{
			label = new Label(ebsWrapper, SWT.LEFT);
			label.setText(CountersDialog_LS.THRESHOLD);
			String tooltip = TextFilter.filterForToolTip(CountersDialog_LS.THRESHOLD_TOOLTIP);
			label.setToolTipText(tooltip);
			label.setFont(Fonts.getNormal());
			GridDataFactory.swtDefaults().applyTo(label);

			mThresholdField = new Text(ebsWrapper, SWT.BORDER | SWT.LEFT | SWT.SINGLE);

			// Seeds the field from the first row already marked as a sampling target; if no row is
			// marked, the field stays empty.
			for(Row row : model.getRows())
			{
				if(!(row instanceof TargetCounterRow))
				{
					continue;
				}

				TargetCounterRow tcr = (TargetCounterRow)row;

				if(tcr.isEventBasedSamplingTarget())
				{
					setThresholdText(Integer.toString(tcr.getEventBasedSamplingCount()));
					break;
				}
			}

			mThresholdField.setToolTipText(tooltip);
			mThresholdField.addModifyListener(this);
			mThresholdField.addFocusListener(this);
			// Nine digits keep any typed value below 999,999,999, well inside int range, and the
			// width hint fits nine zeros plus 10 pixels.
			mThresholdField.setTextLimit(9);

			int width = TextMeasurer.getExtent(mThresholdField.getFont(), "000000000").x; //$NON-NLS-1$
			GridDataFactory.swtDefaults().hint(width + 10, SWT.DEFAULT).align(SWT.LEFT, SWT.CENTER).applyTo(mThresholdField);
		}
		else
		{
			label = new Label(ebsWrapper, SWT.LEFT | SWT.WRAP);
			label.setText(CountersDialog_LS.EVENT_BASED_SAMPLING_UNSUPPORTED);
			label.setForeground(Colors.getSystemDarkRed());
			GridDataFactory.swtDefaults().span(2, 1).applyTo(label);
		}

		ToolBarManager tbmgr = new ToolBarManager(SWT.VERTICAL);

		mDeleteAction = new CommandAction(CMD_DELETE, CountersDialog_LS.DELETE, Images.getEclipseSharedImageDescriptor("IMG_TOOL_DELETE"), Images.getEclipseSharedImageDescriptor("IMG_TOOL_DELETE_DISABLED"), this); //$NON-NLS-1$ //$NON-NLS-2$
		// Delete and sampling start disabled; selectionDidChange enables them once the chosen
		// outline has a suitable selection.
		mDeleteAction.setEnabled(false);
		tbmgr.add(mDeleteAction);

		tbmgr.add(new Separator());

		mEventBasedSamplingAction = new CommandAction(CMD_EVENT_BASED_SAMPLING, CountersDialog_LS.EVENT_BASED_SAMPLING, StreamlinePlugin.getImageDescriptor("Target.png"), StreamlinePlugin.getImageDescriptor("TargetDisabled.png"), this); //$NON-NLS-1$ //$NON-NLS-2$
		mEventBasedSamplingAction.setEnabled(false);
		tbmgr.add(mEventBasedSamplingAction);

		tbmgr.add(new Separator());

		tbmgr.add(new CommandAction(CMD_IMPORT, CountersDialog_LS.IMPORT, StreamlinePlugin.getImageDescriptor("Import.gif"), this)); //$NON-NLS-1$
		tbmgr.add(new CommandAction(CMD_EXPORT, CountersDialog_LS.EXPORT, StreamlinePlugin.getImageDescriptor("Export.gif"), this)); //$NON-NLS-1$

		GridDataFactory.fillDefaults().applyTo(tbmgr.createControl(mContent));

		mDescription = new DescriptionPanel(mContent);
		GridDataFactory.fillDefaults().grab(true, false).span(3, 1).indent(0, 3).applyTo(mDescription);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(mContent, "com.belbelio.streamline.counters"); //$NON-NLS-1$

		return mContent;
	}

	/**
	 * With EBS support and a sampling target present, the field is enabled (restoring stashed text
	 * on the transition), and Save is enabled only for a positive threshold, with the field marked
	 * invalid otherwise: "abc" gives -1, so Save is disabled. Without a target, the field is
	 * disabled, its text stashed and cleared, and Save enabled. Without EBS support, Save is
	 * always enabled.
	 */
	private void adjustControls()
	{
		boolean enabled;

		if(mConfig.supportsEBS())
		{
			boolean wasEnabled = mThresholdField.isEnabled();
			enabled = hasEventBasedSamplingEnabled();

			if(enabled)
			{
				if(!wasEnabled)
				{
					mThresholdField.setEnabled(true);

					setThresholdText(mSavedThresholdText);
				}

				enabled = getThreshold() > 0;

				WidgetUtils.setTextFieldValidity(mThresholdField, enabled);
			}
			else
			{
				if(wasEnabled)
				{
					mThresholdField.setEnabled(false);

					mSavedThresholdText = mThresholdField.getText();

					setThresholdText(BLANK);
				}

				enabled = true;
			}
		}
		else
		{
			enabled = true;
		}

		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}

	/**
	 * SWT fires ModifyEvent synchronously from setText; without the flag, modifyText would write
	 * this value straight back into the sampling counter.
	 */
	private void setThresholdText(String text)
	{
		mAdjustingText = true;
		mThresholdField.setText(text);
		mAdjustingText = false;
	}

	private void createLabel(String text)
	{
		Label label = new Label(mContent, SWT.CENTER);
		label.setFont(Fonts.getNormalStandout());
		label.setText(text);
		GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.END).applyTo(label);
	}

	/**
	 * Bordered, double-buffered holder with a fill layout, so each outline gets a frame.
	 */
	private Composite createOutlineWrapper(Composite parent)
	{
		Composite wrapper = new Composite(parent, SWT.BORDER | SWT.DOUBLE_BUFFERED);
		GridLayoutFactory.fillDefaults().applyTo(wrapper);
		return wrapper;
	}

	/**
	 * Both outlines share these listeners, and the callbacks tell them apart by comparing the
	 * source with mAvailableOutline or mChosenOutline.
	 */
	private void setupOutline(Outline outline)
	{
		outline.addOutlineListener(this);
		outline.addMouseTrackListener(this);
		outline.addMouseMoveListener(this);
		outline.addMouseWheelListener(this);
		outline.addKeyListener(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(outline);
	}

	/**
	 * Relabels OK as Save, which is possible only after super has created the button.
	 */
	@Override
	protected Control createButtonBar(Composite parent)
	{
		Control control = super.createButtonBar(parent);

		getButton(IDialogConstants.OK_ID).setText(CountersDialog_LS.SAVE);

		return control;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// The Defaults button is created before the standard OK and Cancel buttons.
		createButton(parent, DEFAULTS_ID, CountersDialog_LS.DEFAULTS, false);

		super.createButtonsForButtonBar(parent);

		Shell shell = getShell();

		shell.setDefaultButton(null);
		shell.setDefaultButton(null);
	}

	public void selectionChanged(Outline outline)
	{
		// no op
	}

	/**
	 * Opening a selection in the available list adds its stock counters to the chosen
	 * configuration; category rows in the selection are skipped, and open requests from the chosen
	 * outline are ignored.
	 */
	public void openSelectionRequested(Outline outline)
	{
		if(outline == mAvailableOutline)
		{
			ArrayList<StockCounter> counters = new ArrayList<StockCounter>();

			for(Row row : outline.getModel().getSelectionAsList())
			{
				if(row instanceof StockCounterRow)
				{
					counters.add(((StockCounterRow)row).getCounter());
				}
			}

			mChosenOutline.addToConfiguration(counters);
		}
	}

	/**
	 * Deletion applies only to the chosen outline; the available list is fixed.
	 */
	public void deleteSelectionRequested(Outline outline)
	{
		if(outline == mChosenOutline)
		{
			mChosenOutline.deleteSelection();
		}
	}

	public void editorChanged(Outline outline)
	{
		// no op
	}

	/**
	 * Shows the description as soon as the pointer enters, before any move.
	 */
	public void mouseEnter(MouseEvent event)
	{
		mouseMove(event);
	}

	/**
	 * Leaving either outline clears the description and the highlights in both outlines.
	 */
	public void mouseExit(MouseEvent event)
	{
		mDescription.setCounter(null);
		mAvailableOutline.setHighlighted(null);
		mChosenOutline.setHighlighted(null);
	}

	public void mouseHover(MouseEvent event)
	{
		// no op
	}

	/**
	 * Converts the pointer into virtual coordinates so scrolled content maps to the right row. For
	 * a counter row it shows that counter's description and highlights its counterpart in the
	 * other outline: from the chosen side, the stock counter with the same key (null if none);
	 * from the available side, the counter itself. Any other row clears both.
	 */
	public void mouseMove(MouseEvent event)
	{
		if(event.widget instanceof Outline)
		{
			Outline outline = (Outline)event.widget;
			TargetCounter counter = null;
			Row row = outline.overRow(outline.toVirtual(new Point(event.x, event.y)).y);

			if(row instanceof CounterRow)
			{
				counter = ((CounterRow)row).getCounter();
			}

			mDescription.setCounter(counter);

			if(outline instanceof ConfigurationsOutline)
			{
				mAvailableOutline.setHighlighted(counter != null ? mConfig.getEvents().getStockCounterMap().get(counter.getKey()) : null);
			}
			else
			{
				mChosenOutline.setHighlighted(counter);
			}

		}
	}

	/**
	 * Scrolling moves content under a still pointer, so the row under it is looked up again.
	 */
	public void mouseScrolled(MouseEvent event)
	{
		mouseMove(event);
	}

	public void controlMoved(ControlEvent event)
	{
		// no op
	}

	/**
	 * Refits the chosen column and scroll bars whenever the chosen outline changes size.
	 */
	public void controlResized(ControlEvent event)
	{
		mChosenOutline.sizeColumnsToFit();
		mChosenOutline.adjustScrollBarsForContent();
	}

	/**
	 * Defaults reloads without closing. Save closes through super only if mConfig.save succeeds.
	 * On failure the error is shown and the link reestablished so the user can retry; if that also
	 * fails, the dialog closes as cancelled.
	 */
	@Override
	protected void buttonPressed(int buttonID)
	{
		if(buttonID == DEFAULTS_ID)
		{
			loadDefaults();
		}
		else if(buttonID == IDialogConstants.OK_ID)
		{
			try
			{
				mConfig.save();

				super.buttonPressed(buttonID);
			}
			catch(Exception exception)
			{
				handleError(exception);

				try
				{
					mConfig.reestablishLink();
				}
				catch(Exception ioe)
				{
					handleError(ioe);

					super.buttonPressed(IDialogConstants.CANCEL_ID);
				}
			}
		}
		else
		{
			super.buttonPressed(buttonID);
		}
	}

	/**
	 * The chosen directory is remembered even when parsing the file then fails.
	 */
	public void importConfiguration()
	{
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterExtensions(EXTENSIONS);
		dialog.setFilterNames(DESCRIPTIONS);
		dialog.setFilterPath(getDefaultPath());

		String fileName = dialog.open();

		if(fileName != null)
		{
			setDefaultPath(fileName);

			XMLParser in = null;

			try
			{
				in = XMLParser.create(new File(fileName));
				loadDocument(in);
			}
			catch(Exception exception)
			{
				handleError(exception);
			}
			finally
			{
				FileUtils.ignoredClose(in);
			}
		}
	}

	/**
	 * Falls back to the absolute path of the working directory until a file has been chosen.
	 */
	private String getDefaultPath()
	{
		if(DEFAULT_PATH == null)
		{
			DEFAULT_PATH = new File(".").getAbsolutePath(); //$NON-NLS-1$
		}

		return DEFAULT_PATH;
	}

	/**
	 * Keeps the directory that holds the chosen file for the next import or export.
	 */
	private void setDefaultPath(String path)
	{
		DEFAULT_PATH = FilePath.getParent(FilePath.getFullPath(null, path));
	}

	/**
	 * On success the chosen rows are rebuilt from the loaded groups. On failure the in-use flags
	 * are restored from whatever the configurations still hold, then IOException and
	 * XMLStreamException are rethrown as they are. Either way the finally block resets the sort on
	 * column 0, rebuilds, refits and redraws both outlines.
	 */
	private void loadDocument(XMLParser in) throws IOException, XMLStreamException
	{
		OutlineModel model = mChosenOutline.getModel();
		Configurations configurations = mConfig.getConfigurations();

		try
		{
			configurations.loadDocument(in);

			model.removeAllRows();

			for(CounterGroup group : configurations)
			{
				model.addRow(new CounterGroupRow(group), true);
			}
		}
		catch(Exception exception)
		{
			mChosenOutline.rebuildConfig();

			Events events = mConfig.getEvents();

			// Clears every stock counter's in-use marks before the loop below sets them again from
			// the surviving configuration.
			for(Category category : events.getCategories())
			{
				for(StockCounter counter : category)
				{
					counter.setAllTargetCountersNotInUse();
				}
			}

			HashMap<String, StockCounter> stockCounterMap = events.getStockCounterMap();

			for(CounterGroup group : configurations)
			{
				for(TargetCounter counter : group)
				{
					String key = counter.getKey();
					StockCounter stockCounter = stockCounterMap.get(key);

					// A configured counter whose key has no stock counter is left as it is.
					if(stockCounter != null)
					{
						stockCounter.replace(counter);
						counter.setInUse(true);
					}
				}
			}

			if(exception instanceof IOException)
			{
				throw (IOException)exception;
			}

			if(exception instanceof XMLStreamException)
			{
				throw (XMLStreamException)exception;
			}

			// Wraps every other failure, so callers see only the two declared checked types.
			throw new IOException(exception);
		}
		finally
		{
			model.getColumnWithID(0).setSortCriteria(0, true);
			model.sort();

			mChosenOutline.rebuildConfig();
			mChosenOutline.sizeColumnsToFit();
			mChosenOutline.adjustScrollBarsForContent();
			mChosenOutline.redraw();
			mAvailableOutline.redraw();
		}
	}

	public void exportConfiguration()
	{
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFilterExtensions(EXTENSIONS);
		// Makes the save dialog ask before replacing an existing file.
		dialog.setOverwrite(true);
		dialog.setFilterPath(getDefaultPath());
		dialog.setFileName("configuration.xml"); //$NON-NLS-1$
		dialog.setFilterNames(DESCRIPTIONS);

		String fileName = dialog.open();

		if(fileName != null)
		{
			setDefaultPath(fileName);

			try
			{
				FileOutputStream out = new FileOutputStream(fileName);

				// The stream is closed even when save throws; failures to open or write reach
				// handleError.
				try
				{
					mConfig.getConfigurations().save(out);
				}
				finally
				{
					out.close();
				}
			}
			catch(Exception exception)
			{
				handleError(exception);
			}
		}
	}

	/**
	 * Requests the target's default configuration as XML and runs it through the same loadDocument
	 * path as an import, so failures restore state the same way.
	 */
	public void loadDefaults()
	{
		XMLParser in = null;

		try
		{
			in = new XMLParser(new ByteArrayInputStream(mConfig.getTarget().requestXML("defaults"))); //$NON-NLS-1$
			loadDocument(in);
		}
		catch(Exception exception)
		{
			handleError(exception);
		}
		finally
		{
			FileUtils.ignoredClose(in);
		}
	}

	/**
	 * Row changes in the chosen model are treated as selection changes, so the toolbar and Save
	 * state follow.
	 */
	public void rowsAdded(OutlineModel model, Row[] rows)
	{
		if(model == mChosenOutline.getModel())
		{
			selectionDidChange(model);
		}
	}

	public void rowsWillBeRemoved(OutlineModel model, Row[] rows)
	{
		// no op
	}

	public void rowsWereRemoved(OutlineModel model, Row[] rows)
	{
		if(model == mChosenOutline.getModel())
		{
			selectionDidChange(model);
		}
	}

	public void sortCleared(OutlineModel model)
	{
		// no op
	}

	public void sorted(OutlineModel model, boolean restoring)
	{
		// no op
	}

	public void selectionWillChange(OutlineModel model)
	{
		// no op
	}

	/**
	 * Delete follows any selection. Sampling is offered only for exactly one selected
	 * TargetCounterRow that supports it, on a target with EBS support; adjustControls then updates
	 * the threshold field and Save.
	 */
	public void selectionDidChange(OutlineModel model)
	{
		mDeleteAction.setEnabled(model.hasSelection());

		boolean enabled = false;

		if(mConfig.supportsEBS())
		{

			int selected = model.getSelectionCount();

			if(selected == 1)
			{
				Row row = model.getSelectionAsList().get(0);

				if(row instanceof TargetCounterRow)
				{
					enabled = ((TargetCounterRow)row).supportsEventBasedSampling();
				}
			}
		}

		mEventBasedSamplingAction.setEnabled(enabled);

		adjustControls();
	}

	/**
	 * Unknown commands are ignored.
	 */
	public void obeyCommand(String command)
	{
		if(CMD_DELETE.equals(command))
		{
			mChosenOutline.deleteSelection();
		}
		else if(CMD_EVENT_BASED_SAMPLING.equals(command))
		{
			toggleEventBasedSampling();
		}
		else if(CMD_IMPORT.equals(command))
		{
			importConfiguration();
		}
		else if(CMD_EXPORT.equals(command))
		{
			exportConfiguration();
		}
	}

	/**
	 * Reads the field before toggling. An existing target is switched off with count 0; otherwise
	 * the row gets the field's value, or 10000 when that is not positive, and every other target
	 * counter row is zeroed. Switching row B on while row A is the target with 500 in the field
	 * moves 500 to B and clears A.
	 */
	private void toggleEventBasedSampling()
	{
		OutlineModel model = mChosenOutline.getModel();

		int selected = model.getSelectionCount();

		if(selected == 1)
		{
			Row row = model.getSelectionAsList().get(0);

			if(row instanceof TargetCounterRow)
			{
				TargetCounterRow tcr = (TargetCounterRow)row;

				if(tcr.supportsEventBasedSampling())
				{
					int threshold = getThreshold();

					if(tcr.isEventBasedSamplingTarget())
					{
						tcr.setEventBasedSamplingCount(0);
					}
					else
					{
						tcr.setEventBasedSamplingCount(threshold < 1 ? DEFAULT_THRESHOLD : threshold);
					}

					for(Row one : model.getRows())
					{
						if(one != tcr && one instanceof TargetCounterRow)
						{
							((TargetCounterRow)one).setEventBasedSamplingCount(0);
						}
					}

					// When the default was used, the first adjustControls enables the field before
					// "10000" is written, and the second one validates that text.
					if(threshold < 1 && tcr.isEventBasedSamplingTarget())
					{
						adjustControls();
						setThresholdText(Integer.toString(DEFAULT_THRESHOLD));
					}

					adjustControls();
					mChosenOutline.redraw();
				}
			}
		}
	}

	/**
	 * Rejects any non-digit after trimming, so signs, separators and inner spaces give -1: " 250 "
	 * gives 250, "2,500" and "-5" give -1. Digit strings go to NumberUtils with -1 as the
	 * fallback.
	 */
	private int getThreshold()
	{
		String text = mThresholdField.getText().trim();
		int length = text.length();

		for(int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);

			if(ch < '0' || ch > '9')
			{
				return -1;
			}
		}

		return NumberUtils.getLocalizedInteger(text, -1);
	}

	/**
	 * Stops at the first row marked as a sampling target.
	 */
	private boolean hasEventBasedSamplingEnabled()
	{
		for(Row row : mChosenOutline.getModel().getRows())
		{
			if(row instanceof TargetCounterRow)
			{
				TargetCounterRow tcr = (TargetCounterRow)row;

				if(tcr.isEventBasedSamplingTarget())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Registered only on the threshold field; selecting all lets typing replace the whole value.
	 */
	public void focusGained(FocusEvent event)
	{
		((Text)event.widget).selectAll();
	}

	public void focusLost(FocusEvent event)
	{
		// no op
	}

	/**
	 * Edits to the threshold field that do not come from code update the first sampling target,
	 * but only with a positive value; invalid text leaves its count unchanged while adjustControls
	 * disables Save. Without a target the edit changes nothing.
	 */
	public void modifyText(ModifyEvent event)
	{
		if(event.getSource() == mFilter)
		{
			applyFilter();
		}
		else
		{
			if(!mAdjustingText)
			{
				OutlineModel model = mChosenOutline.getModel();

				for(Row row : model.getRows())
				{
					if(row instanceof TargetCounterRow)
					{
						TargetCounterRow tcr = (TargetCounterRow)row;
	
						if(tcr.isEventBasedSamplingTarget())
						{
							int threshold = getThreshold();
	
							if(threshold > 0)
							{
								tcr.setEventBasedSamplingCount(threshold);
							}
	
							adjustControls();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Filters are case-insensitive unless the text starts with an inline flag group: "cache"
	 * becomes "(?i)cache", and "(?-i)Cache" is kept. The available rows are rebuilt only when the
	 * pattern string changes. If compiling fails, mFilterPattern keeps the previous pattern and
	 * only the field is marked invalid.
	 */
	private void applyFilter()
	{
		Pattern currentPattern = mFilterPattern;

		try
		{
			String text = mFilter.getText().trim();

			if(!text.isEmpty() && !text.startsWith("(?")) //$NON-NLS-1$
			{
				text = "(?i)" + text; //$NON-NLS-1$
			}

			mFilterPattern = Pattern.compile(text);

			if(!mFilterPattern.pattern().equals(currentPattern.pattern()))
			{
				OutlineModel model = mAvailableOutline.getModel();
				// Lazy adjustment and selection notifications stay off while every row is
				// replaced, and the earlier notify state is restored afterwards.
				mAvailableOutline.setAllowLazyAdjust(false);
				boolean canNotify = model.getSelection().canNotify();

				model.getSelection().setNotify(false);
				model.removeAllRows();

				for(Category category : mConfig.getEvents().getCategories())
				{
					model.addRow(new CategoryRow(category, mFilterPattern), true);
				}

				mAvailableOutline.setAllowLazyAdjust(true);
				model.getSelection().setNotify(canNotify);
				mAvailableOutline.adjustScrollBarsForContent();
				mAvailableOutline.redraw();
			}

			WidgetUtils.setTextFieldValidity(mFilter, true);
		}
		catch(PatternSyntaxException exception)
		{
			WidgetUtils.setTextFieldValidity(mFilter, false);
		}
		catch(Exception exception)
		{
			StreamlinePlugin.error(exception);
			WidgetUtils.setTextFieldValidity(mFilter, false);
		}
	}

	/**
	 * Selects every row of the focused outline on the platform command key plus A. The modifier
	 * must match exactly, and comparing with an upper-case 'A' relies on the key being converted
	 * without its modifiers.
	 */
	public void keyPressed(KeyEvent event)
	{
		KeyStroke keyStroke = SWTKeySupport.convertAcceleratorToKeyStroke(SWTKeySupport.convertEventToUnmodifiedAccelerator(event));

		if(keyStroke.isComplete() && keyStroke.getModifierKeys() == Platform.getCommandKey() && keyStroke.getNaturalKey() == 'A')
		{
			Object source = event.getSource();

			if(source instanceof Outline)
			{
				((Outline)source).getModel().select();
			}
		}
	}

	public void keyReleased(KeyEvent event)
	{
		// no op
	}
}
