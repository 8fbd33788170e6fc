package com.raldaro.toadext.history;

import java.util.Date;
import java.util.UUID;

/**
 * The class for a sql entry in the history.
 */
public final class SqlHistoryItem {
	/** The state indicating that the sql is being executed */
	public static final int RUNNING = 0;
	
	/** The state indicating that the sql execution succeeded */
	public static final int SUCCEEDS = 1;
	
	/** The state indicating that the sql execution failed */
	public static final int FAILED = 2;
	
	/** The id of the connection used for this entry */
	private final String uuid;
	
	/** The schema of this sql. <code>null</code> for unknown */
	private final String schemaName;

	/** The sql source as entered by the user */
	private final String sqlSource;
	
	/** The time and date of last execution */
	private final Date timestamp;
	
	/** The number of executions */
	private int executions = 1;  

	/** The status */
	private int status = RUNNING; 
	
	/** Whether or not this entry is pinned to the history forever */
	private boolean pinned = false;
	
	/** The cached normalized source. */
	private transient String normalizedSource = null;

	/**
	 * Creates a new sql history entry.
	 * @param uuid the id of the connection used for this entry
	 * @param schemaName the schema of this sql. <code>null</code> for unknown 
	 * @param sqlSource the sql source as entered by the user
	 */
	public SqlHistoryItem(final UUID uuid, final String schemaName, final String sqlSource) {
		// The id is kept as its string form, and getUUID() parses it back on each call. A null
		// uuid throws NullPointerException here.
		this.uuid = uuid.toString();
		this.schemaName = schemaName;
		this.sqlSource = sqlSource;
		timestamp = new Date(); 
	}

	/**
	 * Returns the status of this entry.
	 * @return the status @see {@link #FAILED}, @see {@link #RUNNING}, @see {@link #SUCCEEDS}
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the status to a new value
	 * @param status the new status @see {@link #FAILED}, @see {@link #RUNNING}, @see {@link #SUCCEEDS}
	 */
	public void setStatus(final int status) {
		this.status = status;
	}

	

	/**
	 * Returns the SQL string as entered.
	 * @return the raw SQL string
	 */
	public String getSqlSource() {
		return sqlSource;
	}
	

	/**
	 * Returns the normalized version of the SQL string. 
	 * This is used for comparison purposes for example in the filter. 
	 * @return the normalized version of the SQL string
	 */
	public String getNormalizedSource() {
		// Computed once and cached. This is valid because sqlSource is final, so the cached value
		// can never go stale.
		if (normalizedSource == null) {
			final StringBuilder buf = new StringBuilder(); 
			boolean lastWasSpace = false;
			boolean inSingle = false; // '
			boolean inDouble = false; // "
			
			for (int i = 0; i < sqlSource.length(); i++) {
				final char ch = sqlSource.charAt(i);
				
				// A quote of one kind inside the other kind is plain text. Quoted text is copied
				// as is, and an unclosed quote keeps the rest of the statement verbatim.
				if (ch == '\'' && !inDouble) {
					inSingle = !inSingle;
					lastWasSpace = false;
				}
				if (ch == '\"' && !inSingle) {
					inDouble = !inDouble;
					lastWasSpace = false;
				}
				if (inDouble || inSingle) {
					buf.append(ch);
				} else {
					switch (ch) {
					case ' ' : 
					case '\t' :
					case '\r' :
					case '\n' :
						// Runs of blanks, tabs and line breaks outside quotes become one space.
						// For example, "select  a,\n\t'x  y'" becomes "select a, 'x  y'".
						if (!lastWasSpace) {
							buf.append(' ');
							lastWasSpace = true;
						}
						break;
					default : {
						buf.append(ch);
						lastWasSpace = false;
						break;
					}
					}
				}
			}
			// The trim removes the single space left by leading or trailing whitespace.
			normalizedSource =  buf.toString().trim();
		}
		return normalizedSource;
	}

	/**
	 * Returns the UUID for this entry's connection.
	 * @return the connection UUID
	 */
	public UUID getUUID() {
		return UUID.fromString(uuid);
	}


	/**
	 * Returns the schema of this sql. <code>null</code> for unknown.
	 * @return the schema name
	 */
	public String getSchemaName() {
		return schemaName;
	}

	
	/**
	 * Returns the timestamp.
	 * @return the date and time the sql statement was last executed
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the number of executions.
	 * @return the number of executions
	 */
	public int getExecutions() {
		return executions;
	}


	/**
	 * Sets the number of executions.
	 * @param executions the number of executions
	 */
	public void setExecutions(final int executions) {
		this.executions = executions;
	}

	
	/**
	 * Returns whether or not this entry is pinned to the history forever.
	 * @return {@code true} if pinned
	 */
	public boolean isPinned() {
		return pinned;
	}


	/**
	 * Sets whether or not this entry is pinned to the history forever.
	 * @param pinned {@code true} if pinned
	 */
	public void setPinned(final boolean pinned) {
		this.pinned = pinned;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// This uses the same two parts that equals compares, so equal items always get equal
		// hashes.
		return uuid.hashCode() & getNormalizedSource().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object object) {
		if (object instanceof SqlHistoryItem) {
			final SqlHistoryItem other = (SqlHistoryItem) object;
			// Equality ignores schema, status, timestamp, executions and pinned. Statements that
			// differ only in whitespace outside quotes are equal.
			if (uuid.equals(other.uuid)
				&& getNormalizedSource().equals(other.getNormalizedSource())) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	
}
