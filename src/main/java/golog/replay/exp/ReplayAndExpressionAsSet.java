/*
 * Treats an AND used as assignments as a merge of field maps: each side is evaluated, and a side
 * that does not return a Map is dropped. Right-side entries are put last, so on a duplicate field
 * the right value wins; the result may be empty.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.util.HashMap;
import java.util.Map;

import net.sf.jsqlparser.expression.operators.conditional.AndExpression;

public class ReplayAndExpressionAsSet extends ReplayExpression<AndExpression> {

	@SuppressWarnings("unchecked")
	@Override
	public Object eval(AndExpression exp, Environment env, ClauseType clauseType) {
		assert ClauseType.UPDATE_WHERE_AS_SET.equals(clauseType);
		Object lhs = ReplayExpression.convert(exp.getLeftExpression()).eval(exp.getLeftExpression(), env, clauseType);
		if (!(lhs instanceof Map)) {
			lhs = null;
		}
		Object rhs = ReplayExpression.convert(exp.getRightExpression()).eval(exp.getRightExpression(), env, clauseType);
		if (!(rhs instanceof Map)) {
			rhs = null;
		}
		final Map<String, Object> entity = new HashMap<>();
		if (lhs != null) {
			entity.putAll((Map<String, Object>) lhs);
		}
		if (rhs != null) {
			entity.putAll((Map<String, Object>) rhs);
		}
		return entity;
	}

}
