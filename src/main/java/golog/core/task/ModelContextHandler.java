/*
 * Lets the rest of the chain handle the node first. Then, for each operation log whose model is
 * configured with context fields, it loads that model's snapshot from the current backend and
 * copies those fields into the node's context. A value from the snapshot wins; the session object
 * fills in when the snapshot lacks the key. With no backend, no model or no context fields, the
 * log is skipped.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.StackNode;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.plugin.IBackend;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作日志所指模型的上下文字段放入节点上下文, 取自模型快照或会话对象
 */
public class ModelContextHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		this.getNextHandler().handle(currentNode, task);
		IBackend backend = IBackend.Helper.current();
		for (OperationLog log : currentNode.getOperationLogs()) {
			Model model = log.getModelName() != null ? task.getConfig().lookupModel(Insensitive.ofModel(log.getModelName())) : null;
			if (model == null || model.getContextFields().isEmpty() || backend == null) {
				continue;
			}
			ModelPO po = backend.getModelEntity(model.getName(), log.getModelId());
			// A missing snapshot counts as empty, so every context value then comes from the
			// session object.
			Map<Insensitive, Object> entity = po != null ? Insensitive.encodeEntity(po.getEntity()) : new HashMap<>();
			Map<String, Object> context = new HashMap<>();
			for (Map.Entry<Insensitive, String> ctxEntry : model.getContextFields().entrySet()) {
				// getOrDefault falls back only when the key is absent; a key present in the
				// snapshot with a null value gives null, and the session object is not consulted.
				Object cValue = entity.getOrDefault(ctxEntry.getKey(), task.getSessionObject().get(ctxEntry.getKey()));
				if (cValue != null) {
					// Null values are left out, and the value is stored under the field name as
					// written in the hints; for Orders, customer goes under "customer".
					context.put(ctxEntry.getValue(), cValue);
				}
			}
			currentNode.contextPut(context);
		}
	}

}
