package com.raldaro.toadext;

import com.raldaro.toadext.oracle.ToadextOraclePlugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ToadExtOracleWin32Plugin {

	public static AbstractUIPlugin getDefault() {
		return ToadextOraclePlugin.getDefault();
	}
}
