/*
 * Holds the ids of the two template context types that ToadextUiPlugin registers when it starts.
 */
package com.raldaro.toadext.ui;

public interface IPlSqlTemplateContextTypeConstants {
  String PLSQL_CONTEXT = "com.raldaro.toadext.PlSqlTemplateContext"; //$NON-NLS-1$
  String NEW_PLSQL_CONTEXT = "com.raldaro.toadext.NewPlSqlResourceTemplateContext"; //$NON-NLS-1$
}
