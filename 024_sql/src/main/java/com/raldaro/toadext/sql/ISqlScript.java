package com.raldaro.toadext.sql;

import java.util.List;

/**
 * An SqlScript is a list of {@link ISqlCommand}.
 */
public interface ISqlScript {

	/**
	 * @return list of commands.
	 */
	public List<ISqlCommand> getCommands();
	
}
