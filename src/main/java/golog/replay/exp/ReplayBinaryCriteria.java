/*
 * Generic comparison replayer whose Criteria is built by a supplied function, letting one class
 * serve =, <>, <, <=, > and >=. The left side is taken as the column and the right side is
 * evaluated through its own replayer before ReplayAbstractCriteria chooses the field name.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.util.Objects;
import java.util.function.BiFunction;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;

import org.springframework.data.mongodb.core.query.Criteria;

public final class ReplayBinaryCriteria<T extends ComparisonOperator> extends ReplayAbstractCriteria<T> {

	private final BiFunction<String, Object, Criteria> criteriaFunc;

	public ReplayBinaryCriteria(BiFunction<String, Object, Criteria> criteriaFunc) {
		Objects.requireNonNull(criteriaFunc);
		this.criteriaFunc = criteriaFunc;
	}

	@Override
	public String compose(T exp, Environment env, ClauseType clauseType) {
		// The left column is printed as it stands, while the right side goes through its
		// replayer's compose, so a placeholder or literal on the right uses whatever rendering
		// that replayer gives.
		return (exp.isNot() ? "NOT " : "") + exp.getLeftExpression() + " " + exp.getStringExpression() + " "
				+ ReplayExpression.convert(exp.getRightExpression()).compose(exp.getRightExpression(), env, clauseType);
	}

	@Override
	public Expression getLhsColumn(T exp) {
		return exp.getLeftExpression();
	}

	@Override
	public Object getRhs(T exp, Environment env, ClauseType clauseType) {
		return ReplayExpression.convert(exp.getRightExpression()).eval(exp.getRightExpression(), env, clauseType);
	}

	@Override
	public Criteria makeCriteria(T exp, String column, Object rhs) {
		return criteriaFunc.apply(column, rhs);
	}

}
