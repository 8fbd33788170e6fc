/*
 * Same compile action, but passes true as CompileJob's debug flag.
 */
package com.raldaro.toadext.explorer.actions;

public class CompileDebugAction extends CompileAction {

    @Override
    protected boolean isCompileWithDebug() {
        return true;
    }
}
