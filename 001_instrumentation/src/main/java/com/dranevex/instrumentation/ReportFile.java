package com.dranevex.instrumentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * ReportFile represents a persisted report record.
 * <p>Provides constructors for encoding and decoding from binary data.
 */
public class ReportFile {
	/** Format tag encoded in each persisted file. */
	private static final String formatTag =
		Uuid.unscramble( "qsqklw" );
	
	/** File format version number, persisted as Java int. */
	private int version = 1;
	
	/** Configuration of the report. */
	private Uuid config;
	/** Name of the report. */
	private String name;
	/** Timestamp of the report. */
	private long timestamp;
	/** Optional owner of the report. */
	private String owner;
	/** Optional label of the report. */
	private String label;
	/** Optional comment recorded with this report. */
	private String comment;
	/** String representation of associated tags. */
	private String tags;
	
	/**
	 * Constructs a ReportFile with no initial data.
	 */
	public ReportFile() {
		// intentionally blank
	}
	
	/**
	 * Restores fields from a binary input stream.
	 * @param inputStream binary stream containing persisted data.
	 * @throws IOException if the stream has invalid encoding.
	 */
	public ReportFile( InputStream inputStream )
		throws IOException {
		DataInputStream input = new DataInputStream( inputStream );
		String inputTag = input.readUTF();
		if (!inputTag.equals( formatTag )) {
			throw new IOException( Uuid.unscramble( "Cag$jebol*(," ) +
				inputTag );
		}
		name = input.readUTF();
		timestamp = input.readLong();
		version = input.readInt();
		switch (version) {
		case 1: readFields( input );
			break;
		default: throw new IOException(
			Uuid.unscramble( "Vprwuvjv}mo,{i}}z\u007f}4:6" ) +
					version );
		}
	}
	
	/**
	 * Returns the binary representation of the record.
	 * @return binary stream containing persisted data.
	 * @throws IOException if the stream encountered an error.
	 */
	public InputStream toStream() throws IOException {
		ByteArrayOutputStream outArray = new ByteArrayOutputStream();
		String configText = config.toString();
		DataOutputStream output = new DataOutputStream( outArray );
		output.writeUTF( formatTag );
		output.writeUTF( name );
		output.writeLong( timestamp );
		output.writeInt( version );
		output.writeUTF( configText );
		output.writeUTF( owner == null ? "" : owner );
		output.writeUTF( label == null ? "" : label );
		output.writeUTF( comment == null ? "" : comment );
		output.writeUTF( tags == null ? "" : tags );
		output.close();
		return new ByteArrayInputStream( outArray.toByteArray() );
	}
	
	private void readFields( DataInputStream input ) throws IOException {
		config = new Uuid( input.readUTF() );
		owner = input.readUTF();
		label = input.readUTF();
		comment = input.readUTF();
		tags = input.readUTF();
	}
	
	/**
	 * Returns the configuration of the report.
	 */
	public Uuid getConfig() {
		return config;
	}

	/**
	 * Sets the configuration of the report.
	 */
	public void setConfig(Uuid config) {
		this.config = config;
	}
	
	/**
	 * Returns the name of the report record.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the report record.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the owner of the report record.
	 */
	public String getOwner() {
		return owner;
	}
	
	/**
	 * Sets the owner of the report record.
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	/**
	 * Returns the label of the report.
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Sets the label of the report.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Returns the comment of the report.
	 */
	public String getComment() {
		return comment;
	}
	
	/**
	 * Sets the comment of the report.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Returns the string of tags associated with the report.
	 */
	public String getTags() {
		return tags;
	}

	/**
	 * Sets the report's tags from the given vector.
	 */
	public void setTags(Vector vector) {
		tags = JoinedSection.joinSections(vector);
	}
	
	/**
	 * Returns the timestamp of the report.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Sets the timestamp of the report.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns the file format version number used to retrieve and persist data.
	 */
	public int getVersion() {
		return version;
	}
}
