package com.dranevex.instrumentation;

public interface ExceptionSink {

	void accept(ExceptionRecord record);
}
