package com.raldaro.toadext.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ToadextPerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		// Define the center area ID (editor area) to use later
		String editorArea = layout.getEditorArea();
		
		// Show the editor area
        layout.setEditorAreaVisible(true);
        
		// Left folder: schema browser
		IFolderLayout bottomLeftFolder = layout.createFolder("left", IPageLayout.LEFT,
				(float) 0.25, editorArea);
		// The "top" folder is placed relative to this view's ID, so the view must be added before
		// that folder is created.
		bottomLeftFolder.addView("com.raldaro.toadext.views.SchemaBrowser");
		
		// Top left folder: connections view above the schema browser
		IFolderLayout leftFolder = layout.createFolder("top", IPageLayout.TOP, (float) 0.25,
				"com.raldaro.toadext.views.SchemaBrowser");
		// The ratio goes to the upper part, so connections takes the top 25% of the schema browser
		// column.
		leftFolder.addView("com.raldaro.toadext.views.ToadextConnectionsView");

		// Bottom folder: DBMS output and SQL monitor views
		IFolderLayout bottomFolder = layout.createFolder("bottom", IPageLayout.BOTTOM,
				(float) 0.7, editorArea);
		// The editor above keeps 70% of the height; this folder gets 30%.
		bottomFolder.addView("com.raldaro.toadext.views.ToadextDbmsOutputView");
		bottomFolder.addView("com.raldaro.toadext.views.ToadextSqlMonitorView");

		// Right folder: outline view
		IFolderLayout rightFolder = layout.createFolder("right", IPageLayout.RIGHT,
				(float) 0.75, editorArea);
		rightFolder.addView("org.eclipse.ui.views.ContentOutline");
	}

}
