/*
 * Reports the whole partition containing an edit as damaged, so the repairer recolors that full
 * partition after every change.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.presentation.IPresentationDamager;

class PlSqlDamager implements IPresentationDamager {

	public PlSqlDamager() {
	}

	/**
	 * Nothing is stored, because the damage region depends only on the partition passed in.
	 */
	public void setDocument(IDocument document) {
	}

	public IRegion getDamageRegion(ITypedRegion partition,
			DocumentEvent event, boolean documentPartitioningChanged) {
		return partition;
	}
	
}
