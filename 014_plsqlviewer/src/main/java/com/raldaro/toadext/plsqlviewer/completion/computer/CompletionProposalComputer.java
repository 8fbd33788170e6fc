package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.CreatePackageStatement;
import com.raldaro.toadext.core.parser.IDmlUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.viewer.PlSqlTemplateContext;
import com.raldaro.toadext.ui.IPlSqlTemplateContextTypeConstants;
import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * Base class of all {@link ICompletionProposalComputer} implementations.
 * Contains often used implementations.
 * 
 */
abstract class CompletionProposalComputer implements ICompletionProposalComputer {
	
	/**
	 * Flag set handed to Str.mask before tokenizing; the prefix reader passes its own, different
	 * flag value.
	 */
	protected static final int MASK_FLAGS = 467;
	private final TemplateContextType contextType;
	private IDocument document;
	private IMConnection cn;
	private PrefixResolver prefixResolver;
	private IPlSqlSourceViewer viewer;
	private IPlSqlUnit unit;
	private IPlSqlBlock block;
	private int offset;

	/**
	 * Constructor
	 */
	protected CompletionProposalComputer() {
		// Looked up once per instance; it backs every proposal context and is the context id that
		// templates must match.
		contextType = ToadextUiPlugin.getDefault().getContextTypeRegistry().getContextType(IPlSqlTemplateContextTypeConstants.PLSQL_CONTEXT);
	}

	/** {@inheritDoc} */
	@Override
	public final List<IPlSqlCompletionProposal> computeCompletionProposals(IPlSqlSourceViewer viewer, int offset) {
		// Per-request state. It is set here and cleared in the finally block, so one instance
		// serves one request at a time and keeps no viewer or document between requests.
		this.viewer = viewer;
		document = viewer.getDocument();
		this.offset = offset;
		cn = viewer.getConnection();
		// The resolver reads the prefix lazily, so creating it costs nothing when isActive returns
		// false.
		prefixResolver = new PrefixResolver(document, offset);
		try {
			if (isActive(offset)) {
				return collectCompletionProposals(offset);
			}
		} finally {
			// unit and block are lazy caches for the cursor position. Clearing them stops the next
			// request from reusing the previous request's unit.
			this.viewer = null;
			document = null;
			cn = null;
			prefixResolver = null;
			unit = null;
			block = null;
		}
		return Collections.emptyList();
	}

	/**
	 * @return the current document
	 */
	private IDocument getDocument() {
		return document;
	}

	/**
	 * @return the current database connection
	 */
	protected IMConnection getConnection() {
		return cn;
	}

	/**
	 * @return the parser of the current viewer
	 */
	protected final IPlSqlParser getParser() {
		return viewer.getParser();
	}

	/**
	 * @return the pl/sql unit at the current cursor position
	 */
	protected final IPlSqlUnit getCurrentUnit() {
		if (unit == null) {
			// Cached for the rest of the request. A null result is not cached, so the lookup runs
			// again on every call.
			unit = getParser().findUnit(new OffsetFilter(offset, new Class[]{IPlSqlUnit.class}));
		}
		return unit;
	}

	/**
	 * @return the current pl/sql block or <tt>null</tt> of the cursor offset is not within a pl/sql block
	 */
	protected final IPlSqlBlock getCurrentPlSqlBlock() {
		if (block == null) {
			block = (IPlSqlBlock) getParser().findUnit(new OffsetFilter(offset, new Class[]{IPlSqlBlock.class}));
		}
		return block;
	}

	/**
	 * @param offset
	 * @return whether this {@link ICompletionProposalComputer} is active at the given <tt>offset</tt>
	 */
	protected boolean isActive(int offset) {
		return true;
	}

	/*
	 * collects and filters the templates and creates the proposals for them
	 */
	private List<IPlSqlCompletionProposal> collectCompletionProposals(int offset) {
		List<Template> templates = collectTemplates(offset);
		// A null template list means no proposals. The prefix filter applies only to a non-null
		// list.
		return createCompletionProposals(templates == null?Collections.<Template>emptyList():filterTemplates(templates), offset);
	}

	/*
	 * creates a list of pl/sql completion proposals.
	 */
	private List<IPlSqlCompletionProposal> createCompletionProposals(List<Template> templates, int offset) {
		List<IPlSqlCompletionProposal> result = new ArrayList<IPlSqlCompletionProposal>();

		// The replacement region covers the typed prefix. For example, offset 20 with prefix "dbm"
		// gives Position(17, 3), so accepting a proposal replaces the three typed characters.
		int prefixLength = getTemplatePrefix().length();
		Position region = new Position(offset - prefixLength, prefixLength);

		PlSqlTemplateContext context = new PlSqlTemplateContext(contextType, viewer, region);

		for (Template template : templates) {
			result.add(new PlSqlTemplateProposal(template, context));
		}

		return result;
	}

