/*
 * Holds the id of the code-assist template context type.
 */
package com.raldaro.toadext.editors.prefs;

public interface ICodeAssistTemplateContextTypeConstants
{
    String CODE_ASSIST_CONTEXT = "com.raldaro.toadext.CodeAssistTemplateContext";
}
