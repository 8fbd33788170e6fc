/*
 * Lets one stored database object be dragged out of the tree, either as a temporary file or as
 * script text. dragStart vetoes any drag that is not exactly one AbstractStoredDBO, which is what
 * makes the casts in dragSetData hold. The script is the object's source when it is compilable;
 * otherwise it is a generated SqlScript, extended with grants and synonyms when those options are
 * selected. After the drag, a connection stored as the source control's data is published as a
 * system property.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.browser.ToadextBrowserPlugin;
import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.MGrant;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.project.util.PlSqlFileType;
import com.raldaro.toadext.sql.SqlScript;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class DragListener implements DragSourceListener
{
   private static final Logger logger = Logger.getLogger(ToadextBrowserPlugin.class);
   private SqlScript script;
   private final Tree tree;

   public DragListener(Tree tree)
   {
      this.tree = tree;
   }

   /**
    * Testing for dragging one object
    */
   @Override
   public void dragStart(DragSourceEvent event)
   {
      if ((tree.getSelectionCount() != 1) || !(tree.getSelection()[0].getData() instanceof AbstractStoredDBO))
      {
         event.doit = false;
      }
   }

   /**
    * Sets data depending on the type of drag.
    */
   @Override
   public void dragSetData(DragSourceEvent event)
   {
      TreeItem item = tree.getSelection()[0];

      if (FileTransfer.getInstance().isSupportedType(event.dataType))
      {
         // FileTransfer expects an array of paths; here it always holds a single file.
         event.data = new String[] { getFilePath((AbstractStoredDBO) item.getData()) };
      }
      if (TextTransfer.getInstance().isSupportedType(event.dataType))
      {
         event.data = getScript((AbstractStoredDBO) item.getData());
      }
   }

   protected String getScript(AbstractStoredDBO dbo)
   {
      if (dbo instanceof ICompilableDBO)
      {
         return ((ICompilableDBO) dbo).getSource();
      } else
      {
         // A fresh script is made on each call, so content from an earlier drag is not carried
         // over.
         script = new SqlScript();
         dbo.makeScript(script);

         if (dbo instanceof AbstractGrantableDBO)
         {
            // The option checks are made on the new script, so whatever options SqlScript starts
            // with decide whether grants and synonyms are appended.
            if (script.isOptionSelected("grants"))
            {
               MGrant.makeScript(((AbstractGrantableDBO) dbo).getGrants(), script);
            }
            if (script.isOptionSelected("synonyms"))
            {
               for (Iterator< ? > it = ((AbstractGrantableDBO) dbo).getSynonyms().iterator(); it.hasNext();)
               {
                  MSynonym syn = (MSynonym) it.next();
                  syn.makeScript(script);
               }
            }
         }

         return script.getSource();
      }
   }

   protected String getFilePath(AbstractStoredDBO dbo)
   {
      File file = null;
      try
      {
         String tempDir = System.getProperty("java.io.tmpdir");
         // Ensures exactly one separator between the temp directory and the name, e.g. /tmp
         // becomes /tmp/ while /tmp/ is left as is.
         if (!tempDir.endsWith("/") && !tempDir.endsWith("\\"))
         {
            tempDir += File.separatorChar;
         }
         // The name is the display name plus the extension PlSqlFileType picks for the object, so
         // two drags of the same object reuse one path.
         file = new File(tempDir + dbo.getDisplayName() + "." + PlSqlFileType.getExtension(dbo));

         OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));

         // Registered right after creation so the file is removed when the JVM exits.
         file.deleteOnExit();

         try
         {
            String script = getScript(dbo);
            // A null script still produces an empty file.
            writer.write(script == null ? "" : script);
         } finally
         {
            writer.close();
         }
      } catch (IOException e)
      {
         logger.error("Cannot create temporary file" + dbo.getDisplayName() + "." + PlSqlFileType.getExtension(dbo), e);
      }

      return file.getAbsolutePath();
   }

   @Override
   public void dragFinished(DragSourceEvent event)
   {
      if (event.getSource() instanceof DragSource)
      {
         DragSource src = (DragSource) event.getSource();
         Object data = src.getControl().getData();
         if (data instanceof MConnection)
         {
            // The UUID is stored as a string under a fixed property name, replacing any earlier
            // value.
            System.setProperty("toadext.dboDefaultCn", ((MConnection) data).getUUID().toString());
         }
      }
   }
}
