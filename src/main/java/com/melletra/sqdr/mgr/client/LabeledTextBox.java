package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.ui.CellPanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A basic input widget with an attached label
 * 
 */
public class LabeledTextBox extends Composite {

	/**
	 * Protected so subclasses can reach the text box directly.
	 */
	protected TextBox textBox; // Text box in this widget

	/**
	 * Construct an input widget with attached label
	 * 
	 * @param htmlString
	 *            HTML string for label
	 * @param hint
	 *            A hint for the textbox
	 * @param maxLength
	 *            Maximum allowed input length
	 * @param width
	 *            Width of text box or null to keep the default width
	 * @param hozizontal
	 *            If true layout as horizontal
	 */
	public LabeledTextBox(String htmlString, String hint, int maxLength,
			String width, boolean hozizontal) {
		CellPanel panel;
		// Vertical puts the label above the box with no spacing; horizontal puts it beside the
		// box, centered vertically, 4 pixels apart.
		if (!hozizontal) {
			VerticalPanel vp = new VerticalPanel();
			// initWidget runs right after the panel is created, so the Composite wraps the panel
			// before anything is added.
			initWidget(vp);
			vp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
			vp.setSpacing(0);
			panel = vp;
		} else {
			HorizontalPanel hp = new HorizontalPanel();
			initWidget(hp);
			hp.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
			hp.setSpacing(4);
			panel = hp;
		}

		HTML label = new HTML(htmlString);
		label.addStyleName("sqLabel");
		panel.add(label);

		textBox = new TextBox();
		textBox.setMaxLength(maxLength);
		// A null or empty width keeps the default TextBox width; a null or empty hint sets no
		// title.
		if (width != null && width.length() > 0) {
			textBox.setWidth(width);
		}
		if (hint != null && hint.length() > 0) {
			textBox.setTitle(hint);
		}
		textBox.addStyleName("sqTextBox");
		panel.add(textBox);
	}

	/**
	 * Construct an input widget with attached label laid out vertically.
	 * 
	 * @param htmlString
	 *            HTML string for label
	 * @param maxLength
	 *            Maximum allowed input length
	 * @param width
	 *            Width of text box or null to keep the default width
	 */
	public LabeledTextBox(String htmlString, int maxLength, String width) {
		// No hint, vertical layout.
		this(htmlString, null, maxLength, width, false);
	}

	/**
	 * Return the text box in this widget
	 * 
	 * @return TextBox
	 */
	public TextBox getTextBox() {
		return textBox;
	}

	/**
	 * Set input as required
	 */
	public void setRequired() {
		// Only adds a style; the text box itself does not enforce any input.
		textBox.addStyleName("sqRequiredTextBox");
	}
}
