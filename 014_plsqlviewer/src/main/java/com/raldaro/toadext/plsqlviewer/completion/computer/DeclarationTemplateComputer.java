package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.CreatePackageStatement;
import com.raldaro.toadext.plsqlviewer.completion.templates.StatementTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * Collects template proposals for declarations.
 * 
 */
class DeclarationTemplateComputer extends CompletionProposalComputer {
	/**
	 * This is a shared base list; collectTemplates copies it before adding entries, so the
	 * per-call procedure and function entries never pile up here.
	 */
	private static final List<Template> TEMPLATES = new ArrayList<Template>();
	static {
		TEMPLATES.add(new StatementTemplate("subtype definition", "subtype ${typename} is ${type};"));
		TEMPLATES.add(new StatementTemplate("pragma statement", "pragma ${pragma};"));
		TEMPLATES.add(new StatementTemplate("type - table definition", "type ${typename} is table of ${type};"));
		TEMPLATES.add(new StatementTemplate("type - table definition (index by)", "type ${typename} is table of ${type} index by binary_integer;"));
		TEMPLATES.add(new StatementTemplate("type - varray definition", "type ${typename} is varray(${size}) of ${type};"));
		TEMPLATES.add(new StatementTemplate("cursor declaration", "cursor ${name} is ${cursor};"));
		TEMPLATES.add(new StatementTemplate("cursor spec", "cursor ${name} return ${rowtype};"));
		TEMPLATES.add(new StatementTemplate("cursor body", "cursor ${name} return ${rowtype} is ${cursor};"));
		TEMPLATES.add(new StatementTemplate("type - ref cursor definition", "type ${typename} is ref cursor;"));
		TEMPLATES.add(new StatementTemplate("type - ref cursor definition with return type", "type ${typename} is ref cursor return ${rowtype};"));
		TEMPLATES.add(new StatementTemplate("type - record definition", "type ${typename} is record (\n\t${cursor}\n);"));
	}

	@Override
	protected List<Template> collectTemplates(int offset) {
		String[] tokens = getLineTokens();
		// Only a line holding at most one word counts, because getLineTokens appends a # marker:
		// an empty line gives #, a partly typed typ gives typ#, but x number gives two tokens and
		// no proposals.
		if(tokens.length == 1) {
			List<Template>templates = new ArrayList<Template>(TEMPLATES);
			// Inside a create package statement, only headings ending in a semicolon are added;
			// otherwise, full bodies with as, begin and end are added.
			if(isCreatePackageStatement(offset)) {
				templates.add(new StatementTemplate("procedure definition", "procedure ${name};"));
				templates.add(new StatementTemplate("function definition", "function ${name} return ${type};"));
			} else {
				templates.add(new StatementTemplate("procedure", "procedure ${name}\nas\nbegin\n\t${cursor}\nend;"));
				templates.add(new StatementTemplate("function", "function ${name} return ${type}\nas\nbegin\n\t${cursor}\nend;"));
			}
			
			return templates;
		}
		return null;
	}

	private boolean isCreatePackageStatement(int offset) {
		return (Object) getParser().findStatementAtOffset(offset) instanceof CreatePackageStatement;
	}
	
	@Override
	protected boolean isActive(int offset) {
		return isDeclarationUnit();
	}
}