	/**
	 * Collects available templates for the given offset.
	 * 
	 * @param offset
	 * @return a list of templates bound to this completion proposal computer implementation
	 */
	protected abstract List<Template> collectTemplates(int offset);

	/**
	 * Keeps templates whose name starts with the prefix, ignoring case, and that also match the
	 * context type. An empty prefix keeps every template.
	 */
	private List<Template> filterTemplates(List<Template> templates) {
		List<Template> result = new ArrayList<Template>();
		// Locale.US keeps lowercasing independent of the default locale, such as the Turkish
		// dotless i.
		String prefix = getTemplatePrefix().toLowerCase(Locale.US);
		for (Template template : templates) {
			if (template.getName().toLowerCase(Locale.US).startsWith(prefix)) {
				if (template.matches(prefix, contextType.getId())) {
					result.add(template);
				}
			}
		}
		return result;
	}

	/**
	 * @return the name prefix relevant for completion proposals. Assumes that
	 *         only one prefix is relevant per completion computer, e.g. schema
	 *         prefix for schema objects, database link prefix, etc.
	 */
	protected String getTemplatePrefix() {
		return getTypedPrefix();
	}

	/**
	 * @return the prefix of a name within the line, e.g. <tt>sys.dbms</tt>.
	 */
	protected final String getTypedPrefix() {
		return prefixResolver.getPrefix();
	}

	/**
	 * @return the tokens on the current line within the current unit
	 */
	protected String[] getLineTokens() {
		try {
			IDocument doc = getDocument();
			IPlSqlUnit unit = getCurrentUnit();

			IRegion lineInfo = doc.getLineInformationOfOffset(offset);
			// Clips the line to the current unit, so text of a neighbouring unit on the same line
			// is excluded. Requires a current unit.
			int start = Math.max(lineInfo.getOffset(), unit.getOffset());
			int end = Math.min(lineInfo.getOffset() + lineInfo.getLength(), unit.getOffset() + unit.getLength());

			// construct string to parse
			StringBuilder text = new StringBuilder();
			// Only leading blanks are trimmed before the cursor, so a blank typed just before the
			// cursor survives. With the "#" marker, "if x " yields [if, x, #] while "if x" yields
			// [if, x#]. The last element therefore shows whether the word before the cursor is
			// complete.
			text.append(Str.ltrim(doc.get(start, offset - start), " \t"));
			text.append(doc.get(offset, end - offset).trim());
			text.append("#"); // workaround to identify end of tokens

			return getTokens(text.toString());
		} catch (BadLocationException e) {
			// ignore
		}
		// Callers see an empty array, which fails their token-count checks.
		return new String[0];
	}

	/**
	 * @return the tokens within the current unit up to the cursor position
	 */
	protected String[] getUnitTokens() {
		IPlSqlUnit unit = getCurrentUnit();
		// remove text after the current position
		StringBuilder text = new StringBuilder();
		// Precondition: offset lies within the current unit, otherwise substring throws.
		text.append(unit.getSource().substring(0, offset - unit.getOffset()));
		text.append("#"); // workaround to identify end of tokens

		return getTokens(text.toString());
	}

	/**
	 * Every comparison and arithmetic operator collapses to "+", so callers see one operator
	 * token. ":=" is restored afterwards because its "=" is also replaced: "x:=1" becomes "x:+1",
	 * then "x := 1", which splits to [x, :=, 1]. In the alternation, "**" precedes "*" and "<="
	 * precedes "<", so compound operators become a single "+".
	 */
	private String[] getTokens(String string) {
		String text = Str.mask(string, MASK_FLAGS);
		text = text.replaceAll(",", " , ");
		text = text.replaceAll("\\.\\.", " .. ");
		text = text.replaceAll("!=|~=|\\^=|<>|<=|>=|=|<|>|-|\\*\\*|\\*|/|\\|\\|", "+");
		text = text.replaceAll(":\\+", " := ");
		text = text.replaceAll("\\+", " + ");
		// Leading whitespace would produce an empty first token.
		return text.split("\\s+");
	}

