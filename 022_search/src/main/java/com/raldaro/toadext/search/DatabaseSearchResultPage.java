/*
 * Shows database search results in the search view, either as a flat table of matching PL/SQL
 * objects or as a tree with matching lines under each object. Each layout gets its own content
 * provider, and both share one label provider that highlights each hit in its line text, plus one
 * sorter. Result changes reach the installed provider through elementsChanged. Selecting a match
 * opens or reuses a PL/SQL editor and selects the match range.
 */
package com.raldaro.toadext.search;

import com.raldaro.toadext.editors.IPlSqlEditor;
import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class DatabaseSearchResultPage extends AbstractTextSearchViewPage {
	/**
	 * Shared by every label provider instance; the colours are looked up only when styles are
	 * applied, which happens during drawing.
	 */
	private static final StyledString.Styler MATCH_STYLER= new MatchStyler();

	/**
	 * Lets the page forward result changes to whichever table or tree provider is installed,
	 * without knowing which one it is.
	 */
	private interface IDatabaseSearchContentProvider extends IContentProvider {
		void elementsChanged(Object[] objects);
	}

	private static class MatchStyler extends StyledString.Styler {
		@Override
		public void applyStyles(TextStyle textStyle) {
			// Uses the list selection colours so a hit looks selected; Display.getCurrent() works
			// only on the UI thread, where cell labels are rendered.
			textStyle.background= Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);
			textStyle.foreground= Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
		}
	}

	private static class MyLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {
		private final DatabaseSearchResultPage page;

		public MyLabelProvider(DatabaseSearchResultPage page) {
			this.page = page;
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof ICompilableDBO) {
				return IconFactory.get(element);
			}
			return IconFactory.getImage("match");
		}

		@Override
		public StyledString getStyledText(Object element) {
			StyledString str= new StyledString();
			// The page input is cast to DatabaseSearchResult, so any other input type throws
			// ClassCastException.
			DatabaseSearchResult input= (DatabaseSearchResult) page.getInput();
			if (element instanceof ICompilableDBO) {
				ICompilableDBO firstFile= (ICompilableDBO) element;
				int fileMatchCount= input.getMatches(firstFile).length;
				str.append(firstFile.getName());
				// Adds the schema only when the object's schema is not the same instance as the
				// connection's default schema, so objects in the default schema show their bare
				// name.
				if (firstFile.getSchema() != firstFile.getConnection().getDefaultSchema()) {
					String decoratedPath= " [" + firstFile.getSchema().getName() + "]";
					str.append(decoratedPath, StyledString.DECORATIONS_STYLER);
				}
				// A single match is not counted, so " - (3 matches)" appears only from two matches
				// upward.
				if (fileMatchCount > 1) {
					str.append(" - (" + fileMatchCount + " matches)", StyledString.COUNTER_STYLER);
				}
			} else {
				// Every element that is not an object is treated as a line node; line numbers are
				// shown with +1 added to the stored value.
				LineInfo lineinfo = (LineInfo) element;
				String content= lineinfo.getContent();
				str.append((lineinfo.getLine() + 1) + ": ", StyledString.DECORATIONS_STYLER);
				int lenBefore= content.length();
				// Counts the leading characters up to space that trim() will remove, so that match
				// offsets into the raw line can be shifted onto the trimmed text.
				int leading= 0;
				while (leading < lenBefore && content.charAt(leading) <= ' ') {
					leading++;
				}
				content= content.trim();
				// Maps a column in the raw line to a position in str as column + trimOffset. For
				// example, the prefix "4: " (3 chars) with the raw line "  foo bar" gives leading
				// 2 and trimOffset 1, so "bar" at column 6 lands at 7 in "4: foo bar".
				int trimOffset= str.length() - leading;
				str.append(content);
				Match[] matches= input.getMatches(lineinfo.getDBO());
				for (Match m : matches) {
					if (((TextMatch) m).getLineInfo() == lineinfo) {
						// Start is clamped to the first non-blank column and end to the string
						// length, so a match that reaches into trimmed whitespace is cut to its
						// visible part. In the example above, a 3-char match at column 6 styles
						// positions 7 to 10.
						int start= Math.max(m.getOffset() - lineinfo.getLineOffset(), leading) + trimOffset;
						int end= Math.min(m.getOffset() - lineinfo.getLineOffset() + m.getLength() + trimOffset, str.length());
						// An empty or fully trimmed-away range is skipped.
						if (start < end) {
							str.setStyle(start, end - start, MATCH_STYLER);
						}
					}
				}
			}
			return str;
		}

	}

	private static class MySorter extends ViewerSorter {
		@Override
		public int compare(Viewer viewer, Object o1, Object o2) {
			// Compares names case-insensitively under US rules; o2 is cast the same way, so both
			// elements must be of the same kind.
			if (o1 instanceof ICompilableDBO) {
				String name1= ((ICompilableDBO) o1).getName();
				String name2= ((ICompilableDBO) o2).getName();
				return name1.toUpperCase(Locale.US).compareTo(name2.toUpperCase(Locale.US));
			}
			// Orders the lines of one object by their source offset, which also replaces the hash
			// order returned by getChildren.
			return ((LineInfo) o1).getLineOffset() - ((LineInfo) o2).getLineOffset();
		}
	}

	private static class TreeContentProvider implements ITreeContentProvider, IDatabaseSearchContentProvider {
		private DatabaseSearchResult result;
		private TreeViewer viewer;

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer aViewer, Object oldInput, Object newInput) {
			// Cached because getElements and getChildren read them; both stay null until the
			// viewer sets an input.
			this.viewer = (TreeViewer) aViewer;
			this.result = (DatabaseSearchResult) newInput;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return result.getElements();
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child array just to test whether it is empty.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof ICompilableDBO) {
				return null;
			}
			else if (element instanceof LineInfo) {
				return ((LineInfo) element).getDBO();
			}
			return null;
		}

		@Override
		public Object[] getChildren(Object element) {
			// The result itself is the root, and its children are the matched objects.
			if (element == this.result) {
				return this.result.getElements();
			}
			if (element instanceof ICompilableDBO) {
				// Keeps one entry per LineInfo, so a line with several hits appears once. LineInfo
				// does not override equals or hashCode, so grouping is by instance.
				Map map= new HashMap();
				for (Match match : this.result.getMatches(element)) {
					LineInfo lineInfo= ((TextMatch) match).getLineInfo();
					if (!map.containsKey(lineInfo)) {
						map.put(lineInfo, match);
					}
				}
				return map.keySet().toArray();
			}
			return new Object[0];
		}

		@Override
		public void elementsChanged(Object[] updatedElements) {
			// Rebuilds the whole tree rather than updating the changed elements.
			this.viewer.refresh();
		}
	}

	private static class TableContentProvider extends SimpleTableContentProvider implements IDatabaseSearchContentProvider {
		private DatabaseSearchResult result;
		private TableViewer viewer;

		@Override
		public Object[] getElements(Object inputElement) {
			return this.result.getElements();
		}

		@Override
		public void inputChanged(Viewer aViewer, Object oldInput, Object newInput) {
			this.viewer = (TableViewer) aViewer;
			this.result = (DatabaseSearchResult) newInput;
		}

		@Override
		public void elementsChanged(Object[] updatedElements) {
			for (Object element : updatedElements) {
				// Objects that still have matches are added if missing, or relabelled so their
				// count refreshes; objects with no matches left are removed.
				if (this.result.getMatchCount(element) > 0) {
					if (this.viewer.testFindItem(element) == null)  {
						this.viewer.add(element);
					} else {
						this.viewer.update(element, null);
					}
				} else {
					this.viewer.remove(element);
				}
			}
		}
	}

	/**
	 * Set by configureViewer for the layout configured last, and used by elementsChanged.
	 */
	private IDatabaseSearchContentProvider contentProvider;
	/**
	 * Editor last opened by showMatch, kept so a later match can swap its input instead of opening
	 * another editor.
	 */
	private IEditorReference reusedEditor;

	@Override
	protected void clear() {
		getViewer().refresh();
	}

	@Override
	protected void configureTableViewer(TableViewer viewer) {
		configureViewer(viewer, new TableContentProvider());
	}

	@Override
	protected void configureTreeViewer(TreeViewer viewer) {
		configureViewer(viewer, new TreeContentProvider());
	}

	private void configureViewer(ColumnViewer viewer, IDatabaseSearchContentProvider provider) {
		this.contentProvider= provider;
		// Hash lookup speeds up finding items by element for testFindItem, update and remove.
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(provider);
		// The plain label provider is wrapped in a decorating provider.
		viewer.setLabelProvider(new DecoratingDatabaseSearchLabelProvider(new MyLabelProvider(this)));
		viewer.setSorter(new MySorter());
	}

	@Override
	protected void elementsChanged(Object[] objects) {
		this.contentProvider.elementsChanged(objects);
	}

	@Override
	public int getDisplayedMatchCount(Object element) {
		// In the tree layout, only line nodes report matches and object nodes report none.
		if (showLineMatches()) {
			if (element instanceof LineInfo) {
				return getDisplayedMatches(element).length;
			}
			return 0;
		}
		return super.getDisplayedMatchCount(element);
	}

	@Override
	public Match[] getDisplayedMatches(Object element) {
		if (showLineMatches()) {
			if (element instanceof LineInfo) {
				LineInfo lineinfo= (LineInfo) element;
				List filtered= new ArrayList();
				// Keeps only the object's matches whose LineInfo is this exact instance.
				for (Match match : ((DatabaseSearchResult) getInput()).getMatches(lineinfo.getDBO())) {
					if (((TextMatch) match).getLineInfo() == lineinfo) {
						filtered.add(match);
					}
				}
				return (Match[]) filtered.toArray(new Match[filtered.size()]);
			}
			return new Match[0];
		}
		return super.getDisplayedMatches(element);
	}

	private boolean showLineMatches() {
		// Line-level matching applies only to the tree layout with a result shown; the table uses
		// the superclass behaviour.
		if (getLayout() == FLAG_LAYOUT_TREE && getInput() != null) {
			return true;
		}
		return false;
	}

	@Override
	protected void showMatch(Match match, int currentOffset, int currentLength, boolean activate) throws PartInitException {
		IWorkbenchPage page= this.getSite().getPage();
		final ICompilableDBO dbo = ((TextMatch) match).getLineInfo().getDBO();
		PlSqlEditorInput editorInput= new PlSqlEditorInput(dbo);
		// An editor already open on this object takes priority over reuse.
		IPlSqlEditor editor= (IPlSqlEditor) page.findEditor(editorInput);
		// Reuse requires the search preference to be on and the previous editor to be still open,
		// unmodified and unpinned; its input is then swapped to the new object.
		if (editor == null && NewSearchUI.reuseEditor() && this.reusedEditor != null && this.reusedEditor.getEditor(false) != null && !this.reusedEditor.isDirty() && !this.reusedEditor.isPinned()) {
			editor= (IPlSqlEditor) this.reusedEditor.getEditor(true);
			((IReusableEditor) editor).setInput(editorInput);
		}
		if (editor == null) {
			editor= ToadextEditorsPlugin.openPlSqlEditor(editorInput, activate);
			// Only a newly opened editor becomes the next reuse candidate.
			this.reusedEditor= (IEditorReference) page.getReference(editor);
		}
		editor.selectAndReveal(currentOffset, currentLength);
		page.bringToTop(editor);
		// The editor is always brought to the top, but it gets focus only when activate is set.
		if (activate) {
			page.activate(editor);
		}
	}

	@Override
	protected IDialogSettings getSettings() {
		// Page settings are stored in the plugin's dialog settings.
		return ToadextSearchPlugin.getDefault().getDialogSettings();
	}

}
