package com.dranevex.instrumentation;

/**
 * LabelPair encapsulates label and text String values as final fields.
 * <p>Simplifies the return of multiple values from a method.
 */
public final class LabelPair {
	/** Label value. */
	public final String label;
	/** Text value. */
	public final String text;
	
	/**
	 * Constructs a LabelPair with a label and value.
	 * @param labelValue string value for the label.
	 * @param textValue string value for the text.
	 */
	public LabelPair( String labelValue, String textValue ) {
		this.label = labelValue;
		this.text = textValue;
	}
}
