package com.dranevex.instrumentation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * ApplicationElement encodes the application instrumentation data.
 * <p>Collects the child sections supplied by the agent context and
 * writes them inside its own element.
 */
public final class ApplicationElement extends AbstractParamSection {
	/** The root element's XML tag name. */
	private static final String rootTag =
		Uuid.unscramble("tyrxbi,x{gmcai");
	/** Attribute name for the registry label. */
	private static final String settingsTag =
		Uuid.unscramble("namwceft~|pz");
	/** Attribute name for the registry text. */
	private static final String countTag =
		Uuid.unscramble("noggi");
	
	/** Label and text taken from the agent context's registry. */
	private final LabelPair settings;
	/** Contains all child XML elements. */
	private final Vector children = new Vector();
	
	/**
	 * Constructs an ApplicationElement with the default parameters.
	 * @param agentConfig the configuration passed to the agent loader.
	 * @param overrideParams parameters mapped to override all others present.
	 */
	public ApplicationElement( Uuid agentConfig, Hashtable overrideParams ) {
		this( agentConfig, null, overrideParams );
	}
	
	/**
	 * Constructs an ApplicationElement with the specified child.
	 * @param agentConfig the configuration passed to the agent loader.
	 * @param child optional child element.
	 * @param overrideParams parameters mapped to override all others present.
	 */
	public ApplicationElement( Uuid agentConfig,
		SectionContent child, Hashtable overrideParams ) {
		super( agentConfig, child, overrideParams );
		
		settings = context.getSystemModel();
		addChildren( PrimarySections.collect() );
		ConfigSection configSection = new ConfigSection();
		if (configSection.isConfigured()) {
			children.addElement( configSection );
		}
		addChildren( SecondarySections.collect() );
		addChildren( NetworkSection.collectInterfaces() );
		children.addElement( new DefaultSection() );
		children.addElement( new HeapElement() );
		StatsSection statsSection = new StatsSection();
		if (statsSection.hasData()) {
			children.addElement( statsSection );
		}
		MemoryUsageElement usageSection = new MemoryUsageElement();
		if (usageSection.hasUsage()) {
			children.addElement( usageSection );
		}
	}
	
	@Override
	public void render( StringBuffer buf ) {
		writeElement( buf, rootTag );
	}
	
	@Override
	protected boolean hasChildren() {
		return super.hasChildren() || children.size() > 0;
	}
	
	@Override
	protected void writeChildren( StringBuffer buf ) {
		super.writeChildren( buf );
		for (int index = 0; index < children.size(); index++) {
			((XmlElement)children.elementAt( index )).render( buf );
		}
	}
	
	@Override
	protected void writeAttributes( StringBuffer buf ) {
		super.writeAttributes( buf );
		addStringAttr( buf, settingsTag, settings.label );
		addStringAttr( buf, countTag, settings.text );
	}
	
	private void addChildren( Vector sections ) {
		for (int index = 0; index < sections.size(); index++) {
			children.addElement( sections.elementAt( index ) );
		}
	}
}
