package com.dranevex.instrumentation;

/**
 * XmlElement is an abstract base class for XML report component classes.
 * <p>Provides static methods to embed common attributes in specific
 * elements, regardless of where the elements appear in the tree. 
 */
public abstract class XmlElement {
	/** The sequence starting a closing element tag. */
	private static final String closeStart = Uuid.unscramble("=/");
	/** The sequence ending an element tag. */
	private static final String tagEnd = Uuid.unscramble("?\f");
	/** The opening element tag end sequence for elements without children. */
	private static final String emptyEnd = Uuid.unscramble("0@\t");
	/** The attribute name/value separator sequence. */
	private static final String attrAssign = Uuid.unscramble(">$");
	/** The replacement for the character '&amp;'. */
	private static final String ampEntity = Uuid.unscramble("'apt@");
	/** The replacement for the character '&lt;'. */
	private static final String ltEntity = Uuid.unscramble("'nw9");
	/** The replacement for the character '&gt;'. */
	private static final String gtEntity = Uuid.unscramble("'gw9");
	/** The replacement for the double quote character. */
	private static final String quotEntity = Uuid.unscramble("'qxmq?");
	/** The prefix of the hex escape sequence for other characters. */
	private static final String hexEntityStart = Uuid.unscramble("'#{");
	/** Character digits for conversion to hexadecimal strings. */
	private static final char[] hexDigits = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	/** Shared singleton instance of the AgentContext interface. */
	protected static final AgentContext context =
		AgentProvider.getInstance();
	/** Shared logger instance for the context. */
	protected static final LogSink logger = context.getLogger();
	
