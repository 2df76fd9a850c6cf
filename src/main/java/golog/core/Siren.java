/*
 * Fields shared with StackTraceSession; released flips once through compareAndSet, so a second
 * release of the same Siren does nothing.
 */
package golog.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 异步凭证: 其他线程上的工作并入的会话和节点, 释放后会话才能结束
 */
public class Siren {

	final StackTraceSession session;

	final StackNode node;

	final AtomicBoolean released = new AtomicBoolean(false);

	/**
	 * exploitAsyncObj是否替换了线程上打开的调用
	 */
	boolean exploited;

	Siren(StackTraceSession session, StackNode node) {
		this.session = session;
		this.node = node;
	}

}
