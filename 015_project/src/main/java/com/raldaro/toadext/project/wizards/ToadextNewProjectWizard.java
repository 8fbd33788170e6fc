/*
 * Wizard for a new workspace project that, once the standard project creation succeeds, adds the
 * plugin's nature, creates the SQL folder, updates the perspective and selects the new project.
 */
package com.raldaro.toadext.project.wizards;

import com.raldaro.toadext.project.ToadextNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class ToadextNewProjectWizard extends BasicNewProjectResourceWizard {

  /**
   * Extender of basic wizard. Adds the Toadext nature, modifies perspective
   * and invokes SQL folder creation.
   */
  @Override
  public boolean performFinish() {
    boolean performFinish = super.performFinish();
    if (performFinish) {
      // SafeRunnable handles any exception from these steps itself, so the wizard still returns
      // the base result.
      SafeRunnable.run(new SafeRunnable() {
        @Override
        public void run() throws Exception {
          IProject newProject = getNewProject();

          IProjectDescription pDesc = newProject.getDescription();
          String[] natures = pDesc.getNatureIds();
          // Copies the existing nature ids and appends the new one last; for example, two ids
          // become three with this nature at the end.
          String[] newNatures = new String[natures.length + 1];
          System.arraycopy(natures, 0, newNatures, 0, natures.length);
          newNatures[natures.length] = ToadextNature.ID;
          pDesc.setNatureIds(newNatures);
          // Saving the description with a null progress monitor applies the extended nature list
          // to the project.
          newProject.setDescription(pDesc, null);

          // Create SQL folder
          ToadextNature.createSqlFolder(newProject);

          updatePerspective();
          selectAndReveal(newProject);
        }
      });
    }
    return performFinish;
  }
}
