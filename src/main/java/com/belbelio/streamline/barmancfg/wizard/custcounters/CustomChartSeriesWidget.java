/*
 * An SWT composite that edits one custom chart series and reports every change to its owning
 * CustomChartWidget. The constructor fills the private config fields from an optional
 * CustomChartSeries or from defaults, then builds the controls; each control's listener writes
 * straight into those fields and calls validateInput. getCustomChartSeries builds a new series
 * from the fields, and isValid checks them. The class and display combos are linked: a class
 * change may reset the display and refills the display combo with the displays compatible with the
 * new class.
 */
package com.belbelio.streamline.barmancfg.wizard.custcounters;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.barmancfg.configuration.CustomChartSeries;
import com.belbelio.streamline.barmancfg.wizard.BarmanWizardMessages;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartMessages;
import com.belbelio.streamline.utility.SWTUtils;
import com.belbelio.streamline.widget.TextField;
import com.belbelio.utils.NullChecking;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

/**
 * A compact widget to allow entry of a {@link CustomChartSeries}.
 */
public class CustomChartSeriesWidget extends Composite
{
	/**
	 * Owning chart widget, separate from the SWT parent composite given to super; it receives
	 * removeSeries and notifySeriesChanged calls for this widget.
	 */
	private final @NonNull CustomChartWidget parent;

	/**
	 * These fields hold the edited state: listeners write them and getCustomChartSeries and
	 * isValid read them.
	 */
	private @NonNull CounterClass configClazz;
	/**
	 * Kept even while colour is disabled, so turning the checkbox back on restores the last chosen
	 * colour.
	 */
	private @NonNull RGB configColour;
	private boolean configColourEnabled;
	private @NonNull String configDescription;
	private @NonNull CounterDisplay configDisplay;
	/**
	 * Null means the multiplier text did not parse as a double, which makes isValid return false.
	 */
	private @Nullable Double configMultiplier;
	private @NonNull String configName;
	private boolean configSample;
	private @NonNull String configUnits;

