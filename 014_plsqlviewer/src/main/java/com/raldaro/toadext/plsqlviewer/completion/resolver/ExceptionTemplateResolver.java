/*
 * Builds exception proposals for WHEN handlers from two sources. One is a fixed list of predefined
 * exceptions, each with an icon and a help page; the other is the exception declarations the
 * parser finds from the given offset. The parser and offset are fixed at construction, and
 * getTemplates may be called repeatedly. Each call starts from a fresh copy of the fixed list, so
 * callers may add entries without changing the shared one.
 */
package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.ExceptionDeclaration;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.FileInfo;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.ClassFilter;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.graphics.Image;

/**
 * The templates the common exceptions
 */
public class ExceptionTemplateResolver
{
	/**
	 * The default exception templates
	 */
	private static final List<Template> TEMPLATES = new ArrayList<Template>();

	/**
	 * Runs once when the class is loaded. All 21 entries share one icon instance, and each help
	 * file name is the exception name plus ".html".
	 */
	static
	{
		Image exceptionIcon = IconFactory.getImage("error");
		TEMPLATES.add(new PlSqlTemplate("access_into_null", exceptionIcon, new FileInfo("access_into_null.html")));
		TEMPLATES.add(new PlSqlTemplate("case_not_found", exceptionIcon, new FileInfo("case_not_found.html")));
		TEMPLATES.add(new PlSqlTemplate("collection_is_null", exceptionIcon, new FileInfo("collection_is_null.html")));
		TEMPLATES.add(new PlSqlTemplate("cursor_already_open", exceptionIcon, new FileInfo("cursor_already_open.html")));
		TEMPLATES.add(new PlSqlTemplate("dup_val_on_index", exceptionIcon, new FileInfo("dup_val_on_index.html")));
		TEMPLATES.add(new PlSqlTemplate("invalid_cursor", exceptionIcon, new FileInfo("invalid_cursor.html")));
		TEMPLATES.add(new PlSqlTemplate("invalid_number", exceptionIcon, new FileInfo("invalid_number.html")));
		TEMPLATES.add(new PlSqlTemplate("login_denied", exceptionIcon, new FileInfo("login_denied.html")));
		TEMPLATES.add(new PlSqlTemplate("no_data_found", exceptionIcon, new FileInfo("no_data_found.html")));
		TEMPLATES.add(new PlSqlTemplate("not_logged_on", exceptionIcon, new FileInfo("not_logged_on.html")));
		TEMPLATES.add(new PlSqlTemplate("program_error", exceptionIcon, new FileInfo("program_error.html")));
		TEMPLATES.add(new PlSqlTemplate("rowtype_mismatch", exceptionIcon, new FileInfo("rowtype_mismatch.html")));
		TEMPLATES.add(new PlSqlTemplate("self_is_null", exceptionIcon, new FileInfo("self_is_null.html")));
		TEMPLATES.add(new PlSqlTemplate("storage_error", exceptionIcon, new FileInfo("storage_error.html")));
		TEMPLATES.add(new PlSqlTemplate("subscript_beyond_count", exceptionIcon, new FileInfo("subscript_beyond_count.html")));
		TEMPLATES.add(new PlSqlTemplate("subscript_outside_limit", exceptionIcon, new FileInfo("subscript_outside_limit.html")));
		TEMPLATES.add(new PlSqlTemplate("sys_invalid_rowid", exceptionIcon, new FileInfo("sys_invalid_rowid.html")));
		TEMPLATES.add(new PlSqlTemplate("timeout_on_resource", exceptionIcon, new FileInfo("timeout_on_resource.html")));
		TEMPLATES.add(new PlSqlTemplate("too_many_rows", exceptionIcon, new FileInfo("too_many_rows.html")));
		TEMPLATES.add(new PlSqlTemplate("value_error", exceptionIcon, new FileInfo("value_error.html")));
		TEMPLATES.add(new PlSqlTemplate("zero_divide", exceptionIcon, new FileInfo("zero_divide.html")));
	}

	/**
	 * The parser
	 */
	private final IPlSqlParser parser;
	/**
	 * The offset
	 */
	private final int offset;

	/**
	 * Constructor
	 * @param parser The parser
	 * @param offset The offset
	 */
	public ExceptionTemplateResolver(IPlSqlParser parser, int offset)
	{
		// The offset is kept as given and passed unchanged to findDeclarations on every call.
		this.parser = parser;
		this.offset = offset;
	}

	/**
	 * Creates the templates
	 */
	public List<Template> getTemplates()
	{
		// The copy matters because WhenCompletionProposalComputer appends "others" to the returned
		// list, which would otherwise grow the static list on every completion.
		List<Template> templates = new ArrayList<Template>(TEMPLATES);
		ClassFilter<IPlSqlUnit> filter = new ClassFilter<IPlSqlUnit>(ExceptionDeclaration.class);
		// The third argument true matches its use in DeclarationTemplateResolver. Found
		// declarations get no help page, and a declared exception named like a predefined one
		// yields a second entry.
		for(IPlSqlUnit unit : parser.findDeclarations(offset, filter, true))
		{
			ExceptionDeclaration exception = (ExceptionDeclaration)unit;
			// Lowercased, like the predefined names.
			String name = Str.mask(exception.getName(), Str.MASK_TO_LOWERCASE);
			templates.add(new PlSqlTemplate(name, IconFactory.get(exception)));
		}
		return templates;
	}
}
