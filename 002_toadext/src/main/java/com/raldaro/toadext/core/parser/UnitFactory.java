package com.raldaro.toadext.core.parser;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves one constructor per type up front, so a class without a usable constructor fails when
 * the factory is built.
 */
class UnitFactory {
	private final Map<IType, Constructor<? extends Region>> constructors;

	/**
	 * Constructs a IType to IPlSqlUnit factory for the given map.
	 *
	 * @param typeMap
	 *            the implementation class for each type
	 */
	UnitFactory(Map<IType, Class<? extends Region>> typeMap) {
		constructors = new HashMap<IType, Constructor<? extends Region>>();
		for (Map.Entry<IType, Class<? extends Region>> entry : typeMap
				.entrySet()) {
			constructors.put(entry.getKey(), getConstructor(entry.getValue()));
		}
	}

	/**
	 * Prefers (IPlSqlUnit, Region) and falls back to (Region, String). The inner catch keeps a
	 * missing first form from ending the search.
	 */
	private Constructor<? extends Region> getConstructor(
			Class<? extends Region> unitClass) {
		try {

			try {
				return unitClass.getConstructor(
						IPlSqlUnit.class, Region.class);
			} catch (NoSuchMethodException ex) {
				/* try the other */
			}
			return unitClass.getConstructor(Region.class,
					String.class);
		} catch (Exception ex) {
			throw new RuntimeException("Can't find legal constructor in " + unitClass);
		}
	}

	/**
	 * Creates an instance of the {@link IPlSqlUnit} implementation class for
	 * the given region.
	 *
	 * @param region
	 *            the region to create a typed unit for
	 * @return the instance created for a detected {@link Region} of type
	 *         <code>region.getType()</code>
	 * @throws RuntimeException
	 *             if no instance could be created
	 */
	@SuppressWarnings("unchecked")
	<T extends Region> T createTypedUnit(IPlSqlUnit parent, Region region) {
		try {
			// A type missing from the map yields a null constructor. That failure, like a
			// constructor of the other shape, surfaces as this RuntimeException. A wrong T fails
			// only at the caller's assignment.
			return (T) constructors.get(region.getType()).newInstance(parent, region);
		} catch (Exception ex) {
			throw new RuntimeException("Can't instantiate class for UnitType " + region.getType());
		}
	}

	/**
	 * Creates an instance of the {@link SqlStatement} implementation class for
	 * the given region.
	 *
	 * @param region
	 *            the region to create a typed unit for
	 * @return the instance created for a detected {@link Region} of type
	 *         <code>region.getType()</code>
	 * @throws RuntimeException
	 *             if no instance could be created
	 */
	@SuppressWarnings("unchecked")
	<T extends SqlStatement> T createTypedUnit(Region region, String source) {
		try {
			// Requires the (Region, String) constructor form for the region's type.
			return (T) constructors.get(region.getType()).newInstance(region, source);
		} catch (Exception ex) {
			throw new RuntimeException("Can't instantiate class for UnitType " + region.getType());
		}
	}

}
