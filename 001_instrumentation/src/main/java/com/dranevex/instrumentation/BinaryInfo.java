package com.dranevex.instrumentation;

import java.util.Date;

/**
 * Describes a binary.
 */
public final class BinaryInfo
{
	final String id;
	final String name;
	final long buildTime;
	final String version;

	/**
	 * Equivalent of the full constructor without id, buildTime and version.
	 *
	 * @param binaryName   Binary name
	 */
	public BinaryInfo(String binaryName)
	{
		this(null,binaryName,null,null);
	}

	/**
	 * Equivalent of the full constructor without id and buildTime.
	 *
	 * @param binaryName   Binary name
	 * @param binaryVersion Binary version
	 */
	public BinaryInfo(String binaryName,String binaryVersion)
	{
		this(null,binaryName,null,binaryVersion);
	}

	/**
	 * Equivalent of the full constructor without buildTime.
	 *
	 * @param binaryId      Binary ID
	 * @param binaryName    Binary name
	 * @param binaryVersion Binary version
	 */
	public BinaryInfo(String binaryId,String binaryName,String binaryVersion)
	{
		this(binaryId,binaryName,null,binaryVersion);
	}

	/**
	 * Full constructor.
	 *
	 * @param binaryId      Binary ID
	 * @param binaryName    Binary name
	 * @param buildTime     Build time
	 * @param binaryVersion Binary version
	 */
	public BinaryInfo(String binaryId,String binaryName,Date buildTime,String binaryVersion)
	{
		// The id is kept only when it is a valid UUID
		if (binaryId == null)
		{
			this.id = null;
		}
		else
		{
			if (Uuid.isValid(binaryId))
			{
				this.id = binaryId;
			}
			else
			{
				this.id = null;
			}
		}

		this.name = binaryName;

		if (buildTime == null)
		{
			this.buildTime = 0;
		}
		else
		{
			this.buildTime = buildTime.getTime();
		}

		this.version = binaryVersion;
	}
}
