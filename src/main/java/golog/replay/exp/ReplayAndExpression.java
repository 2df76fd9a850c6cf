/*
 * Evaluates an SQL AND in a WHERE clause into one Mongo $and Criteria. Nested ANDs on either side
 * are flattened, so a=1 AND b=2 AND c=3 yields one andOperator over three criteria instead of
 * nested ones; each non-AND leaf must evaluate to a Criteria or an exception is thrown.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.operators.conditional.AndExpression;

import org.springframework.data.mongodb.core.query.Criteria;

public class ReplayAndExpression extends ReplayExpression<AndExpression> {

	@Override
	public Object eval(AndExpression exp, Environment env, ClauseType clauseType) {
		final List<Criteria> subCriterias = reduceAndTree(exp, env, clauseType);
		return new Criteria().andOperator(subCriterias.toArray(new Criteria[0]));
	}

	/**
	 * Recurses only through AndExpression children; an OR or parenthesized child is handed whole
	 * to its own replayer. Left results are added before right ones, keeping the SQL order.
	 */
	private List<Criteria> reduceAndTree(AndExpression exp, Environment env, ClauseType clauseType) {
		final List<Criteria> subCriterias = new ArrayList<>();
		if (exp.getLeftExpression() instanceof AndExpression) {
			subCriterias.addAll(this.reduceAndTree((AndExpression) exp.getLeftExpression(), env, clauseType));
		} else {
			Object lhs = ReplayExpression.convert(exp.getLeftExpression()).eval(exp.getLeftExpression(), env, clauseType);
			if (!(lhs instanceof Criteria)) {
				throw new RuntimeException("AND左侧不是逻辑表达式：" + exp.toString());
			}
			subCriterias.add((Criteria) lhs);
		}
		if (exp.getRightExpression() instanceof AndExpression) {
			subCriterias.addAll(this.reduceAndTree((AndExpression) exp.getRightExpression(), env, clauseType));
		} else {
			Object rhs = ReplayExpression.convert(exp.getRightExpression()).eval(exp.getRightExpression(), env, clauseType);
			if (!(rhs instanceof Criteria)) {
				throw new RuntimeException("AND右侧不是逻辑表达式：" + exp.toString());
			}
			subCriterias.add((Criteria) rhs);
		}
		return subCriterias;
	}

	@Override
	public String compose(AndExpression exp, Environment env, ClauseType clauseType) {
		// Renders children through their own replayers; a negated AND gets a leading "NOT ".
		return (exp.isNot() ? "NOT " : "") + ReplayExpression.convert(exp.getLeftExpression()).compose(exp.getLeftExpression(), env, clauseType)
				+ " " + exp.getStringExpression() + " "
				+ ReplayExpression.convert(exp.getRightExpression()).compose(exp.getRightExpression(), env, clauseType);
	}

}
