package com.raldaro.toadext.plsqlviewer.templates;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * The context type of PL/SQL templates, knowing the <code>${cursor}</code> and
 * <code>${user}</code> variables.
 */
public class PlSqlTemplateContextType extends TemplateContextType {

  public PlSqlTemplateContextType() {
    addResolver(new GlobalTemplateVariables.Cursor());
    addResolver(new GlobalTemplateVariables.User());
  }
}
