package com.raldaro.toadext.project.util;

import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.IModelType;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.ui.IPlSqlTemplateContextTypeConstants;
import com.raldaro.toadext.ui.ToadextUiPlugin;

import java.nio.charset.Charset;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.templates.Template;

public enum PlSqlFileType {
  SQL(null, "sql script", "sql"),
  PACKAGE(ModelType.PACKAGE, "package", "pks"),
  PACKAGE_BODY(ModelType.PACKAGE_BODY, "package body", "pkb"),
  PROCEDURE(ModelType.PROCEDURE, "procedure", "prc"),
  FUNCTION(ModelType.FUNCTION, "function", "fnc"),
  TRIGGER(ModelType.TRIGGER, "trigger", "trg"),
  VIEW(ModelType.VIEW, "view", "vw"),
  TYPE(ModelType.TYPE, "type", "tps"),
  TYPE_BODY(ModelType.TYPE_BODY, "type body", "tpb");

  private final ModelType modelType;
  private final String resourceName;
  private final String[] extensions;

  private PlSqlFileType(ModelType modelType, String resourceName, String... extensions) {
    this.modelType = modelType;
    this.resourceName = resourceName;
    this.extensions = extensions;
  }

  public String getExtension() {
    return extensions[0];
  }

  public String[] getExtensions() {
    return extensions.clone();
  }

  public String getResourceName() {
    return resourceName;
  }

  public boolean isEqual(String extension) {
    for (String ext : extensions) {
      if (ext.equalsIgnoreCase(extension)) {
        return true;
      }
    }
    return false;
  }

  public String getEncoding() {
    try {
      return ResourcesPlugin.getWorkspace().getRoot().getDefaultCharset();
    } catch (CoreException e) {
      return Charset.defaultCharset().name();
    }
  }

  public Template getTemplate() {
    ToadextUiPlugin plugin = ToadextUiPlugin.getDefault();
    if (plugin == null || plugin.getTemplateStore() == null) {
      return null;
    }
    for (Template template : plugin.getTemplateStore().getTemplates(IPlSqlTemplateContextTypeConstants.NEW_PLSQL_CONTEXT)) {
      if (resourceName.equalsIgnoreCase(template.getName())) {
        return template;
      }
    }
    return null;
  }

  public static String getExtension(AbstractStoredDBO dbo) {
    IModelType type = dbo.getType();
    for (PlSqlFileType fileType : values()) {
      if (fileType.modelType != null && fileType.modelType == type) {
        return fileType.getExtension();
      }
    }
    return SQL.getExtension();
  }

  public static boolean hasTeeExtension(IFile file) {
    String extension = file.getFileExtension();
    if (extension == null) {
      return false;
    }
    for (PlSqlFileType fileType : values()) {
      if (fileType.isEqual(extension)) {
        return true;
      }
    }
    return false;
  }
}
