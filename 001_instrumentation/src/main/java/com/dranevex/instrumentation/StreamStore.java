/*
 * Store returned by AgentContext.findSource that reports its content, saves a named stream of
 * given length, and feeds StreamConsumers.
 */
package com.dranevex.instrumentation;

import java.io.IOException;
import java.io.InputStream;

public interface StreamStore {

    Object getContent();
    
    boolean isReadable();
    
    int consume(StreamConsumer consumer);
    
    boolean store(String name, long contentLength, InputStream source);

    static interface StreamConsumer {
        boolean accept(InputStream resource) throws IOException;
    }
    
}
