package com.raldaro.toadext.core.parser;

/**
 * A typed range of a source text.
 */
public class Region implements ITypeProvider
{
	/** */
	private final IType type;
	/** */
	private final int offset;
	/** */
	private final int length;

	/**
	 * @param type type of the region
	 * @param offset start of the region
	 * @param length length of the region
	 */
	public Region(IType type, int offset, int length)
	{
		this.type = type;
		this.offset = offset;
		this.length = length;
	}

	/** {@inheritDoc} */
	public IType getType()
	{
		return type;
	}

	/**
	 * @return start of the region
	 */
	public int getOffset()
	{
		return offset;
	}

	/**
	 * @return length of the region
	 */
	public int getLength()
	{
		return length;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("type=").append(type == null ? null : type.getName()).append(", offset=").append(offset).append(", length=").append(length).toString();
	}
}
