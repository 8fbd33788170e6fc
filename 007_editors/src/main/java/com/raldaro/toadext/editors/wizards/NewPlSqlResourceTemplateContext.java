package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.ui.ToadextUiPlugin;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * Implements a template context for the templates of new PL/SQL resources.
 */
public class NewPlSqlResourceTemplateContext extends DocumentTemplateContext {
	/**
	 * Looked up once when the class loads, so the plugin and its context type registry must
	 * already be available by then.
	 */
	private static final TemplateContextType CONTEXT_TYPE =
		ToadextUiPlugin.getDefault().getContextTypeRegistry()
			.getContextType("com.raldaro.toadext.NewPlSqlResourceTemplateContext");
	
	/**
	 * Constructs the template context at the start of the given document.
	 */
	public NewPlSqlResourceTemplateContext(IDocument document) {
		// Offset and length zero place the template at the very start of the document.
		super(CONTEXT_TYPE, document, 0, 0);
	}
}
