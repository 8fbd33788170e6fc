package com.raldaro.toadext.models;

import java.util.Collection;

public interface ICompilableDBO extends IStoredDBO {
	String getSource();

	String loadSource(boolean allowWrapped);

	Collection<MCompileError> getCompileErrors();

	void setBlankErrorsCollection();

	boolean isValid();

	void setValid(boolean valid);

	boolean isWrapped();

	boolean isCompiledWithDebug();

	void setCompileWithDebug(boolean debug);
}
