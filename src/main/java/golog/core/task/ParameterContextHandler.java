/*
 * Before delegating, puts each non-null method argument whose runtime type TypeHintUtil classifies
 * as PLAIN into the node context, keyed by its parameter name. Arguments whose names were not kept
 * at compile time are skipped.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.StackNode;
import golog.util.TypeHintUtil;

import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

/**
 * 值类型的方法参数按参数名放入节点上下文(编译时保留了参数名时)
 */
public class ParameterContextHandler extends AbstractTaskHandler {

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		if (currentNode.getMethod() != null && currentNode.getParameters() != null) {
			Parameter[] params = currentNode.getMethod().getParameters();
			Map<String, Object> ret = new HashMap<>();
			// The loop stops at the shorter of the declared parameters and the captured arguments,
			// so a length mismatch cannot index past either array.
			for (int i = 0; i < Math.min(params.length, currentNode.getParameters().length); i++) {
				Object v = currentNode.getParameters()[i];
				if (params[i].isNamePresent() && v != null
						&& TypeHintUtil.SerializationHint.PLAIN.equals(TypeHintUtil.serializeTest(v.getClass()))) {
					ret.put(params[i].getName(), v);
				}
			}
			currentNode.contextPut(ret);
		}
		this.getNextHandler().handle(currentNode, task);
	}

}
