package com.raldaro.toadext.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldaro.toadext.ui.clipboard.AbstractClipboardSelection;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;

import java.lang.reflect.Proxy;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CopySelectionToClipboardActionTest {

    private static Display display;
    private static Shell shell;

    @BeforeAll
    static void setUp() {
        display = Display.getDefault();
        shell = new Shell(display);
    }

    @AfterAll
    static void tearDown() {
        shell.dispose();
    }

    private static IWorkbenchPart partWith(final IClipboardSelection selection) {
        final IWorkbenchPartSite site = (IWorkbenchPartSite) Proxy.newProxyInstance(IWorkbenchPartSite.class.getClassLoader(),
                new Class<?>[] { IWorkbenchPartSite.class },
                (proxy, method, args) -> "getShell".equals(method.getName()) ? shell : null);
        return (IWorkbenchPart) Proxy.newProxyInstance(IWorkbenchPart.class.getClassLoader(),
                new Class<?>[] { IWorkbenchPart.class },
                (proxy, method, args) -> {
                    if ("getAdapter".equals(method.getName())) {
                        return args[0] == IClipboardSelection.class ? selection : null;
                    }
                    return "getSite".equals(method.getName()) ? site : null;
                });
    }

    private static IClipboardSelection selectionOf(final String selected) {
        return new AbstractClipboardSelection() {
            {
                text = selected;
            }
        };
    }

    private static Object clipboardText() {
        Clipboard clipboard = new Clipboard(display);
        try {
            return clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }

    @Test
    void copiesTheSelectionOfThePart() {
        CopySelectionToClipboardAction.copy(partWith(selectionOf("SCOTT.EMP, SCOTT.DEPT")));

        assertEquals("SCOTT.EMP, SCOTT.DEPT", clipboardText());
    }

    @Test
    void emptySelectionLeavesTheClipboardAlone() {
        Clipboard clipboard = new Clipboard(display);
        clipboard.setContents(new Object[] { "before" }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();

        CopySelectionToClipboardAction.copy(partWith(selectionOf(null)));

        assertEquals("before", clipboardText());
    }
}
