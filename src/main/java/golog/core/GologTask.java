/*
 * Snapshot of one finished session, built by StackTraceSession.release and passed to
 * AbstractTaskHandler.process on the background thread. The constructor is package-private, so
 * only golog.core creates tasks. The root tree and session map are kept by reference, not copied.
 */
package golog.core;

import golog.config.RuntimeConfig;

import java.util.Locale;
import java.util.Map;

/**
 * 一次结束的跟踪会话, 交给处理链输出日志
 */
public class GologTask {

	private final String uuid;
	private final StackNode rootStack;
	private final String threadName;
	private final Locale locale;
	private final RuntimeConfig config;
	private final Map<Insensitive, Object> sessionObject;

	GologTask(String uuid, StackNode rootStack, String threadName, Locale locale, RuntimeConfig config,
			  Map<Insensitive, Object> sessionObject) {
		this.uuid = uuid;
		this.rootStack = rootStack;
		this.threadName = threadName;
		this.locale = locale;
		this.config = config;
		this.sessionObject = sessionObject;
	}

	public String getUuid() {
		return uuid;
	}

	public StackNode getRootStack() {
		return rootStack;
	}

	public String getThreadName() {
		return threadName;
	}

	public Locale getLocale() {
		return locale;
	}

	public RuntimeConfig getConfig() {
		return config;
	}

	public Map<Insensitive, Object> getSessionObject() {
		return sessionObject;
	}

}
