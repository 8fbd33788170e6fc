/*
 * Offers fixed comparison snippets such as is null, between and like once the first operand of an
 * if, elsif, while or exit when condition has been typed.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * Collects template proposals within a condition.
 * 
 */
class ConditionTemplateComputer extends CompletionProposalComputer {

	@Override
	protected List<Template> collectTemplates(int offset) {
		// A new list is built on each call; since filtering compares the start of the lowercased
		// name, typing is or not matches both numbered variants.
		List<Template> templates = new ArrayList<Template>();
		// completion proposals for conditions.
		// is null
		templates.add(new PlSqlTemplate("is#1", null, "is null", "is null", null, 0));
		
		// is not null
		templates.add(new PlSqlTemplate("is#2", null, "is not null", "is not null", null, 0));
		
		// between
		templates.add(new PlSqlTemplate("between", null, "between" , "between ${lower_bound} and ${upper_bound}", null, 0));
		
		// not between
		templates.add(new PlSqlTemplate("not#1", null, "not between" , "not between ${lower_bound} and ${upper_bound}", null, 0));
		
		// like
		templates.add(new PlSqlTemplate("like", null, "like", "like ", null, 0));
		
		// not like
		templates.add(new PlSqlTemplate("not#2", null, "not like", "not like ", null, 0));
		
		return templates;
	}

	@Override
	protected boolean isActive(int offset) {
		// activate completion proposal if cursor follows the first operand of a condition
		IType type = getCurrentUnit().getType();
		String[] tokens = getUnitTokens();
		
		if(tokens.length < 3) {
			return false;
		}
		
		// Three from the end skips the typed word with its # marker and the operand before it: if
		// x # gives if, x and #, so the keyword checked is if.
		String token = tokens[tokens.length - 3];
		
		if(token.matches("if|elsif|while|when|and|or") == false) {
			return false;
		}
		
		// The keyword alone is not enough; the enclosing unit must also be one of these condition
		// types.
		if(type != UnitType.IF && type != UnitType.ELSIF && type != UnitType.WHILE && type != UnitType.EXIT) {
			return false;
		}
		
		return true;
	}

}
