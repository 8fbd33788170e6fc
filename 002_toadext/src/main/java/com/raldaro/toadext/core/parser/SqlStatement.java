package com.raldaro.toadext.core.parser;

/**
 * An <code>SqlStatement</code> like single <code>SELECT</code> statements with
 * optional <code>INTO</code> defining a variable.
 *
 */
public class SqlStatement extends PlSqlUnit {
	private final String source;

	/**
	 * s is the whole text the region was detected in, since the offsets index into it.
	 */
	public SqlStatement(Region region, String s) {
		super(null, region);
		this.source = s;
	}

	@Override
	public final IPlSqlUnit getParent() {
		// Always a top-level statement.
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.raldaro.toadext.core.parser.PlSqlUnit#getSource()
	 */
	@Override
	public final String getSource() {
		return source.substring(getOffset(), getOffset() + getLength());
	};
}
