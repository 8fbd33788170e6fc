/*
 * Offers savepoint names after "rollback to" inside a body unit of rollback type. collectTemplates
 * takes the unit's source from its start up to the caret, masks it and tests it against the
 * rollback-to prefix. On a match it gathers the savepoints of the current block and of each
 * enclosing block; otherwise it returns null.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.Savepoint;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.text.templates.Template;

class RollbackCompletionProposalComputer extends CompletionProposalComputer
{
	@Override
	protected boolean isActive(int offset)
	{
		return isBodyUnit() && getCurrentUnit().getType() == UnitType.ROLLBACK;
	}

	@Override
	protected List<Template> collectTemplates(int offset)
	{
		IPlSqlUnit unit = getCurrentUnit();
		// The offset is absolute, so subtracting the unit offset gives the caret position within
		// the unit source; e.g. a unit at 100 with the caret at 120 keeps the first 20 characters.
		String text = unit.getSource().substring(0, offset - unit.getOffset());

		text = Str.mask(text + "#", 451);
		// Anchored at the start, this accepts "rollback to " or "ROLLBACK WORK TO SAVEPOINT " and
		// the like, and it requires whitespace after "to".
		if(Pattern.compile("^rollback\\s+(work\\s+)?to\\s+(savepoint\\s+)?", Pattern.CASE_INSENSITIVE).matcher(text).find())
		{
			List<Template> templates = new ArrayList<Template>();
			for(Savepoint savepoint : findSavepoints(getCurrentPlSqlBlock()))
			{
				// Lowercased for the proposal label.
				String name = Str.mask(savepoint.getName(), Str.MASK_TO_LOWERCASE);
				templates.add(new PlSqlTemplate(name, IconFactory.getImage("savepoint")));
			}
			return templates;
		}
		return null;
	}

	/**
	 * Finds the {@link Savepoint}s declared in the block and its enclosing blocks
	 * @param block The block to look in
	 * @return The savepoints
	 */
	private List<Savepoint> findSavepoints(IPlSqlBlock block)
	{
		List<Savepoint> savepoints = new ArrayList<Savepoint>();
		IPlSqlUnit parent = block.getParent();
		for(IPlSqlUnit unit : block.getChildUnits())
		{
			if(unit.getType() == UnitType.SAVEPOINT)
			{
				savepoints.add((Savepoint)unit);
			}
		}
		// The recursion climbs while the parent is a block, and a null or non-block parent ends
		// it. Inner savepoints therefore come first and outer ones after, with no duplicate
		// removal.
		if(parent instanceof IPlSqlBlock)
		{
			savepoints.addAll(findSavepoints((IPlSqlBlock)parent));
		}
		return savepoints;
	}
}
