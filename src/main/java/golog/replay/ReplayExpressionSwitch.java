/*
 * Sends one expression type to one of two replayers according to the clause type, so the same SQL
 * node can be a query condition in one clause and an assignment in another. t1 is checked first; a
 * clause type matching neither throws in both eval and compose.
 */
package golog.replay;

import net.sf.jsqlparser.expression.Expression;

public class ReplayExpressionSwitch<T extends Expression> extends ReplayExpression<T> {

	private final ClauseType t1, t2;
	private final ReplayExpression<T> r1, r2;

	public ReplayExpressionSwitch(ClauseType t1, ReplayExpression<T> r1, ClauseType t2, ReplayExpression<T> r2) {
		this.t1 = t1;
		this.r1 = r1;
		this.t2 = t2;
		this.r2 = r2;
	}

	@Override
	public Object eval(T exp, Environment env, ClauseType clauseType) {
		if (t1.equals(clauseType)) {
			return r1.eval(exp, env, clauseType);
		} else if (t2.equals(clauseType)) {
			return r2.eval(exp, env, clauseType);
		}
		throw new RuntimeException(String.format("ReplayExpressionSwitch(%s, %s)不支持 %s", t1, t2, clauseType));
	}

	@Override
	public String compose(T exp, Environment env, ClauseType clauseType) {
		if (t1.equals(clauseType)) {
			return r1.compose(exp, env, clauseType);
		} else if (t2.equals(clauseType)) {
			return r2.compose(exp, env, clauseType);
		}
		throw new RuntimeException(String.format("ReplayExpressionSwitch(%s, %s)不支持 %s", t1, t2, clauseType));
	}

}