	/**
	 * Creates a string representation of the element,
	 * calling its {@link #render render(StringBuffer)} method.
	 * @return a string containing the appropriate sequence of XML characters.
	 */
	@Override
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		render( buf );
		return buf.toString();
	}
	
	/**
	 * To be implemented by the derived class and used by toString().
	 * @param buf the buffer to contain data reflecting this element's type.
	 */
	protected abstract void render(
		StringBuffer buf );
	
	/**
	 * Appends the opening tag, attributes, closing tag, and child elements.
	 * <p>Self-terminated if hasChildren() is false, otherwise
	 * appends the child elements via an overridden #writeChildren()
	 * and the closing tag.
	 * @param buf the buffer which will receive the serialization.
	 * @param tagName the element type name to be placed in the tags.
	 * @see #hasChildren
	 * @see #writeChildren
	 * @see #writeAttributes
	 */
	protected final void writeElement(
		StringBuffer buf, String tagName ) {
		writeAttributes( buf.append( '<' ).append( tagName ) );
		if (hasChildren()) {
			writeChildren( buf.append( tagEnd ) );
			buf.append( closeStart ).append( tagName ).append( tagEnd );
		} else {
			buf.append( emptyEnd );
		}
	}
	
	/** Default implementation, appends no attributes. */
	protected void writeAttributes(
		StringBuffer buf ) {
		// no attributes
	}
	
	/** Default implementation, returns false. */
	protected boolean hasChildren() { return false; }
	
	/** Default implementation, appends no child elements. */
	protected void writeChildren(
		StringBuffer buf ) {
		// no children
	}

	/**
	 * Adds the given String value as an attribute if not null or empty.
	 * @param buf the buffer which will receive an optional attribute.
	 * @param name the attribute name.
	 * @param value optional string value for the attribute.
	 */
	protected static void addStringAttr(
		StringBuffer buf, String name, String value ) {
		if (value != null && value.length() > 0) {
			appendStringAttr( buf, name, value );
		}
	}
	
	/**
	 * Adds the given int value as an attribute if positive.
	 * @param buf the buffer which will receive an optional attribute.
	 * @param name the attribute name.
	 * @param value optional numeric value for the attribute.
	 */
	protected static void addIntAttr(
		StringBuffer buf, String name, int value ) {
		if (value > 0) {
			appendIntAttr( buf, name, value );
		}
	}
	
	/**
	 * Adds the given long value as an attribute if positive.
	 * @param buf the buffer which will receive an optional attribute.
	 * @param name the attribute name.
	 * @param value optional numeric value for the attribute.
	 */
	protected static void addLongAttr(
		StringBuffer buf, String name, long value ) {
		if (value > 0L) {
			appendLongAttr( buf, name, value );
		}
	}
	
	/**
	 * Appends a String attribute with an escaped, non-null value.
	 * @param buf the buffer which will receive the attribute.
	 * @param name the attribute name.
	 * @param value the attribute's string value.
	 */
	protected static void appendStringAttr(
		StringBuffer buf, String name, String value ) {
		buf.append( ' ' ).append( name ).append( attrAssign );
		escapeXml( buf, value ).append( '"' );
	}
	
	/**
	 * Appends an integer attribute considering it pre-validated.
	 * @param buf the buffer which will receive the attribute.
	 * @param name the attribute name.
	 * @param value the attribute's integer value.
	 */
	protected static void appendIntAttr(
		StringBuffer buf, String name, int value ) {
		buf.append( ' ' ).append( name ).append( attrAssign ).append(
			Integer.toString( value ) ).append( '"' );
	}
	
	/**
	 * Appends a long attribute considering it pre-validated.
	 * @param buf the buffer which will receive the attribute.
	 * @param name the attribute name.
	 * @param value the attribute's long value.
	 */
	protected static void appendLongAttr(
		StringBuffer buf, String name, long value ) {
		buf.append( ' ' ).append( name ).append( attrAssign ).append(
			Long.toString( value ) ).append( '"' );
	}
	
	/**
	 * Appends a boolean attribute.
	 * @param buf the buffer which will receive the attribute.
	 * @param name the attribute name.
	 * @param value the attribute's boolean value.
	 */
	protected static void addBooleanAttr(
		StringBuffer buf, String name, boolean value ) {
		buf.append( ' ' ).append( name ).append(
			Uuid.unscramble( ">$" ) ).append(
			value ? Uuid.unscramble( "utxg" ) :
				Uuid.unscramble( "gaoqb" ) ).append( '"' );
	}
	
	/**
	 * Trims whitespace from non-null and non-empty Strings.
	 * @param dataValue the candidate String or null.
	 * @return the trimmed string, or the original value if null or empty.
	 */
	protected static String trimOrNull( String dataValue ) {
		return dataValue == null ||
			dataValue.length() == 0 ? dataValue : dataValue.trim();
	}
	
	/**
	 * Truncates a String if present and longer than the given length.
	 * @param text the candidate String or null.
	 * @param maxLength maximum possible output length for text.
	 * @return possibly truncated string, or null if initial value was null.
	 */
	protected static String truncate(
		String text, int maxLength ) {
		return text != null && text.length() > maxLength ?
			text.substring( 0, maxLength ) : text;
	}
	
	/**
	 * Replaces characters if necessary to encode an XML attribute value.
	 * <p>Replaces ampersand, angle brackets, and double quotes, and
	 * writes characters outside printable ASCII as hexadecimal escapes.
	 * @param buf buffer to receive the string, with replacements if any. 
	 * @param value the non-null string to be appended to the buffer.
	 * @return the destination buffer passed in, for chaining.
	 */
	protected static StringBuffer escapeXml(
		StringBuffer buf, String value ) {
		int length = value.length();
		char myChar;
		for (int index = 0; index < length; index++) {
			switch (myChar = value.charAt( index )) {
			case '"':
				buf.append( quotEntity );
				break;
			case '&':
				buf.append( ampEntity );
				break;
			case '<':
				buf.append( ltEntity );
				break;
			case '>':
				buf.append( gtEntity );
				break;
			default:
				if (myChar >= 0x20 && myChar < 0x7F) {
					buf.append( myChar );
				} else {
					buf.append( hexEntityStart ).append(
						Integer.toHexString( myChar ).toUpperCase() ).append(
						';' );
				}
				break;
			}
		}
		return buf;
	}
	
	/**
	 * Converts a string to bytes, then to an ASCII string of hex digits.
	 * @param text the string to be encoded as hexadecimal.
	 * @return the string representation of text bytes as hexadecimal.
	 */
	protected static String toHex( String text ) {
		byte[] value = context.hash( text );
		StringBuffer buf = new StringBuffer();
		for (int index = 0; index < value.length; index++) {
			buf.append(
				hexDigits[ (value[ index ] >> 4) & 0x0F ] ).append(
				hexDigits[ value[ index ] & 0x0F ] );
		}
		return buf.toString();
	}
	
	/**
	 * Converts a positive byte value to megabytes if present.
	 * @param byteCount possibly negative byte count value.
	 * @return the byte amount divided by one megabyte, or 0 if not positive.
	 */
	protected static long toMegabytes( long byteCount ) {
		return byteCount > 0L ? byteCount >> 20 : 0L;
	}
}
