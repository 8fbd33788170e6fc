/*
 * Proposes cursor attributes after a % sign, either for the implicit SQL cursor or for cursors
 * declared in the current code or in a package. isActive requires a % in the typed prefix inside a
 * PL/SQL block, collectTemplates picks a list from the name before the %, and getTemplatePrefix
 * limits filtering to the text from the last %. Package cursors are found by resolving the package
 * through the connection and parsing its stored source.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.CreateStatement;
import com.raldaro.toadext.core.parser.CursorDeclaration;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IStoredProcedure;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.core.parser.filter.NameFilter;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.MPackageBody;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.FileInfo;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.IFilter;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.graphics.Image;

/**
 * Collects cursor specific completion proposals.
 * 
 */
class CursorCompletionProposalComputer extends CompletionProposalComputer {
	/**
	 * Shared static lists are returned directly by collectTemplates; the base class only reads
	 * them while filtering into a new list.
	 */
	static final List<Template> CURSOR_TEMPLATES = new ArrayList<Template>();
	static {
		Image image = IconFactory.getImage("percent");
		CURSOR_TEMPLATES.add(new PlSqlTemplate("%found", image, "%found", new FileInfo("_found.html"), 0));
		CURSOR_TEMPLATES.add(new PlSqlTemplate("%notfound", image, "%notfound", new FileInfo("_notfound.html"), 0));
		CURSOR_TEMPLATES.add(new PlSqlTemplate("%isopen", image, "%isopen", new FileInfo("_isopen.html"), 0));
		CURSOR_TEMPLATES.add(new PlSqlTemplate("%rowcount", image, "%rowcount", new FileInfo("_rowcount.html"), 0));
		CURSOR_TEMPLATES.add(new PlSqlTemplate("%bulk_rowcount", image, "%bulk_rowcount(i)", "%bulk_rowcount(${index})", new FileInfo("_bulk_rowcount.html"), 0));
		CURSOR_TEMPLATES.add(new PlSqlTemplate("%bulk_exceptions", image, "%bulk_exceptions(i)", "%bulk_exceptions(${index})", new FileInfo("_bulk_exceptions.html"), 0));
	}
	static final List<Template> ROWTYPE_TEMPLATE = Arrays.asList( new Template[] { new PlSqlTemplate("%rowtype", IconFactory.getImage("percent")) });

	@Override
	protected List<Template> collectTemplates(int offset) {
		String name = OraUtil.readName(getTypedPrefix());
		// The implicit SQL cursor gets its attributes only in a block body; in a declaration part
		// nothing is offered.
		if("sql".equalsIgnoreCase(name)) {
			if(isBodyUnit()) {
				return CURSOR_TEMPLATES;
			}
		} else if (isPrivateCursor(offset, name) || isPublicCursor(offset, name)) {
			// A named cursor in a declaration part only gets %rowtype, as in r c_emp%rowtype;
			// anywhere else its attributes are offered.
			if(isDeclarationUnit()) {
				return ROWTYPE_TEMPLATE;
			} else {
				return CURSOR_TEMPLATES;
			}
		}
		// Null makes the base class offer no proposals.
		return null;
	}

	private boolean isPrivateCursor(int offset, String name) {
		IFilter<IPlSqlUnit> filter = new NameFilter(name, new Class[]{CursorDeclaration.class});
		List<IPlSqlUnit> decls = getParser().findDeclarations(offset, filter, true);
		return !decls.isEmpty();
	}

	private boolean isPublicCursor(int offset, String name) {
		IPlSqlParser parser = getParser();
		// Package cursors are only looked up when the statement at the offset is a stored
		// procedure.
		if (parser.findStatementAtOffset(offset) instanceof IStoredProcedure) {
			IMPackage pkg = findPackage(offset, name);
			int dotIndex = getDotPosition(name);
			// The cursor is searched by the part after the last qualifying dot, so pkg.c_emp is
			// searched as c_emp.
			IFilter<IPlSqlUnit> filter = new NameFilter(dotIndex == -1 ? name : name.substring(dotIndex + 1), new Class[]{CursorDeclaration.class});
			if (pkg != null) {
				return isPackageCursorDeclaration(filter, pkg);
			}
		}
		return false;
	}

	private IMPackage findPackage(int offset, String name) {
		// position of the package qualifier
		int dotIndex = getDotPosition(name);
		
		// without package name, use the package of the enclosing package body
		if(dotIndex == -1) {
			// Without a qualifier, the database object of the enclosing package body is looked up
			// through the connection and its parent package is used.
			SqlStatement stmt = getParser().findStatementAtOffset(offset);
			IMConnection cn = getConnection();
			if (cn != null && stmt.getType() == ModelType.PACKAGE_BODY) {
				MPackageBody pkgBody = (MPackageBody) PlSqlParser.getDBOfromStatement(cn, (CreateStatement) (Object) stmt);
				return pkgBody == null ? null : pkgBody.getParent();
			}
		} else {
			// With a qualifier, only a model that is a package counts; any other model, or none,
			// gives null.
			INamedModel model = findModel(name.substring(0, dotIndex));
			return model instanceof IMPackage ? (IMPackage) model : null;
		}
		
		return null;
	}

	private boolean isPackageCursorDeclaration(IFilter<IPlSqlUnit> filter, IMPackage pkg) {
		IPlSqlParser parser = new PlSqlParser();
		parser.parse(pkg.getSource());
		
		// The newly parsed package source is taken to start with a stored procedure statement, and
		// the declaration search starts at its body offset.
		IStoredProcedure stmt = (IStoredProcedure) parser.findStatementAtOffset(0);
		List<IPlSqlUnit> decls = parser.findDeclarations(stmt.getBody().getOffset(), filter, false);
		return !decls.isEmpty();
	}

	private int getDotPosition(String name) {
		return Str.mask(name, Str.MASK_QUOTED_STRINGS).lastIndexOf('.');
	}

	@Override
	protected String getTemplatePrefix() {
		String prefix = getTypedPrefix();
		// Only the text from the last % is matched against template names: c_emp%no gives %no,
		// which keeps %notfound. isActive has already ensured that a % is present.
		return prefix.substring(prefix.lastIndexOf('%'));
	}

	@Override
	protected boolean isActive(int offset) {
		// activate cursor completion proposal if the typed prefix contains a '%' sign
		if(getTypedPrefix().contains("%") && getCurrentPlSqlBlock() != null) {
			return true;
		}
		return false;
	}
}
