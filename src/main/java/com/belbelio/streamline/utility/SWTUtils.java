package com.belbelio.streamline.utility;

import com.belbelio.streamline.widget.TextField;
import com.belbelio.utils.text.SWTLabelFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class SWTUtils {

	/**
	 * Values whose label function returns null are skipped. This keeps the returned list, the
	 * combo items and combo.getData() index-aligned. Each value is also stored under its label for
	 * the lookup fallback; when labels repeat, the later value owns that key.
	 */
	public static <T> List<T> addAllCombo(Combo combo, @NonNull T @NonNull [] values, @Nullable T defaultSelection,
			Function<T, String> makeLabel) {
		int defaultIndex = -1;
		List<T> validValues = new ArrayList<>();
		List<String> items = new ArrayList<>();
		for (T value : values) {
			String name = makeLabel.apply(value);
			if (name != null) {
				validValues.add(value);
				items.add(name);
				combo.setData(name, value);
				if (defaultSelection != null && value.equals(defaultSelection)) {
					// If several values equal defaultSelection, the last one is selected. If none
					// match, or defaultSelection is null, the index stays -1 and nothing is
					// selected.
					defaultIndex = items.size() - 1;
				}
			}
		}
		combo.setData(validValues);
		combo.setItems(items.toArray(new String[items.size()]));
		// Every item is shown without a scrollbar.
		combo.setVisibleItemCount(combo.getItemCount());
		combo.select(defaultIndex);

		return validValues;
	}
	
	public static @NonNull Spinner addSpinner(Composite parent, int min, int max, String title, String tooltip, 
			SelectionListener listener) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(title);
		label.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER)
				.applyTo(label);
		Spinner result = new Spinner(parent, SWT.BORDER);
		GridDataFactory.fillDefaults().minSize(25, SWT.DEFAULT).hint(50, SWT.DEFAULT).align(SWT.LEFT, SWT.CENTER).applyTo(result);
		result.setValues(min, min, max, result.getDigits(), result.getIncrement(), result.getPageIncrement());
	    result.addSelectionListener(listener);

		return result;
	}
	
	public static @NonNull Button createCheckbox(Composite parent, String title, String tooltip, SelectionListener listener) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(title);
		button.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
		button.addSelectionListener(listener);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(button);
		return button;
	}
	
	public static @NonNull Combo createCombo(Composite parent, String tooltip, @NonNull Object @NonNull [] values, 
			@NonNull SelectionListener listener) {
		// A fresh list keeps indices aligned when the caller doesn't need the valid values.
		return createCombo(parent, tooltip, values, listener, new ArrayList<>());
	}
	
	public static @NonNull Combo createCombo(Composite parent, String tooltip, @NonNull Object @NonNull [] values,
			@NonNull SelectionListener listener, @NonNull List<Object> validValues) {
		@NonNull IUIStringProvider defaultStringProvider = new IUIStringProvider()
		{
			@Override
			public String getUIString(Object o)
			{
				return o.toString();
			}
		};
		
		return createCombo(parent, tooltip, values, listener, defaultStringProvider, validValues); 
	}
	
	public static <T> @NonNull Combo createCombo(Composite parent, String tooltip, @NonNull T @NonNull [] values, 
			@NonNull SelectionListener listener,  @NonNull IUIStringProvider stringProvider, @NonNull List<T> validValues) {
		
		
		Combo combo = createCombo(parent, tooltip, values, stringProvider, validValues);
		combo.addSelectionListener(listener);
		
		return combo;
	}
	
	public static <T> @NonNull Combo createCombo(Composite parent, String tooltip, @NonNull T @NonNull [] values,
			@NonNull IUIStringProvider stringProvider, @NonNull List<T> validValues) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
		
		// This appends to the caller's list rather than replacing it. The list must start empty to
		// stay aligned with combo indices.
		validValues.addAll(addAllCombo(combo, values, null, t -> stringProvider.getUIString(t)));
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER)
				.applyTo(combo);
		return combo;
	}
	
	public static @NonNull Label createLabel(Composite parent, String title, String tooltip, int indent){
		return createLabel(parent, title, tooltip, indent, SWT.LEFT);
	}
	
	public static @NonNull Label createLabel(Composite parent, String title, String tooltip, int indent, int style){
		Label label = new Label(parent, style);
		label.setText(title);
		label.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).indent(indent, 0).applyTo(label);
		return label;
	}
	
	public static TextField createTextField(Composite parent, String tooltip, String watermark) {
		TextField field = new TextField(parent);
		field.setToolTipText(tooltip);
		field.setWatermark(watermark);
		GridDataFactory.fillDefaults().minSize(50, SWT.DEFAULT).hint(100, SWT.DEFAULT).align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(field);
		return field;
	}
	
	/**
	 * In the case that multiple items in the combo, for example due to disabled
	 * items, actually share the same text we cannot rely on the text alone
	 * retrieve the index. Therefore we store a list of validValues, which is
	 * essentially the same as the items in the combo, but without entries of
	 * invalid values. As the SWT SelectionListener triggers with the combo
	 * index we have the same index for the validValues list and can actually
	 * retrieve the correct value.
	 */
	public static <T> @Nullable T getComboSelectionObject(@NonNull Combo combo, @NonNull Class<T> clazz) {
		// The stored list is preferred to the label because labels may repeat.
		@Nullable List<?> values = combo.getData() instanceof List ? (List<?>)combo.getData() : null;
		int selectionIndex = combo.getSelectionIndex();
		String label = selectionIndex >= 0 ? combo.getItem(selectionIndex) : null;
		// The index must also be within the list, or the lookup falls back to the label.
		if (values != null && selectionIndex >= 0 && selectionIndex < values.size()) {
			Object object = values.get(selectionIndex);
			if (object != null && clazz.isInstance(object)) {
				@SuppressWarnings("unchecked")
				final T result = (T) object;
				return result; //this is a safe cast, as the object is an instance of T
			}
		}
		//fallback to looking up the value stored under the selected label
		Object dataLabel = label != null ? combo.getData(label) : null;
		if (dataLabel != null && clazz.isInstance(dataLabel)) {
			@SuppressWarnings("unchecked")
			final T result = (T) dataLabel; //this is a safe cast, as the object is an instance of T
			return result;
		}
		return null;
	}

	/**
	 * Wraps a string so that it adheres to a given length, without splitting words (so long as they are less than the length!)
	 * @param inputStr - the target string
	 * @param maxLineLength - the max line length
	 * @return - the string with wrapping characters added
	 */
	public static String wrap(@NonNull String inputStr, int maxLineLength) {
		// Only spaces separate words, so tabs and newlines stay inside tokens. maxLineLength must
		// be positive.
		StringTokenizer strTkn = new StringTokenizer(inputStr, " ");
		StringBuilder output = new StringBuilder(inputStr.length());
		int lineLen = 0;
		while (strTkn.hasMoreTokens()) {
			String word = strTkn.nextToken();

			// the current line is already full, so start a new one before splitting the word
			if (word.length() > maxLineLength && lineLen > maxLineLength) {
				output.append('\n');
				lineLen = 0;
			}

			// An overlong word is cut so its first chunk fills what is left of the current line.
			// With max 5 on an empty line, "abcdefgh" becomes "abcde\n" then "fgh ".
			while (word.length() > maxLineLength) {
				output.append(word.substring(0, (maxLineLength - lineLen))).append('\n');
				word = word.substring(maxLineLength - lineLen);
				lineLen = 0;
			}

			if (lineLen + word.length() > maxLineLength) {
				output.append('\n');
				lineLen = 0;
			}
			// Every word, the last included, is followed by a space. An input with no words yields
			// an empty string.
			output.append(word).append(' ');

			// The +1 counts the trailing space.
			lineLen += (word.length() + 1);
		}
		return output.toString();
	}
	

	
}
