/*
 * Turns a decimal literal into a BigDecimal built from its SQL text, so 0.1 stays exactly 0.1 and
 * arithmetic on it runs at BigDecimal width.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.math.BigDecimal;

import net.sf.jsqlparser.expression.DoubleValue;

public class ReplayDoubleValue extends ReplayExpression<DoubleValue> {

	@Override
	public Object eval(DoubleValue exp, Environment env, ClauseType clauseType) {
		return new BigDecimal(exp.toString());
	}

}