	/**
	 * Constructs a new CustomChartSeriesWidget.
	 *
	 * @param widget Parent widget, never <code>null</code>.
	 * @param initialValue Initial value for the widget, or <code>null</code> to use default options.
	 * @param parent Parent composite for this widget, never <code>null</code>.
	 */
	public CustomChartSeriesWidget(final @NonNull CustomChartWidget widget,
			final @Nullable CustomChartSeries initialValue, final @NonNull Composite parent) {
		super(parent, SWT.NONE);
		this.parent = widget;
		// These defaults remain in force when initialValue is null.
		this.configClazz = CustomChartSeries.DEFAULT_CLASS;
		this.configColour = new RGB(1, 1, 1);
		this.configColourEnabled = false;
		this.configDescription = "";
		this.configDisplay = CounterDisplay.getDisplay(null, CustomChartSeries.DEFAULT_CLASS);
		this.configMultiplier = 1.0;
		this.configName = "";
		this.configSample = false;
		this.configUnits = "";

		// load initial state
		if (initialValue != null)
		{
			final Integer colour = initialValue.getColour();
			if (colour != null)
			{
				// Unpacks a 0xRRGGBB integer, e.g. 0x3366CC gives red 0x33 (51), green 0x66 (102),
				// blue 0xCC (204).
				this.configColour = new RGB((colour & 16711680) >> 16, (colour & 65280) >> 8, (colour & 255));
				this.configColourEnabled = true;
			}
			else
			{
				// A null colour keeps the default RGB but leaves colour disabled.
				this.configColourEnabled = false;
			}

			this.configClazz = initialValue.getClazz();
			this.configDescription = initialValue.getDescription();
			this.configDisplay = initialValue.getDisplay();
			this.configMultiplier = initialValue.getMultiplier();
			this.configName = initialValue.getName();
			this.configSample = initialValue.isSample();
			this.configUnits = initialValue.getUnits();

			// ensure a valid initial state
			if (!this.configDisplay.isCompatibleWith(this.configClazz))
			{
				// An incompatible loaded display is replaced by the same fallback used for the
				// defaults, so the display combo, which lists only compatible displays, can show
				// it.
				this.configDisplay = CounterDisplay.getDisplay(null, this.configClazz);
			}
		}

		final GridLayout layout = new GridLayout(2, false);
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 2;
		layout.verticalSpacing = 0;
		// super.setLayout is needed because this class overrides setLayout to do nothing; the two
		// columns hold the bordered content on the left and the remove button on the right.
		super.setLayout(layout);

		final Composite content = new Composite(this, SWT.BORDER);
		// The first row holds the name box beside the units box; the description and options boxes
		// below span both columns.
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).margins(2, 2).spacing(2, 2).applyTo(content);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);

		final Button removeButton = new Button(this, SWT.PUSH);
		removeButton.setImage(StreamlinePlugin.getImage("Remove.gif")); //$NON-NLS-1$
		// The owner is handed this widget and handles its removal.
		removeButton.addListener(SWT.Selection, e -> widget.removeSeries(this));

		/*
		 * Name and units.
		 */

		final Composite nameBox = new Composite(content, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(nameBox);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(nameBox);

		final Label nameLabel = new Label(nameBox, SWT.NONE);
		nameLabel.setText(BarmanWizardMessages.PAGE_4_LABEL_NAME_INPUT);
		nameLabel.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_NAME_INPUT);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(nameLabel);

		final TextField nameInput = new TextField(nameBox);
		nameInput.setText(this.configName);
		nameInput.addFieldModifiedListener(f -> {
			// Each modification is stored at once and reported, so the owner sees every edit
			// rather than a final value.
			this.configName = NullChecking.neverNull(f.getText());
			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(nameInput);

		final Composite unitsBox = new Composite(content, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(unitsBox);
		GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.TOP).applyTo(unitsBox);

		final Label unitsLabel = new Label(unitsBox, SWT.NONE);
		unitsLabel.setText(ChartMessages.SERIES_UNIT);
		GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).applyTo(unitsLabel);

		final TextField unitsInput = new TextField(unitsBox);
		unitsInput.setText(this.configUnits);
		unitsInput.addFieldModifiedListener(f -> {
			this.configUnits = NullChecking.neverNull(f.getText());
			validateInput();
		});
		// Units get a fixed 50-pixel width hint so the name field takes the spare width.
		GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).hint(50, SWT.DEFAULT).applyTo(unitsInput);

		/*
		 * Description.
		 */

		final Composite descriptionBox = new Composite(content, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(descriptionBox);
		GridDataFactory.fillDefaults().span(2, 1).align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(descriptionBox);

		final Label descriptionLabel = new Label(descriptionBox, SWT.NONE);
		descriptionLabel.setText(ChartMessages.SERIES_DESCRIPTION_TITLE);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(descriptionLabel);

		final TextField descriptionInput = new TextField(descriptionBox);
		descriptionInput.setText(this.configDescription);
		descriptionInput.addFieldModifiedListener(f -> {
			this.configDescription = NullChecking.neverNull(f.getText());
			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(descriptionInput);

		/*
		 * Options.
		 */
		final Composite optionsBox = new Composite(content, SWT.NONE);
		// Four columns: class and display, multiplier, the sample checkbox and the colour box; 5
		// pixels of bottom margin.
		GridLayoutFactory.fillDefaults().numColumns(4).extendedMargins(0, 0, 0, 5).equalWidth(false)
				.applyTo(optionsBox);
		GridDataFactory.fillDefaults().span(2, 1).align(SWT.LEFT, SWT.TOP).grab(true, false)
				.applyTo(optionsBox);

		/*
		 * Class and display.
		 */
		final Composite classBox = new Composite(optionsBox, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).equalWidth(false).applyTo(classBox);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(classBox);

		final Label classLabel = new Label(classBox, SWT.NONE);
		classLabel.setText(BarmanWizardMessages.PAGE_4_LABEL_SERIES_CLASS_AND_DISPLAY);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(classLabel);

		final Combo classInput = new Combo(classBox, SWT.BORDER);
		// Both combos are created before any listener is added, so the class listener can refer to
		// displayInput.
		final Combo displayInput = new Combo(classBox, SWT.BORDER);
		classInput.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_CLASS);
		classInput.addListener(SWT.Selection, e -> {
			@SuppressWarnings("unchecked")
			final List<@NonNull CounterClass> values = (List<@NonNull CounterClass>) classInput.getData();
			// The selection index is used as an index into the list held as the combo's data, so
			// item order and list order must match.
			this.configClazz = values.get(classInput.getSelectionIndex());

			// reset the displayInput which is dependent on the classInput.
			if (!this.configDisplay.isCompatibleWith(this.configClazz))
			{
				// A display that is still compatible with the new class is kept; only an
				// incompatible one is reset.
				this.configDisplay = CounterDisplay.getDisplay(null, this.configClazz);
			}

			// The display combo is refilled from the new class; the label function gives null for
			// displays incompatible with it.
			SWTUtils.addAllCombo(displayInput, CounterDisplay.values(), this.configDisplay, s -> {
				return s.isCompatibleWith(this.configClazz) ? s.getPresentationName() : null;
			});

			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).applyTo(classInput);
		displayInput.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_DISPLAY);
		displayInput.addListener(SWT.Selection, e -> {
			@SuppressWarnings("unchecked")
			final List<@NonNull CounterDisplay> values = (List<@NonNull CounterDisplay>) displayInput.getData();
			this.configDisplay = values.get(displayInput.getSelectionIndex());
			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).applyTo(displayInput);

		// Activity classes get a null label, unlike every other class.
		SWTUtils.addAllCombo(classInput, CounterClass.values(), this.configClazz, s -> {
			return !s.isActivity() ? s.getPresentationName() : null;
		});
		// Initial fill of the display combo, filtered by the class loaded or defaulted above.
		SWTUtils.addAllCombo(displayInput, CounterDisplay.values(), this.configDisplay, s -> {
			return s.isCompatibleWith(this.configClazz) ? s.getPresentationName() : null;
		});

		/*
		 * Multiplier.
		 */

		final Composite multiplierBox = new Composite(optionsBox, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(multiplierBox);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(multiplierBox);

		final Label multiplierLabel = new Label(multiplierBox, SWT.NONE);
		multiplierLabel.setText(BarmanWizardMessages.PAGE_4_LABEL_SERIES_MULTIPLIER);
		multiplierLabel.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_MULTIPLIER);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(multiplierLabel);

		final TextField multiplierInput = new TextField(multiplierBox);

		// The normal foreground is captured before any error recolouring, so a later valid entry
		// can restore it.
		final Color defaultTextColour = multiplierInput.getTextForeground();
		final Color errorTextColour = getDisplay().getSystemColor(SWT.COLOR_RED);
		multiplierInput.setText(NullChecking.neverNull(this.configMultiplier).toString());
		multiplierInput.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_MULTIPLIER);
		multiplierInput.addFieldModifiedListener(f -> {
			try
			{
				// Double.valueOf accepts forms such as "2.5" or "1e3"; text such as "abc" or an
				// empty field throws NumberFormatException and lands in the catch.
				this.configMultiplier = Double.valueOf(f.getText());
				f.setTextForeground(defaultTextColour);
			}
			catch (final NumberFormatException e)
			{
				/*
				 * A null multiplier marks the input as invalid.
				 */
				this.configMultiplier = null;
				f.setTextForeground(errorTextColour);
			}
			// Called in both branches, so the owner also learns when the multiplier becomes
			// invalid.
			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).hint(100, SWT.DEFAULT)
				.applyTo(multiplierInput);

		/*
		 * Sample on change.
		 */

		final Button sampleButton = new Button(optionsBox, SWT.CHECK);
		sampleButton.setText(BarmanWizardMessages.PAGE_4_LABEL_SERIES_SAMPLE);
		sampleButton.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_SAMPLE);
		sampleButton.setSelection(this.configSample);
		sampleButton.addListener(SWT.Selection, e -> {
			this.configSample = sampleButton.getSelection();
			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(sampleButton);

		/*
		 * Colour.
		 */

		final Composite colourBox = new Composite(optionsBox, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(colourBox);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(colourBox);

		final Button enableColourButton = new Button(colourBox, SWT.CHECK);
		final Button colourButton = new Button(colourBox, SWT.PUSH);

		enableColourButton.setSelection(this.configColourEnabled);
		enableColourButton.setText(BarmanWizardMessages.PAGE_4_LABEL_SERIES_COLOUR);
		enableColourButton.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_COLOUR);
		enableColourButton.addListener(SWT.Selection, e -> {
			this.configColourEnabled = enableColourButton.getSelection();
			// Hiding the colour button leaves configColour untouched; only the enabled flag
			// decides whether a colour is saved.
			colourButton.setVisible(this.configColourEnabled);
			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(enableColourButton);

		// Starts hidden unless a colour was loaded from initialValue.
		colourButton.setVisible(this.configColourEnabled);
		colourButton.setImage(makeColourImage(this.configColour));
		// The swatch is an Image created by this class, so it is disposed along with the button.
		colourButton.addListener(SWT.Dispose, e -> {
			final Image swatch = colourButton.getImage();
			if (swatch != null)
			{
				swatch.dispose();
			}
		});
		colourButton.setToolTipText(BarmanWizardMessages.PAGE_4_TOOLTIP_SERIES_COLOUR);
		colourButton.addListener(SWT.Selection, e -> {
			final ColorDialog d = new ColorDialog(colourButton.getShell());
			d.setRGB(this.configColour);
			d.setText(BarmanWizardMessages.PAGE_4_TITLE_COLOUR_PICKER);

			// open returns null when the dialog is cancelled; the colour then stays unchanged, but
			// the owner is still notified.
			final RGB result = d.open();
			if (result != null)
			{
				this.configColour = result;

				/*
				 * Update the colour swatch.
				 */
				final Image oldImage = colourButton.getImage();
				if (oldImage != null)
				{
					// The previous swatch is disposed before being replaced, because each swatch
					// is a new Image that nothing else releases.
					oldImage.dispose();
				}

				colourButton.setImage(makeColourImage(result));

				/*
				 * Choosing a colour also enables it.
				 */
				this.configColourEnabled = true;
				// Keeps the checkbox in step with the flag; the colour button is already visible,
				// since it was just clicked.
				enableColourButton.setSelection(true);
			}

			validateInput();
		});
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(colourButton);
	}

	/**
	 * This widget must define a type suitable for use in {@link CustomChart}, which will be returned by this method.
	 *
	 * @return A {@link CustomChartSeries}, never <code>null</code>.
	 */
	public @NonNull CustomChartSeries getCustomChartSeries()
	{
		final Integer colour;
		// When colour is disabled the series gets a null colour, as in the constructor's loading
		// of initialValue.
		if (this.configColourEnabled)
		{
			// pack the components as 0xRRGGBB
			final int colourx = (this.configColour.red & 255) << 16
					| (this.configColour.green & 255) << 8
					| (this.configColour.blue & 255);

			// Example: RGB(51, 102, 204) packs to 0x3366CC, which is 3368652.
			colour = Integer.valueOf(colourx);
		}
		else
		{
			colour = null;
		}

		// The multiplier is passed as held, including null when the text did not parse; isValid
		// reports that case.
		return new CustomChartSeries(this.configName, this.configUnits, this.configSample, this.configMultiplier,
				this.configClazz, this.configDisplay, colour, this.configDescription);
	}

	/**
	 * Determines if this widget is in a valid state.
	 *
	 * @return <code>true</code> if it is valid, <code>false</code> if the current state is invalid.
	 */
	public boolean isValid()
	{
		// Only these three conditions fail: an empty name, a display incompatible with the class,
		// or an unparsable multiplier; empty units and description are accepted.
		if (this.configName.isEmpty() || !this.configDisplay.isCompatibleWith(this.configClazz)
				|| this.configMultiplier == null)
		{
			return false;
		}

		/*
		 * There are no further options which are not valid.
		 */
		return true;
	}

	/**
	 * Ignoring outside calls keeps the two-column arrangement built in the constructor.
	 */
	@Override
	public void setLayout(final Layout layout)
	{
		// do not change the layout of this widget.
	}

	/**
	 * Returns null only for a null colour; the caller owns the returned Image and must dispose it.
	 */
	private @Nullable Image makeColourImage(final @Nullable RGB colour)
	{
		if (colour == null)
		{
			return null;
		}

		// A 16x16 direct 24-bit image whose masks place red in the low byte and blue in the high
		// byte, the reverse of the 0xRRGGBB packing in getCustomChartSeries.
		final ImageData imageData = new ImageData(16, 16, 24, new PaletteData(0xff, 0xff00, 0xff0000));
		for (int y = 0; y < imageData.height; ++y)
		{
			for (int x = 0; x < imageData.width; ++x)
			{
				// Example: RGB(51, 102, 204) gives pixel 0xCC6633, filling every pixel with one
				// colour.
				imageData.setPixel(x, y, (colour.red & 255) | ((colour.green & 255) << 8) | ((colour.blue & 255) << 16));
			}
		}

		return new Image(getDisplay(), imageData);
	}

	private void validateInput()
	{
		// Performs no checks itself; it only tells the owner this series changed, while the checks
		// live in isValid.
		this.parent.notifySeriesChanged(this);
	}
}
