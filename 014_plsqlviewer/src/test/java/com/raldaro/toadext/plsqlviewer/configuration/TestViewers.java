package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import java.lang.reflect.Proxy;

import org.eclipse.jface.text.IDocument;

final class TestViewers
{
	private TestViewers()
	{
	}

	static IPlSqlSourceViewer viewerOf(IDocument document)
	{
		IPlSqlParser parser = new PlSqlParser();
		return (IPlSqlSourceViewer) Proxy.newProxyInstance(IPlSqlSourceViewer.class.getClassLoader(),
				new Class<?>[] { IPlSqlSourceViewer.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getDocument":
						return document;
					case "getParser":
						parser.parse(document.get());
						return parser;
					default:
						return null;
					}
				});
	}
}
