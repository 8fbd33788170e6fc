package com.raldaro.toadext.plsqlviewer.pldoc;

/**
 * The implementations here return null when there is no documentation.
 */
public interface IPlDocResolver
{
	/** @return the PLDoc, in HTML format */
	String getPlDoc();
}
