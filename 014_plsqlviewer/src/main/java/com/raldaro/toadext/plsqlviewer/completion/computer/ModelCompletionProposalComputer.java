package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.models.INamedModel;

/**
 * <code>ModelCompletionProposalComputer</code> provides a basic infrastructure for completion proposal computer
 * that require a model. It handles the autocompletion character. Subclasses usually only need to implement
 * {@link #collectTemplates(int)}.
 */
abstract class ModelCompletionProposalComputer extends CompletionProposalComputer {

    /**
     * Separates the model reference from the text being completed. For example, '%' in "emp%ro".
     */
    private final char autoCompletionChar;

    /**
     * Creates a new instance that uses the given autocompletion character. The
     * completion proposal computer will be only active when the autocompletion
     * characters is found in the prefix.
     * @param invokeOnChar the autocompletion character
     */
    protected ModelCompletionProposalComputer(char invokeOnChar) {
        autoCompletionChar = invokeOnChar;
    }

    /**
     * Returns the model that the part of the prefix before the last autocompletion
     * character points to.
     * @return the model the prefix string points to
     */
    protected INamedModel getModel() {
        String prefix = getTypedPrefix();
        // Example: "emp.ename%ty" looks up "emp.ename". Without the character, substring(0, -1)
        // throws, so call this only when isActive holds.
        return findModel(prefix.substring(0, prefix.lastIndexOf(autoCompletionChar)));
    }

    @Override
    protected final String getTemplatePrefix() {
        String prefix = getTypedPrefix();
        // Example: "emp%ro" gives "ro". Without the character, -1 + 1 = 0 returns the whole
        // prefix.
        return prefix.substring(prefix.lastIndexOf(autoCompletionChar) + 1);
    }

    @Override
    protected boolean isActive(int offset) {
        if (getTypedPrefix().indexOf(autoCompletionChar) != -1) {
            return true;
        }
        return false;
    }

}
