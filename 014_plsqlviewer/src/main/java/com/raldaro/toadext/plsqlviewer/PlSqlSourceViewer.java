/*
 * A PL/SQL editing widget built on a projection viewer, adding optional rulers, squiggly
 * underlines for compile problems, an outline popup, indent and comment shifting, and caret
 * hyperlinks. The public constructor first runs the ruler constructor, which creates the PL/SQL
 * partitioner. It then wires the line-number preference listener, stores the connection, applies
 * PlSqlConfiguration and, when an overview is requested, adds the annotation column and painter.
 * Each new input document is connected to the partitioner before listeners hear of it. Compile
 * problems go to file markers for file inputs and to the viewer's annotation model otherwise.
 * Disposal releases the listener, painter and ruler font.
 */
package com.raldaro.toadext.plsqlviewer;

import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.plsqlviewer.configuration.PlSqlConfiguration;
import com.raldaro.toadext.plsqlviewer.configuration.PlSqlPartitioner;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.project.util.MarkerManager;
import com.raldaro.toadext.ui.util.TextFontChangeListener;
import com.raldaro.toadext.util.Str;

import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.CursorLinePainter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;

public class PlSqlSourceViewer extends ProjectionViewer implements
		IPlSqlSourceViewer {
	/**
	 * Operation code that doOperation turns into showing the outline presenter instead of passing
	 * it to the superclass.
	 */
	public static final int SHOW_OUTLINE = 51;

	private static final String ERROR = "toadext.annotation.error";

	private static final String WARNING = "toadext.annotation.warning";

	private static final String SYNTAX_ERROR = "toadext.annotation.syntaxError";

	/**
	 * Connection held only through setConnection and getConnection; nothing else in this class
	 * reads it.
	 */
	private IMConnection cn;

	private IPropertyChangeListener preferenceChangeListener;

	/**
	 * Whether the line-number column is currently installed, compared with the preference so that
	 * a repeated toggle event does not rebuild the column.
	 */
	private boolean showLineNumbers;

	private LineNumberRulerColumn lineNumberColumn;
	/**
	 * Font given to the vertical ruler, kept only when it is not the shared JFace text font, so
	 * disposal never touches a font JFace owns.
	 */
	private Font rulerFont;

	/**
	 * Created once per viewer in the ruler constructor, then moved between documents by
	 * fireInputDocumentChanged.
	 */
	private final IDocumentPartitioner partitioner;

	private final IPlSqlParser parser = new PlSqlParser();

	private AnnotationPainter annotationPainter;

	private IInformationPresenter outlinePresenter;

	/**
	 * Creates a new PL/SQL source viewer.
	 * 
	 * @param parent
	 *            the SWT parent for the viewer's SWT text widget
	 * @param showRuler
	 *            if {@code true}, a vertical ruler is used
	 * @param showOverview
	 *            if {@code true}, a overview ruler is used
	 * @param styles
	 *            the bit-wise OR of SWT style bits
	 * @param cn
	 *            the parent connection
	 */
	public PlSqlSourceViewer(Composite parent, boolean showRuler,
			boolean showOverview, int styles, IMConnection cn) {
		// The ruler and overview ruler exist only when requested, so each later step that needs
		// them sits behind the same flags.
		this(parent, showRuler ? new CompositeRuler(0) : null,
				showOverview ? createOverviewRuler() : null, true, styles);
		if (showRuler) {
			// Registered only when a ruler exists, because updateLineNumberRuler casts the
			// vertical ruler without a null check.
			preferenceChangeListener = new IPropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					handlePropertyChangeEvent(event);
				}
			};
			EditorsUI.getPreferenceStore().addPropertyChangeListener(
					preferenceChangeListener);
			showLineNumbers = isShowLineNumbers();
			updateLineNumberRuler();
		}
		setConnection(cn);
		// Must follow ruler setup; configure also installs the outline presenter, which
		// doOperation and unconfigure depend on.
		configure(new PlSqlConfiguration());
		if (showOverview) {
			// Both the annotation column and updateLineNumberRuler insert at index 0, so the
			// column added last sits first; here the annotation column ends up leftmost.
			createAnnotationRulerColumn();
			annotationPainter = createAnnotationPainter();
		}

		// Set a default document
		setDocument(new Document(), new AnnotationModel());
	}

	/**
	 * Creates and configures the annotation ruler column.
	 */
	private void createAnnotationRulerColumn() {
		// Needs a CompositeRuler; when no ruler was requested, getVerticalRuler yields null and no
		// column is added.
		final CompositeRuler verticalRuler = (CompositeRuler) getVerticalRuler();
		if (verticalRuler != null) {
			final AnnotationRulerColumn column = new AnnotationRulerColumn(
					12,
					new DefaultMarkerAnnotationAccess());

			// The column draws only the three annotation types registered here; other annotation
			// types in the model are ignored.
			column.addAnnotationType(ERROR);
			column.addAnnotationType(WARNING);
			column.addAnnotationType(SYNTAX_ERROR);

			verticalRuler.addDecorator(0, column);
		}
	}

	/**
	 * Builds a 12-pixel overview ruler that shows only the viewer's error, warning and
	 * syntax-error annotation types.
	 */
	private static IOverviewRuler createOverviewRuler() {
		final ISharedTextColors sharedColors = EditorsUI.getSharedTextColors();
		final IOverviewRuler ruler = new OverviewRuler(
				new DefaultMarkerAnnotationAccess(),
				12, sharedColors);
		addAnnotationTypeToRuler(ruler, ERROR);
		addAnnotationTypeToRuler(ruler, WARNING);
		addAnnotationTypeToRuler(ruler, SYNTAX_ERROR);
		return ruler;
	}

	/**
	 * Adds the given annotation type to the given overview ruler.
	 * 
	 * @param ruler
	 *            the ruler
	 * @param annotationType
	 *            the annotation type
	 */
	private static void addAnnotationTypeToRuler(final IOverviewRuler ruler,
			final String annotationType) {
		// Layer, color and header entry all come from the workbench annotation preference
		// registered for the type.
		final ISharedTextColors sharedColors = EditorsUI.getSharedTextColors();
		final AnnotationPreferenceLookup lookup = new AnnotationPreferenceLookup();
		final AnnotationPreference preference = lookup
				.getAnnotationPreference(annotationType);
		ruler.addAnnotationType(annotationType);
		ruler.setAnnotationTypeLayer(annotationType,
				preference.getPresentationLayer());
		ruler.setAnnotationTypeColor(annotationType,
				sharedColors.getColor(preference.getColorPreferenceValue()));
		// Also counting the type in the ruler header lets the header summarize these problems.
		ruler.addHeaderAnnotationType(annotationType);
	}

	/**
	 * Base constructor that the public one delegates to. It attaches the font-change listener to
	 * the text widget and creates the partitioner, which is connected later when a document
	 * arrives.
	 */
	public PlSqlSourceViewer(Composite parent, IVerticalRuler ruler,
			IOverviewRuler overviewRuler, boolean showOverview, int styles) {
		super(parent, ruler, overviewRuler, showOverview, styles);

		new TextFontChangeListener(this.getTextWidget());
		partitioner = new PlSqlPartitioner(this);

	}

	/**
	 * Creates the annotation painter for the overview ruler (i.e. compile
	 * errors or warnings), and adds it to the source viewer.
	 * 
	 * @return the newly-added annotation painter
	 */
	private AnnotationPainter createAnnotationPainter() {
		final IAnnotationAccess access = new DefaultMarkerAnnotationAccess();
		// One squiggle strategy is shared by all three annotation types under a single style key.
		final AnnotationPainter.UnderlineStrategy underlineStrategy = new AnnotationPainter.UnderlineStrategy(
				SWT.UNDERLINE_SQUIGGLE);
		final AnnotationPainter painter = new AnnotationPainter(this, access);

		final AnnotationPreferenceLookup lookup = EditorsUI
				.getAnnotationPreferenceLookup();
		final ISharedTextColors colors = EditorsUI.getSharedTextColors();
		final AnnotationPreference errorPreferences = lookup
				.getAnnotationPreference(ERROR);
		final AnnotationPreference warningPreferences = lookup
				.getAnnotationPreference(WARNING);
		final AnnotationPreference syntaxErrorPreferences = lookup
				.getAnnotationPreference(SYNTAX_ERROR);

		// Arbitrary key that links the three annotation types to the squiggle strategy registered
		// just below.
		final String styleStrategyType = "PROBLEM_UNDERLINE";
		painter.addAnnotationType(ERROR, styleStrategyType);
		painter.addAnnotationType(WARNING, styleStrategyType);
		painter.addAnnotationType(SYNTAX_ERROR, styleStrategyType);

		painter.addTextStyleStrategy(styleStrategyType, underlineStrategy);
		painter.setAnnotationTypeColor(ERROR,
				colors.getColor(errorPreferences.getColorPreferenceValue()));
		painter.setAnnotationTypeColor(
				WARNING,
				colors.getColor(warningPreferences.getColorPreferenceValue()));
		painter.setAnnotationTypeColor(
				SYNTAX_ERROR,
				colors.getColor(syntaxErrorPreferences
						.getColorPreferenceValue()));

		// The painter must both listen to text presentation changes and be a viewer painter;
		// removeAnnotationPainter undoes both.
		addTextPresentationListener(painter);
		addPainter(painter);

		// Applies the types and colors configured above right away.
		painter.paint(AnnotationPainter.CONFIGURATION);
		return painter;
	}

	/*
	 * @see ISourceViewer#configure(SourceViewerConfiguration)
	 */
	@Override
	public void configure(SourceViewerConfiguration config) {
		super.configure(config);
		// The cast requires a PlSqlConfiguration; any other configuration type raises
		// ClassCastException here.
		outlinePresenter = ((PlSqlConfiguration) config)
				.getOutlinePresenter(this);
		outlinePresenter.install(this);
	}

	/*
	 * @see ITextViewer#unconfigure()
	 */
	@Override
	public void unconfigure() {
		// Uninstalled before the superclass tears the viewer down, mirroring the order used in
		// configure.
		outlinePresenter.uninstall();
		super.unconfigure();
	}

	public IInformationPresenter getOutlinePresenter() {
		return outlinePresenter;
	}

	/*
	 * @see ITextOperationTarget#doOperation(int)
	 */
	@Override
	public void doOperation(int operation) {
		// Without a widget, for example after disposal, every operation is ignored.
		final StyledText text = getTextWidget();
		if (text == null)
			return;

		switch (operation) {
		case SHOW_OUTLINE:
			// With no presenter, control falls out of the switch and the superclass receives
			// SHOW_OUTLINE like any other code.
			if (outlinePresenter != null) {
				outlinePresenter.showInformation();
				return;
			}
		}
		super.doOperation(operation);
	}

	/**
	 * Releases the preference listener and the annotation painter when the
	 * widget is disposed.
	 */
	@Override
	protected void handleDispose() {
		// The listener exists only when a ruler was requested, hence the null check.
		if (preferenceChangeListener != null) {
			EditorsUI.getPreferenceStore().removePropertyChangeListener(
					preferenceChangeListener);
		}
		removeAnnotationPainter();
		if (rulerFont != null)
			rulerFont.dispose();
		super.handleDispose();
	}

	/**
	 * Safely removes, deactivates, and disposes of the annotation painter for
	 * the overview ruler.
	 */
	private void removeAnnotationPainter() {
		// Null when the viewer was built without an overview ruler.
		if (annotationPainter == null)
			return;
		// Steps run in reverse of createAnnotationPainter: detach from the viewer first, then
		// deactivate with a redraw, then dispose.
		removePainter(annotationPainter);
		removeTextPresentationListener(annotationPainter);
		annotationPainter.deactivate(true);
		annotationPainter.dispose();
	}

	private boolean isShowLineNumbers() {
		// Reads the workbench-wide text-editor preference, so every viewer follows the general
		// editor setting.
		return EditorsUI.getPreferenceStore().getBoolean(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER);
	}

	/**
	 * Handles a property change event describing a change of the source
	 * viewer's preferences and updates the preference related viewer
	 * properties.
	 * 
	 * @param event
	 *            the property change event
	 */
	private void handlePropertyChangeEvent(PropertyChangeEvent event) {
		final String property = event.getProperty();
		// A toggle rebuilds the column only if the preference now differs from the cached state; a
		// color change always rebuilds it so the new color applies.
		if (property.equals(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER)) {
			if (isShowLineNumbers() != showLineNumbers)
				updateLineNumberRuler();
		} else if (property.equals(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER_COLOR)) {
			updateLineNumberRuler();
		}
	}

	/**
	 * Creates or disposes of the LineNumberRulerColumn based on current
	 * preference settings.
	 */
	private void updateLineNumberRuler() {
		final CompositeRuler verticalRuler = (CompositeRuler) getVerticalRuler();
		// The old column is always removed first, so a rebuild never leaves two line-number
		// columns.
		verticalRuler.removeDecorator(lineNumberColumn);
		if (isShowLineNumbers()) {
			lineNumberColumn = new LineNumberRulerColumn();
			verticalRuler.addDecorator(0, lineNumberColumn);
			// The ruler follows the editor text font so line numbers line up with text lines.
			final Font font = TextFontChangeListener.getCurrentFont();
			verticalRuler.setFont(font);
			// The previous non-shared font is disposed before it is replaced, so each rebuild
			// holds at most one owned font.
			if (rulerFont != null)
				rulerFont.dispose();
			rulerFont = (font != JFaceResources.getTextFont()) ? font : null;
			showLineNumbers = true;

			final IPreferenceStore store = EditorsUI.getPreferenceStore();
			final RGB rgb = getColorFromStore(
					store,
					AbstractDecoratedTextEditorPreferenceConstants.EDITOR_LINE_NUMBER_RULER_COLOR);
			final ISharedTextColors sharedTextColors = EditorsUI
					.getSharedTextColors();
			lineNumberColumn.setForeground(sharedTextColors.getColor(rgb));
		} else {
			// The column was already removed above; dropping the reference lets updateColors and
			// the next rebuild start clean.
			showLineNumbers = false;
			lineNumberColumn = null;
		}
	}

	/**
	 * Retrieves color information from a preference store.
	 * 
	 * @param store
	 *            the preference store to be queried for color information
	 * @param key
	 *            the name of the color key
	 * 
	 * @return the RGB color information
	 */
	private RGB getColorFromStore(IPreferenceStore store, String key) {
		final RGB rgb;
		// A key the store lacks yields black; a key still at its default reads the default value,
		// otherwise the user's chosen value.
		if (store.contains(key)) {
			if (store.isDefault(key)) {
				rgb = PreferenceConverter.getDefaultColor(store, key);
			} else {
				rgb = PreferenceConverter.getColor(store, key);
			}
		} else {
			rgb = new RGB(0, 0, 0);
		}
		return rgb;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String text) {
		// Passing null means the annotation branch runs: model annotations are cleared and the
		// painter is deactivated, then repainted below once the new text is in.
		clearCompileErrors(null);
		updateColors();

		getDocument().set(text);
		if (annotationPainter != null)
			annotationPainter.paint(AnnotationPainter.INTERNAL);
	}

	/**
	 * Sets the background of the line number column depending on whether the
	 * text widget is read-only.
	 */
	private void updateColors() {
		// Nothing to color when line numbers are off or no ruler exists.
		if (!isShowLineNumbers() || getVerticalRuler() == null) {
			return;
		}

		final Display display = getControl().getDisplay();
		// Editable widgets get the list background and read-only ones the widget background, so
		// the column matches the text area.
		if ((getTextWidget().getStyle() & SWT.READ_ONLY) == 0) {
			lineNumberColumn
					.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		} else {
			lineNumberColumn.setBackground(display
					.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param editorInput
	 *            the editor input (this parameter may be {@code null})
	 */
	public void showCompileErrors(ICompilableDBO myObject, int compileType,
			IEditorInput editorInput) {
		/*
		 * If we're editing a file, use markers - otherwise use annotations.
		 */
		if (editorInput instanceof FileEditorInput) {
			// For file inputs, problems become resource markers on the workspace file; a null
			// input takes the annotation branch.
			final IFile file = ((FileEditorInput) editorInput).getFile();
			MarkerManager.showCompileMarkers(myObject.getCompileErrors(), file,
					compileType);
		} else {
			// Annotations go into this viewer's own model, with positions computed against the
			// current document.
			MarkerManager.showCompileAnnotations(myObject.getCompileErrors(),
					getAnnotationModel(), getDocument(), compileType);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearCompileErrors(IEditorInput editorInput) {
		/*
		 * If we're editing a file, use markers - otherwise use annotations.
		 */
		if (editorInput instanceof FileEditorInput) {
			final IFile file = ((FileEditorInput) editorInput).getFile();
			MarkerManager.clearCompileMarkers(file);
		} else {
			// Deactivating the painter removes already drawn squiggles from the widget, not only
			// from the model.
			MarkerManager.clearCompileAnnotations(getAnnotationModel());
			if (annotationPainter != null) {
				annotationPainter.deactivate(true);
			}
		}
	}

	public void setConnection(IMConnection cnIn) {
		cn = cnIn;
	}

	public IMConnection getConnection() {
		return cn;
	}

	/**
	 * The partitioner is detached from the old document and attached to the new one before the
	 * superclass notifies listeners, so they see the new document already partitioned.
	 */
	@Override
	protected void fireInputDocumentChanged(IDocument oldInput,
			IDocument newInput) {
		if (oldInput != null) {
			partitioner.disconnect();
		}
		if (newInput != null) {
			partitioner.connect(newInput);
		}

		super.fireInputDocumentChanged(oldInput, newInput);
	}

	/**
	 * One parser instance is created with the viewer and shared by every caller.
	 */
	public IPlSqlParser getParser() {
		return parser;
	}

	/**
	 * Asks each hyperlink detector in order about a zero-length region at the caret and opens only
	 * the first link from the first detector that finds any; if none finds one, nothing happens.
	 */
	public void openCurrentHyperlink() {
		final StyledText t = getTextWidget();
		final int offset = t.getCaretOffset();
		final Region region = new Region(offset, 0);

		// Open the first hyperlink found by any detector
		for (IHyperlinkDetector element : fHyperlinkDetectors) {
			final IHyperlink[] hyperlinks = element.detectHyperlinks(this,
					region, false);
			if (hyperlinks != null && hyperlinks.length > 0) {
				hyperlinks[0].open();
				return;
			}
		}
	}

	protected void shift(boolean useComment, boolean right, boolean guess) {
		// Redraw is off and edits are grouped into one undo step, so a multi-line shift repaints
		// once and undoes at once.
		setRedraw(false);

		if (fUndoManager != null) {
			fUndoManager.beginCompoundChange();
		}

		final Point selectedRange = getSelectedRange();
		final IDocument doc = getDocument();
		// Partitioners are detached during the edits and reattached in finally, so the document is
		// not repartitioned after every replace.
		final Map<String, IDocumentPartitioner> parts = TextUtilities
				.removeDocumentPartitioners(doc);
		final Position startPosition = new Position(selectedRange.x,
				selectedRange.y);
		try {
			// A tracked position moves with the edits, so the selection can be restored over the
			// same text afterwards.
			doc.addPosition(startPosition);
			int startLine = doc.getLineOfOffset(selectedRange.x);
			// The end offset is inclusive, so a selection ending at the start of a line also
			// shifts that line.
			int endLine = getDocument().getLineOfOffset(
					selectedRange.x + selectedRange.y);
			String indent;
			if (useComment) {
				// In comment mode the unit is "--"; otherwise it is one tab normalized the same
				// way as each line's leading whitespace.
				indent = "--";
			} else {
				indent = "\t";
				indent = getNormalizedIndent(indent);
			}
			for (int line = startLine; line <= endLine; line++) {
				IRegion region = doc.getLineInformation(line);
				String content = doc.get(region.getOffset(), region.getLength());
				String whitespace = Str.getLeadingWhitespaces(content);
				String normIndent = getNormalizedIndent(whitespace);
				if (right) {
					String newIndent;
					// Shifting right puts the unit in front of the line's normalized indentation,
					// so "\t" and "\tx" become "\t\tx", and in comment mode "--\tx".
					newIndent = indent + normIndent;
					doc.replace(region.getOffset(), whitespace.length(),
							newIndent);
				} else if (useComment
						&& content.startsWith("--", whitespace.length())) {
					doc.replace(region.getOffset() + whitespace.length(), 2, "");
				} else {
					String newIndent;
					// Indentation shorter than one unit is cleared. If the unit normalizes to four
					// characters, two leading spaces give 2 < 4 and become empty; otherwise the
					// first unit is cut out.
					if (normIndent.length() < indent.length()) {
						newIndent = "";
					} else {
						newIndent = normIndent.replaceFirst(
								Pattern.quote(indent), "");
					}
					doc.replace(region.getOffset(), whitespace.length(),
							newIndent);
				}
			}
		} catch (BadLocationException e) {

		} finally {
			TextUtilities.addDocumentPartitioners(doc, parts);
			setRedraw(true);
			// The selection is read back before the tracking position is removed from the
			// document.
			setSelectedRange(startPosition.getOffset(), startPosition.getLength());
			doc.removePosition(startPosition);
			if (fUndoManager != null) {
				fUndoManager.endCompoundChange();
			}
		}
	}

	public String getNormalizedIndent(String whitespace) {
		// Tabs are first expanded at the widget's tab width. Unless spaces-for-tabs is on, each
		// run of exactly that many spaces becomes a tab, so with width 4, six spaces become one
		// tab and two spaces.
		final int tabs = getTextWidget().getTabs();
		String s = Str.replaceTabsBySpace(whitespace, tabs);
		if (EditorsUI.getPreferenceStore().getBoolean(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_SPACES_FOR_TABS)) {
			return s;
		}
		s = s.replaceAll(" {" + tabs + "}", "\t");
		return s;
	}

	/**
	 * Each call adds another cursor-line painter, using the current-line color that the preference
	 * holds at call time.
	 */
	public void installCurrentLineBackgroundPainter() {
		final IPreferenceStore store = EditorsUI.getPreferenceStore();
		final RGB rgb = getColorFromStore(store,
				AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR);
		final ISharedTextColors sharedTextColors = EditorsUI
				.getSharedTextColors();

		final CursorLinePainter painter = new CursorLinePainter(this);
		painter.setHighlightColor(sharedTextColors.getColor(rgb));
		addPainter(painter);
	}

}
