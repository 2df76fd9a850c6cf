/*
 * Template for turning a column-versus-value condition into a Mongo Criteria: subclasses supply
 * the left column, the evaluated right side and the Criteria factory, while eval picks the target
 * field and records index lookups in the Environment.
 */
package golog.replay.exp;

import golog.core.Insensitive;
import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.util.Collection;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.schema.Column;

import org.springframework.data.mongodb.core.query.Criteria;

public abstract class ReplayAbstractCriteria<T extends Expression> extends ReplayExpression<T> {

	@Override
	public Object eval(T exp, Environment env, ClauseType clauseType) {
		Insensitive entityKey = ofColumn(getLhsColumn(exp), exp);
		Object rhs = this.getRhs(exp, env, clauseType);

		final String column;
		// modelId是使用model的快速设定方式，仅在where语句中出现
		if (env.getModel() != null && entityKey.equals(env.getModel().getRefidField()) && rhs != null) {
			column = "modelId";
			if (rhs instanceof Collection) {
				rhs = ((Collection<?>) rhs).stream().map(v -> String.format("%s:%s", env.getModel().getName(), v)).collect(Collectors.toList());
			} else {
				rhs = String.format("%s:%s", env.getModel().getName(), rhs);
			}
		} else {
			column = String.format("entity.%s", entityKey.toString());
		}

		if (!"modelId".equals(column) && env.isCertainModelIndex()) {
			// 注册Model使用的索引字段
			if (env.getModelIndexCollector() != null) {
				// Only = and non-negated IN record a value, since only they pin a column to known
				// values; a later condition on the same column overwrites the earlier entry.
				if (exp instanceof EqualsTo || exp instanceof InExpression && !((InExpression) exp).isNot()) {
					env.getModelIndexCollector().put(entityKey, rhs);
				}
			}
		}

		return makeCriteria(exp, column, rhs);
	}

	static Insensitive ofColumn(Expression lhs, Expression exp) {
		if (lhs instanceof Column) {
			return Insensitive.ofField(((Column) lhs).getColumnName());
		}
		// Only a bare column is accepted on the left, so a condition such as a + 1 = 2 throws
		// here.
		throw new RuntimeException("只支持左侧直接为column名的表达式而不是：" + exp.toString());
	}

	public abstract Expression getLhsColumn(T exp);

	public abstract Object getRhs(T exp, Environment env, ClauseType clauseType);

	public abstract Criteria makeCriteria(T exp, String column, Object rhs);

}
