/*
 * Offers one model template for each database link of the current schema of the viewer's
 * connection; the base class then filters these templates.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.plsqlviewer.completion.templates.ModelTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * Collects database link completions.
 * 
 */
class DatabaseLinkCompletionProposalComputer extends ModelCompletionProposalComputer {

	/**
	 * Constructor
	 */
	public DatabaseLinkCompletionProposalComputer() {
		super('@');
	}

	@Override
	protected List<Template> collectTemplates(int offset) {
		List<Template> templates = new ArrayList<Template>();
		
		// The templates are rebuilt from the schema's link list on every call.
		for (Iterator<?> iterator = getConnection().getCurrentSchema().getDatabaseLinks().iterator(); iterator.hasNext();) {
			IMDatabaseLink dbLink = (IMDatabaseLink) iterator.next();
			templates.add(new ModelTemplate(dbLink));
		}
		
		return templates;
	}
}
