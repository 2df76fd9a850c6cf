/*
 * After the rest of the chain has run, walks the tree once and hands its logs to the current
 * IBackend, doing nothing if there is none. Every detail, operation and action log is stamped with
 * the task uuid, the first controller found and its node's context. Invoke logs are split into
 * primary and secondary batches. Each non-empty batch goes to the backend in one call, while
 * action logs are sent one at a time.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.AbstractLogPO;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.OperationLog;
import golog.model.StackLog;
import golog.plugin.IBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * 处理链执行完后, 把整棵树收集到的日志写入后端(模型快照和数据日志已由SqlHandler写入)
 */
public class PersistHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode root, GologTask task) {
		this.getNextHandler().handle(root, task);
		IBackend backend = IBackend.Helper.current();
		if (backend == null) {
			return;
		}
		// Taken from the first node in iteration order that has an action log. It stays null if
		// there is none, and then every stamped log carries a null controller.
		String controller = null;
		for (StackNode node : root) {
			if (node.getActionLog() != null) {
				controller = node.getActionLog().getController();
				break;
			}
		}

		List<StackLog> stacks = new ArrayList<>();
		List<DetailLog> details = new ArrayList<>();
		List<OperationLog> operations = new ArrayList<>();
		List<InvokeLog> invokes = new ArrayList<>();
		List<InvokeLog> secondaryInvokes = new ArrayList<>();
		List<ActionLog> actions = new ArrayList<>();
		for (StackNode node : root) {
			StackLog stackLog = StackLog.of(node);
			if (stackLog != null) {
				stackLog.setUuid(task.getUuid());
				stacks.add(stackLog);
			}
			for (DetailLog log : node.getDetailLogs()) {
				details.add(stamp(log, node, task, controller));
			}
			for (OperationLog log : node.getOperationLogs()) {
				operations.add(stamp(log, node, task, controller));
			}
			// Only Boolean.TRUE selects the secondary list, so a null flag counts as primary.
			for (InvokeLog log : node.getInvokeLogs()) {
				(Boolean.TRUE.equals(log.getSecondary()) ? secondaryInvokes : invokes).add(log);
			}
			if (node.getActionLog() != null) {
				actions.add(stamp(node.getActionLog(), node, task, controller));
			}
		}
		appendIfAny(stacks, backend::appendStackLog);
		appendIfAny(details, backend::appendDetailLogs);
		appendIfAny(operations, backend::appendOperations);
		appendIfAny(invokes, backend::appendInvokeLogs);
		appendIfAny(secondaryInvokes, backend::appendSecondaryInvokeLogs);
		actions.forEach(backend::appendAction);
	}

	private static <T extends AbstractLogPO> T stamp(T log, StackNode node, GologTask task, String controller) {
		log.setUuid(task.getUuid());
		log.setController(controller);
		// The node context is copied first and the log's own entries are laid over it, so the log
		// wins on a shared key. For example, node {a:1, b:2} and log {b:3} give {a:1, b:3}.
		Map<String, Object> context = new HashMap<>(node.getContext());
		if (log.getContext() != null) {
			context.putAll(log.getContext());
		}
		log.setContext(context);
		// The index is rebuilt after the merge so it matches the final context.
		log.indexContext();
		return log;
	}

	private static <T> void appendIfAny(List<T> logs, Consumer<List<T>> append) {
		// Empty batches are never passed to the backend.
		if (!logs.isEmpty()) {
			append.accept(logs);
		}
	}

}
