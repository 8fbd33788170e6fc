package com.dranevex.instrumentation;

public final class ProxySettings {
}
