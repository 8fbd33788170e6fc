/*
 * Extra data each completion template supplies: an icon, documentation and an ordering relevance.
 */
package com.raldaro.toadext.plsqlviewer.completion.templates;

import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;

import org.eclipse.swt.graphics.Image;

public interface IPlSqlTemplate {
	Image getImage();

	IPlDocResolver getProposalInfo();

	int getRelevance();
}
