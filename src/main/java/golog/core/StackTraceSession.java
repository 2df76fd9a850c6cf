/*
 * Per-thread state lives in two ThreadLocals: the deque of open nodes and the session they belong
 * to. The session captures uuid, thread name, locale, config and the session object on the thread
 * that opens it. beforeMethod and afterMethod must come in pairs. holders counts the outermost
 * call plus each unreleased Siren, and the last decrement submits the task to a single background
 * thread, which processes tasks one at a time in submission order.
 */
package golog.core;

import com.alibaba.fastjson.JSON;

import golog.config.RuntimeConfig;
import golog.core.task.AbstractTaskHandler;
import golog.model.HelperData;
import golog.plugin.UuidPlugin;
import golog.util.GologThreadFactory;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * 线程绑定的跟踪会话: 线程上最外层的被跟踪调用打开会话, 内层调用成为子节点, 提示和SQL记到最内层打开的节点;
 * 最外层调用返回且所有异步凭证释放后, 会话成为GologTask交给后台处理链
 */
public class StackTraceSession {

	/**
	 * A stack with the root or a Siren's node at the bottom; null means the thread is not tracing.
	 */
	private static final ThreadLocal<Deque<StackNode>> OPEN_NODES = new ThreadLocal<>();

	private static final ThreadLocal<StackTraceSession> CURRENT = new ThreadLocal<>();

	/**
	 * A single thread, so task handlers never run two sessions at once.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new GologThreadFactory());

	private final AtomicLong sequence = new AtomicLong();

	/**
	 * 最外层调用和未释放的异步凭证的个数
	 */
	private final AtomicInteger holders = new AtomicInteger(1);

	/**
	 * The root has no method and sequence 0; real nodes and SQL start at 1.
	 */
	private final StackNode root = new StackNode(null, null, null, 0L);

	private final String uuid = UuidPlugin.Helper.getUuid();

	private final String threadName = Thread.currentThread().getName();

	private final Locale locale = I18n.PLUGIN != null ? I18n.PLUGIN.sessionLocale() : null;

	private final RuntimeConfig config = RuntimeConfig.current();

	/**
	 * Evaluated when the session is created, on the thread of the outermost call, so the supplier
	 * sees that thread's data.
	 */
	private final Map<Insensitive, Object> sessionObject = sessionObjectOf(config);

	public static void beforeMethod(Method method, Object[] parameters) {
		Deque<StackNode> open = OPEN_NODES.get();
		// The first traced call on a thread opens a new session with the root at the bottom of its
		// deque.
		if (open == null) {
			StackTraceSession session = new StackTraceSession();
			CURRENT.set(session);
			open = new ArrayDeque<>();
			open.push(session.root);
			OPEN_NODES.set(open);
		}
		StackTraceSession session = CURRENT.get();
		// The sequence is shared by nodes and SQL, which keeps them ordered together; for example,
		// entering A gives 1, an SQL inside it 2, and entering B 3.
		open.push(new StackNode(open.peek(), method, parameters, session.sequence.incrementAndGet()));
	}

	public static void afterMethod(Object returnValue, Throwable error) {
		Deque<StackNode> open = OPEN_NODES.get();
		// Nothing but the bottom node is open, so an unmatched afterMethod is ignored.
		if (open == null || open.size() <= 1) {
			return;
		}
		open.pop().exit(returnValue, error);
		StackTraceSession session = CURRENT.get();
		// Ends the session only when the root is left. On a thread set up by exploitAsyncObj the
		// bottom is the Siren's node, so the early return above keeps that thread from ending the
		// session here.
		if (open.size() == 1 && open.peek() == session.root) {
			// The thread-locals are cleared before release, so the next traced call on this thread
			// opens a fresh session.
			OPEN_NODES.remove();
			CURRENT.remove();
			session.root.exit(null, null);
			session.release();
		}
	}

	public static void onHelperHint(HelperData hd) {
		Deque<StackNode> open = OPEN_NODES.get();
		if (open != null) {
			// Hints go to the innermost open node; without an open session they are dropped.
			open.peek().getHelperHints().add(hd);
		}
	}

	/**
	 * 记录一次执行的SQL(由SQL采集的DataSource调用)
	 */
	public static void onSql(String sql, Object[] parameters, Object[] generatedKeys, String databaseName, long timestamp, long mills) {
		Deque<StackNode> open = OPEN_NODES.get();
		if (open != null) {
			// Takes the current thread's full stack, innermost first; StackNode.fetchStackTrace
			// later trims it.
			List<String> stack = Arrays.stream(Thread.currentThread().getStackTrace())
					.map(StackTraceElement::toString).collect(Collectors.toList());
			open.peek().getSqls().add(new StackSql(sql, parameters, generatedKeys, CURRENT.get().sequence.incrementAndGet(),
					timestamp, mills, databaseName, stack));
		}
	}

	public static Siren acquireAsyncObj() {
		Deque<StackNode> open = OPEN_NODES.get();
		// Returns null when nothing is traced; exploitAsyncObj and releaseAsyncObj accept null and
		// do nothing.
		if (open == null) {
			return null;
		}
		StackTraceSession session = CURRENT.get();
		// Counted before the Siren is handed out, so the session cannot be finished before the
		// async work releases it.
		session.holders.incrementAndGet();
		return new Siren(session, open.peek());
	}

	public static void exploitAsyncObj(Siren siren) {
		//在调用方线程上执行(如CallerRunsPolicy)时, 保留线程上打开的调用
		if (siren == null || CURRENT.get() == siren.session) {
			return;
		}
		// The flag tells releaseAsyncObj that the thread-locals were set here. The new deque puts
		// the acquiring node at the bottom, so traced calls on this thread become its children.
		siren.exploited = true;
		Deque<StackNode> open = new ArrayDeque<>();
		open.push(siren.node);
		OPEN_NODES.set(open);
		CURRENT.set(siren.session);
	}

	public static void releaseAsyncObj(Siren siren) {
		// compareAndSet lets each Siren lower holders only once, even if it is released twice.
		if (siren == null || !siren.released.compareAndSet(false, true)) {
			return;
		}
		// The thread-locals are cleared only if this Siren set them and they still point at its
		// session.
		if (siren.exploited && CURRENT.get() == siren.session) {
			OPEN_NODES.remove();
			CURRENT.remove();
		}
		siren.session.release();
	}

	private void release() {
		// Whichever comes last, the outermost return or the last Siren release, builds the task,
		// possibly on an async thread.
		if (holders.decrementAndGet() == 0) {
			GologTask task = new GologTask(uuid, root, threadName, locale, config, sessionObject);
			EXECUTOR.submit(() -> AbstractTaskHandler.process(task));
		}
	}

	private static Map<Insensitive, Object> sessionObjectOf(RuntimeConfig config) {
		Object obj = config.getSessionSupplier() != null ? config.getSessionSupplier().get() : null;
		// The object is converted with fastjson; only an object that becomes a Map is used, and
		// anything else, including a null supplier or result, gives an empty map.
		Object json = obj != null ? JSON.toJSON(obj) : null;
		return json instanceof Map ? Insensitive.encodeEntity((Map<String, Object>) json) : new HashMap<>();
	}

}
