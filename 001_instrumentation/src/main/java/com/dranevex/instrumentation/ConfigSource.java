/*
 * Named source that loads a ValueRecord for a given flag.
 */
package com.dranevex.instrumentation;

import java.io.IOException;

public interface ConfigSource {

    ValueRecord load(String flag) throws IOException;

    String getName();

}
