package com.dranevex.instrumentation;

import java.io.IOException;
import java.util.Date;

public interface AgentContext {

    void setDebug(boolean enabled);
    void setAdapter(Object o);

    LogSink getSettings();

    ReportHandler createSession(ConnectionConfig cfg, ProxySettings proxy, FlowController flow, ConfigSource cs);

    ConfigSource openResource(boolean saveParam, String path) throws IOException;

    StreamStore findSource(String paramName);

    StringPair getCache();

    DisplayInfo getLimits();

    GraphicsInfo getFilter();

    LongPair getScheduler();

    DiskInfo[] getTransformers();

    String getVersion();

    HostInfo getLoader();

    byte[] readBytes(String path);
    
    NetworkInterfaceInfo[] getHandlers();

    ProcessorInfo[] getProbes();
    
    int getLevel();
    
    String getName2();
    
    MemoryInfo getClock();
    
    LabelPair getRegistry();
    
    ApplicationInfo getPolicy();
    
    StatusInfo getStatus();

    KeyValuePair getEntry(int key);

    void recordStart(Object obj, Date startTime);

    void recordEnd(Object obj, Date endTime);
    
    byte[] getKey();
    
    void reportError(Throwable error, ExceptionSink output);

    boolean handleFailure(Object target, Throwable exception, MutableEntry event);

}
