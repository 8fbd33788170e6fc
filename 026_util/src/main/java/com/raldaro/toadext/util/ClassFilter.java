/*
 * Tests whether a non-null object is an instance of any configured class or its subtypes; null
 * never matches.
 */
package com.raldaro.toadext.util;

public class ClassFilter<T>
implements IFilter<T>
{

	private final Class<?>[] classes;

	public ClassFilter(Class<?> ... clazzes)
	{
		this.classes = clazzes;
	}

	@Override
	public boolean matches(T obj)
	{
		if (obj != null)
		{
			// With no classes given, every non-null object matches.
			if (classes.length == 0)
			{
				return true;
			}

			for (Class<?> c : classes)
			{
				if (c.isAssignableFrom(obj.getClass()))
				{
					return true;
				}
			}
		}

		return false;
	}

}
