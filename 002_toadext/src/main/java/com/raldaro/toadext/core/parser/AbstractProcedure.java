/*
 * Base for parameterized PL/SQL units. It lazily derives the name, name offset, static flag and
 * parameter list from the unit's source and caches each one. Subclasses only supply the
 * ObjectNameResolver that locates the name. isStatic depends on that resolver, because it scans
 * only the text before the name offset.
 */
package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.models.Parameter;
import com.raldaro.toadext.util.Str;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for parameterized PL/SQL units such as procedures, functions and constructors.
 */
public abstract class AbstractProcedure extends PlSqlUnit implements IParameterizedUnit {
	
	/**
	 * A single matcher shared by all instances; it is reset with new input before each use.
	 */
	private static final Matcher STATIC_MATCHER = Pattern.compile("(^|\\s)static\\s+").matcher("");
	
	private ObjectNameResolver nameResolver;
	/**
	 * A null value means not computed yet; a Boolean is used so the cached result survives
	 * repeated calls.
	 */
	private Boolean isStatic;
	private List<Parameter> parameters;

	AbstractProcedure(IPlSqlUnit parent, Region region) {
		super(parent, region);
	}
	
	public final String getName() {
		return getObjectNameResolver().getName();
	}
	
	public final int getNameOffset() {
		return getObjectNameResolver().getOffset();
	}
	
	private ObjectNameResolver getObjectNameResolver() {
		if (nameResolver == null) {
			nameResolver = createObjectNameResolver();
		}
		return nameResolver;
	}
	
	protected abstract ObjectNameResolver createObjectNameResolver();
	
	public final boolean isStatic() {
		if (isStatic == null) {
			// Only the masked text before the name is searched. For example, in "static function
			// f", the prefix "static function " matches "static" followed by whitespace.
			String prefix = Str.mask( getSource().substring(0, getNameOffset()), 400 );
			STATIC_MATCHER.reset(prefix);
			isStatic = STATIC_MATCHER.find() ? Boolean.TRUE : Boolean.FALSE;
		}
		return isStatic;
	}
	
	public final List<Parameter> getParameters() {
		if (parameters == null) {
			ParameterScanner scanner = new ParameterScanner(this);
			parameters = scanner.getParameters();
		}
		return parameters;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("name=").append(getName()).append(", ").append(super.toString()).toString();
	}
	
}
