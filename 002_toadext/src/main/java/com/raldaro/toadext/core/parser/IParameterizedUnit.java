package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.models.Parameter;

import java.util.List;

/**
 * Defines a unit which has a parameter list.
 */
public interface IParameterizedUnit extends INamedUnit, IPlDocUnit {

    /**
     * Returns the parameter list of this unit. Never <code>null</code>.
     * 
     * @return the parameter list. An empty list is returned if there are
     *         no parameters
     */
    List<Parameter> getParameters();
}