	/**
	 * @return whether cursor is within the declaration part of the current pl/sql block
	 */
	protected boolean isDeclarationUnit() {
		IPlSqlBlock block = getCurrentPlSqlBlock();
		if (block != null) {
			// The begin offset itself counts as both declaration and body part.
			if (offset <= block.getBeginOffset()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether cursor is within the body part of the current pl/sql block
	 */
	protected boolean isBodyUnit() {
		IPlSqlBlock block = getCurrentPlSqlBlock();
		if (block != null) {
			// Both bounds are inclusive, so the boundary offsets overlap with the declaration and
			// exception checks.
			if (offset >= block.getBeginOffset() && offset <= block.getExceptionOffset()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether cursor is in the exception part of the pl/sql block or not
	 */
	protected boolean isExceptionUnit() {
		IPlSqlBlock block = getCurrentPlSqlBlock();
		if (block != null) {
			if (offset >= block.getExceptionOffset()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param offset
	 * @return whether offset is within a dml statement
	 */
	protected boolean isDmlRegion(int offset) {
		if (getCurrentUnit() instanceof IDmlUnit) {
			IDmlUnit dmlUnit = (IDmlUnit) getCurrentUnit();
			IPlSqlUnit unit = dmlUnit.getDmlUnit();
			// The end offset is inclusive, so the cursor right after the DML statement still
			// counts as inside it.
			if (offset >= unit.getOffset() && offset <= unit.getOffset() + unit.getLength()) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Creates and returns a new pl/sql parser instance parsed with the given package. Returns null, if the package has no
	 * source or does not start with a create package statement.
	 */
	protected IPlSqlParser createParser(IMPackage pkg) {
		IPlSqlParser parser = new PlSqlParser();
		String text = pkg.getSource();
		if (text != null) {
			parser.parse(text);
			List<?> statements = parser.getStatements();
			// Only source whose first statement is a create package statement yields a parser.
			if (statements.isEmpty() == false && statements.get(0) instanceof CreatePackageStatement) {
				return parser;
			}
		}
		return null;
	}

	/**
	 * @return the model associated with the prefix or <tt>null</tt>
	 */
	protected INamedModel getModelFromPrefix() {
		String name = getTypedPrefix();
		// The qualifier is everything before the last dot. For example, "sys.dbms_output.put"
		// looks up "sys.dbms_output". A prefix without a dot gives null.
		int dotIndex = name.lastIndexOf('.');
		return dotIndex == -1 ? null : findModel(name.substring(0, dotIndex));
	}

	/**
	 * @return the pl/sql model of this name or null
	 */
	protected INamedModel findModel(String qualifiedName) {
		IMConnection cn = getConnection();
		if (cn != null && !"".equals(qualifiedName)) {
			try {
				// A name that OraName rejects is treated as not found.
				OraUtil.OraName name = new OraUtil.OraName(qualifiedName);
				return cn.findModel(name, true);
			} catch (IllegalArgumentException ignore) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Utility class for retrieving the prefix typed in an PL/SQL Editor.
	 * 
	 */
	static class PrefixResolver {
		private final IDocument document;
		private final int offset;
		private String prefix;

		/**
		 * Constructor
		 * 
		 * @param document the pl/sql document
		 * @param offset the cursor offset
		 */
		PrefixResolver(IDocument document, int offset) {
			this.document = document;
			this.offset = offset;
		}

		String getPrefix() {
			// Computed once per resolver, and so once per request.
			if (prefix == null) {
				prefix = readPrefix();
			}
			return prefix;
		}

		private String readPrefix() {
			StringBuilder prefix = new StringBuilder();
			String line;
			String maskedLine;
			int i;

			try {
				IRegion info = document.getLineInformationOfOffset(offset);
				line = document.get(info.getOffset(), info.getLength());

				// Delimiters are tested on the masked copy, but characters are taken from the
				// original line. This relies on Str.mask keeping the line length.
				maskedLine = Str.mask(line, 387);
				i = offset - info.getOffset();
			} catch (BadLocationException e) {
				return "";
			}

			// Walks backwards from the cursor to the first whitespace or operator character.
			while (--i >= 0) {
				char ch = maskedLine.charAt(i);
				if (Character.isWhitespace(ch) || "+-*/,()|';:=<>!".indexOf(ch) != -1) {
					break;
				}
				prefix.insert(0, line.charAt(i));
			}

			if (prefix.indexOf("..") != -1) {
				// Text after a range operator is the prefix: "1..lim" gives "lim".
				return prefix.substring(prefix.indexOf("..") + 2);
			}

			return prefix.toString();
		}

	}

}
