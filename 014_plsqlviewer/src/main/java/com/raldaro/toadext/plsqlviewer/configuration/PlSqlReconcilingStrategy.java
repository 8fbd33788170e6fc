/*
 * Keeps the fold regions of a PL/SQL viewer in step with the parsed source. Every reconcile entry
 * point, including the initial one, rebuilds the complete set of fold regions from the parser's
 * statements. It then diffs that set against the viewer's projection annotation model. Annotations
 * whose position still appears are left untouched, annotations whose position is gone are removed,
 * and each new region gets a fresh ProjectionAnnotation. Dirty regions and the progress monitor
 * are ignored. The document given to setDocument is used for line lookups, so it has to be set
 * before a reconcile runs.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IStoredProcedure;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.core.parser.When;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;

/**
 * <code>PlSqlReconcilingStrategy</code> rebuilds the <code>Position</code>
 * objects of the annotations for the projection viewer.
 */
class PlSqlReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	/**
	 * Supplies both the annotation model that is updated and the parser whose statements define
	 * the regions.
	 */
	private final IPlSqlSourceViewer viewer;
	private IDocument document;

	/**
	 * Constructor
	 * 
	 * @param viewer
	 *            IPlSqlSourceViewer
	 */
	public PlSqlReconcilingStrategy(final IPlSqlSourceViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void reconcile(final IRegion partition) {
		// The partition is ignored; the whole document's fold regions are recomputed.
		refresh();
	}

	@Override
	public void reconcile(final DirtyRegion dirtyRegion, final IRegion subRegion) {
		// Incremental edits are not handled separately; any dirty region triggers a full rebuild.
		refresh();
	}

	@Override
	public void setDocument(final IDocument document) {
		this.document = document;
	}

	@Override
	public void initialReconcile() {
		refresh();
	}

	@Override
	public void setProgressMonitor(final IProgressMonitor monitor) {
	}

	private void refresh() {
		AnnotationModel m = viewer.getProjectionAnnotationModel();
		// Without a projection annotation model there is nothing to update.
		if (m == null) {
			return;
		}
		Map<Position, Annotation> annotationMap = getAnnotationMap(viewer.getParser());

		Map<Annotation, Position> changedMap = new HashMap<Annotation, Position>();
		List<Annotation> remove = new ArrayList<Annotation>();

		// Existing annotations are matched by Position equality, which compares offset and length.
		// Each matched entry is removed from the map, so after the loop the map holds only regions
		// that have no annotation yet.
		for (Iterator<Annotation> i = m.getAnnotationIterator(); i.hasNext();) {
			Annotation annotation = i.next();
			Position position = m.getPosition(annotation);
			if (annotationMap.get(position) == null) {
				remove.add(annotation);
			} else {
				annotationMap.remove(position);
			}
		}

		// replaceAnnotations expects annotation-to-position pairs, so the remaining entries are
		// inverted.
		for (Map.Entry<Position, Annotation> entry : annotationMap.entrySet()) {
			changedMap.put(entry.getValue(), entry.getKey());
		}

		// Removals and additions go through a single call on the model.
		m.replaceAnnotations(remove.toArray(new Annotation[remove.size()]), changedMap);
	}

	/**
	 * Only stored procedures with a body contribute regions, and folding starts at the body's
	 * child units rather than at the body itself. Regions are keyed by Position, so two blocks
	 * with the same offset and length yield a single annotation.
	 */
	Map<Position, Annotation> getAnnotationMap(final IPlSqlParser parser) {
		Map<Position, Annotation> annotationMap = new HashMap<Position, Annotation>();

		for (SqlStatement statement : (List<SqlStatement>) (List) parser.getStatements()) {
			if (statement instanceof IStoredProcedure) {
				IStoredProcedure storedProcedure = (IStoredProcedure) statement;
				IPlSqlBlock body = storedProcedure.getBody();
				if (body != null) {
					fillAnnotationMap(annotationMap, body.getChildUnits());
				}
			}
		}
		return annotationMap;
	}

	private void fillAnnotationMap(final Map<Position, Annotation> annotationMap, final IPlSqlBlock block) {
		// Adds up to three regions, each ending where the block ends. For a block at offset 100
		// with length 50 and exception offset 130, the exception region is 130 with length 50 -
		// (130 - 100) = 20. addAnnotation drops any region whose computed length is not positive.
		addAnnotation(annotationMap, block.getOffset(), block.getLength());
		addAnnotation(annotationMap, block.getExceptionOffset(), block.getLength() - (block.getExceptionOffset() - block.getOffset()));

		// When BEGIN sits at the block's own offset, the region would duplicate the one added
		// first, so it is skipped.
		if (block.getBeginOffset() != block.getOffset()) {
			addAnnotation(annotationMap, block.getBeginOffset(), block.getLength() - (block.getBeginOffset() - block.getOffset()));
		}

		// Nested blocks are folded through the child units, recursing to any depth.
		fillAnnotationMap(annotationMap, block.getChildUnits());
	}

	private void fillAnnotationMap(final Map<Position, Annotation> annotationMap, final IPlSqlUnit[] units) {
		for (IPlSqlUnit unit : units) {
			// When units are blocks too, but they are skipped together with their children.
			if (unit instanceof IPlSqlBlock && !(unit instanceof When)) {
				IPlSqlBlock block = (IPlSqlBlock) unit;
				fillAnnotationMap(annotationMap, block);
			}
		}
	}

	private void addAnnotation(final Map<Position, Annotation> annotationMap, final int offset, final int length) {
		// Only regions with positive length that span more than one line become fold annotations.
		if (length > 0 && !sameLine(offset, length)) {
			annotationMap.put(new Position(offset, length), new ProjectionAnnotation());
		}
	}

	/**
	 * Compares the line of the start with the line of offset + length. An offset outside the
	 * document counts as the same line, so no annotation is created for it.
	 */
	private boolean sameLine(final int offset, final int length) {
		try {
			return (document.getLineOfOffset(offset) == document.getLineOfOffset(offset + length));
		} catch (BadLocationException e) {
			return true;
		}
	}
}
