/*
 * Declares the services the instrumentation agent relies on: debug and adapter settings, a logger,
 * report sessions built from connection, proxy, flow and config objects, and config resources and
 * stream stores looked up by name. It also covers host, hardware, memory, network and time-zone
 * facts, string hashing, caller lookup, start and end timing records, and error and failure
 * reporting. AgentProvider hands out the shared implementation.
 */
package com.dranevex.instrumentation;

import java.io.IOException;
import java.util.Date;

public interface AgentContext {

    void setDebug(boolean enabled);
    void setAdapter(Object o);

    LogSink getLogger();

    ReportHandler createSession(ConnectionConfig cfg, ProxySettings proxy, FlowController flow, ConfigSource cs);

    ConfigSource openResource(boolean saveParam, String path) throws IOException;

    StreamStore findSource(String paramName);

    StringPair getStringPair();

    DisplayInfo getDisplayInfo();

    GraphicsInfo getGraphicsInfo();

    LongPair getLongPair();

    DiskInfo[] getDisks();

    String getVersion();

    HostInfo getHostInfo();

    byte[] hash(String text);
    
    NetworkInterfaceInfo[] getNetworkInterfaces();

    ProcessorInfo[] getProcessors();
    
    int getProcessorCount();
    
    String getRegistryHostName();
    
    MemoryInfo getMemoryInfo();
    
    LabelPair getSystemModel();
    
    ApplicationInfo getApplicationInfo();
    
    StatusInfo getTimeZone();

    KeyValuePair getCaller(int dropLevels);

    void recordStart(Object obj, Date startTime);

    void recordEnd(Object obj, Date endTime);
    
    byte[] getNodeAddress();
    
    void reportError(Throwable error, ExceptionSink output);

    boolean handleFailure(Object target, Throwable exception, MutableEntry event);

}
