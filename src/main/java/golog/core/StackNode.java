/*
 * One node of the call tree that StackTraceSession builds. The constructor links each node into
 * its parent's children, and exit records the result and end time. Children, SQL and hints use
 * copy-on-write lists, because threads holding a Siren can add to a node while others read it. The
 * log lists and context are plain collections, used once the session has become a GologTask and
 * runs on the single background thread.
 */
package golog.core;

import golog.config.RuntimeConfig;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.OperationLog;
import golog.plugin.SpringMvcInterceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一次被跟踪的方法调用, 根节点没有方法; 遍历时按调用顺序深度优先经过树中每个节点一次
 */
public class StackNode implements Iterable<StackNode> {

	private final StackNode parent;
	private final Method method;
	private final Object[] parameters;
	private final Long sequence;
	/**
	 * Entry time is taken when the node is constructed, that is, when beforeMethod pushes it.
	 */
	private final Long timeEnter = System.currentTimeMillis();
	/**
	 * Null until exit is called. The fields are volatile because the node is read on the
	 * background thread after another thread has written them.
	 */
	private volatile Long timeExit;
	private volatile Object returnValue;
	private volatile Throwable error;

	/**
	 * Iterating a copy-on-write list reads a snapshot, so a child added by an async thread during
	 * a walk does not break it.
	 */
	private final List<StackNode> children = new CopyOnWriteArrayList<>();
	private final List<StackSql> sqls = new CopyOnWriteArrayList<>();
	private final List<HelperData> helperHints = new CopyOnWriteArrayList<>();

	private final List<ModelLog> modelLogs = new ArrayList<>();
	private final List<DetailLog> detailLogs = new ArrayList<>();
	private final List<OperationLog> operationLogs = new ArrayList<>();
	private final List<InvokeLog> invokeLogs = new ArrayList<>();
	private ActionLog actionLog;
	private final Map<String, Object> context = new HashMap<>();

	StackNode(StackNode parent, Method method, Object[] parameters, long sequence) {
		this.parent = parent;
		this.method = method;
		this.parameters = parameters;
		this.sequence = sequence;
		if (parent != null) {
			// Children keep their construction order, which is the order of their sequence numbers
			// under this parent.
			parent.children.add(this);
		}
	}

	void exit(Object returnValue, Throwable error) {
		this.returnValue = returnValue;
		this.error = error;
		this.timeExit = System.currentTimeMillis();
	}

	@Override
	public Iterator<StackNode> iterator() {
		// Builds a pre-order list on each call: the node, then each child's subtree in turn. For
		// root→A(B), C the order is root, A, B, C. Nodes added afterwards are not seen.
		List<StackNode> all = new ArrayList<>();
		collect(all);
		return all.iterator();
	}

	private void collect(List<StackNode> all) {
		all.add(this);
		children.forEach(c -> c.collect(all));
	}

	/**
	 * 本节点或其上层节点以异常结束
	 */
	public boolean isRolledBack() {
		// Walks up to the root. The root exits with a null error, so on its own it never counts as
		// rolled back.
		return error != null || (parent != null && parent.isRolledBack());
	}

	public void contextPut(Map<String, Object> values) {
		// Later values replace earlier ones under the same key; ModelContextHandler calls this
		// once for each operation log.
		context.putAll(values);
	}

	/**
	 * 从根到本节点的跟踪路径; 给出SQL执行时的Java堆栈时, 追加本节点之下的应用堆栈
	 */
	public List<String> fetchStackTrace(List<String> fullStackTrace) {
		// Ancestors are called with null, so only this node appends Java frames. The path starts
		// at the root, which adds nothing, and lists class.method for each traced ancestor.
		List<String> ret = parent != null ? parent.fetchStackTrace(null) : new ArrayList<>();
		if (method != null) {
			ret.add(method.getDeclaringClass().getName() + "." + method.getName());
		}
		if (fullStackTrace != null) {
			String basePackage = RuntimeConfig.current().getBasePackage();
			List<String> below = new ArrayList<>();
			for (String frame : fullStackTrace) {
				// Example: "example.orders.OrderService.create(OrderService.java:224)" gives
				// location "example.orders.OrderService.create" and class
				// "example.orders.OrderService".
				String location = frame.contains("(") ? frame.substring(0, frame.indexOf('(')) : frame;
				// Thread.getStackTrace lists the innermost frame first, so the loop walks out from
				// the SQL call and stops at this node's own method. The root has no method and
				// scans every frame.
				if (method != null && location.equals(method.getDeclaringClass().getName() + "." + method.getName())) {
					break;
				}
				String className = location.contains(".") ? location.substring(0, location.lastIndexOf('.')) : location;
				// With a base package, only frames inside it are kept; without one, a frame is
				// kept when SpringMvcInterceptor.isNegtive returns false for its class.
				if (basePackage != null ? className.startsWith(basePackage) : !SpringMvcInterceptor.isNegtive(className)) {
					// Inserting at the front reverses the order, so the appended frames run from
					// outer to inner and continue the node path.
					below.add(0, frame);
				}
			}
			ret.addAll(below);
		}
		return ret;
	}

	public Method getMethod() {
		return method;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public Long getSequence() {
		return sequence;
	}

	public Long getTimeEnter() {
		return timeEnter;
	}

	public Long getTimeExit() {
		return timeExit;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public Throwable getError() {
		return error;
	}

	public List<StackNode> getChildren() {
		return children;
	}

	public List<StackSql> getSqls() {
		return sqls;
	}

	public List<HelperData> getHelperHints() {
		return helperHints;
	}

	public List<ModelLog> getModelLogs() {
		return modelLogs;
	}

	public List<DetailLog> getDetailLogs() {
		return detailLogs;
	}

	public List<OperationLog> getOperationLogs() {
		return operationLogs;
	}

	public List<InvokeLog> getInvokeLogs() {
		return invokeLogs;
	}

	public ActionLog getActionLog() {
		return actionLog;
	}

	public void setActionLog(ActionLog actionLog) {
		this.actionLog = actionLog;
	}

	public Map<String, Object> getContext() {
		return context;
	}

}
