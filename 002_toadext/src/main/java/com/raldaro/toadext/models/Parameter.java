/*
 * Procedure parameter, either parsed from its declaration text or built from parts, with its
 * direction kept as bit flags.
 */
package com.raldaro.toadext.models;

import java.util.Locale;

public class Parameter {
	/**
	 * Flags combine with OR: IN is 1, OUT is 2 and NOCOPY is 4.
	 */
	public final static int IN = 1;
	public final static int OUT = 1<<1;
	public final static int NOCOPY = 1<<2;
	
	private final int direction;
	private final String name;
	private final String dataType;
	private final String dflt;
	
	public Parameter(String name, int direction, DataType datatype, String dflt) {
		this.name = name;
		this.direction = direction;
		this.dataType = datatype.toString();
		this.dflt = dflt;
	}

	public Parameter(String decl) {
		// Spacing out ":=" lets a default written as "x:=1" split into separate tokens.
		final String[] parts = decl.replaceAll(":=", " := ").split("\\s+");
		if(parts.length > 0) {
			this.name = parts[0];
			int i = 1;
			int flags = 0;
			// Leading IN, OUT and NOCOPY words set flags; the first other word starts the data
			// type.
			for(; i < parts.length; i++) {
				final String lower = parts[i].toLowerCase(Locale.US);
				if("in".equals(lower)) {
					flags |= IN;
				} else if("out".equals(lower)) {
					flags |= OUT;
				} else if("nocopy".equals(lower)) {
					flags |= NOCOPY;
				} else {
					break;
				}
			}
			
			String dflt = null;
			final StringBuilder buf = new StringBuilder();
			for(; i < parts.length; i++) {
				final String lower = parts[i].toLowerCase(Locale.US);
				if("default".equals(lower) || ":=".equals(lower)) {
					// The default is the declaration text after the keyword; "p IN OUT NUMBER :=
					// 5" gives name p, flags IN|OUT, type "number" and default "5".
					dflt = decl.substring(decl.indexOf(parts[i]) + parts[i].length()).trim();
					break;
				} else {
					buf.append(lower.toLowerCase(Locale.US)).append(' ');
				}
			}
			// No direction word means IN, and NOCOPY on its own also implies IN.
			if(flags == 0) {
				this.direction = IN;
			} else if(flags == NOCOPY) {
				this.direction = IN | NOCOPY;
			} else {
				this.direction = flags;
			}
			this.dataType = buf.toString().trim();
			this.dflt = dflt;
		} else {
			this.dataType = this.name = "";
			this.direction = IN;
			this.dflt = null;
		}
	}
	
	public boolean isDirection(int flag) {
		// True when any bit of flag is set, so isDirection(IN | OUT) holds for an IN-only
		// parameter.
		return (direction & flag) != 0;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDataType() {
		return dataType;
	}
	
	public String getDefault() {
		return dflt;
	}
	
	@Override
	public int hashCode() {
		// Hashing by name alone stays consistent with equals, which compares name, direction and
		// type but not the default.
		return this.name.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Parameter) {
			final Parameter p = (Parameter)o;
			return name.equals(p.name) && direction == p.direction && dataType.equals(p.dataType);
		}
		return false;
	}
}
