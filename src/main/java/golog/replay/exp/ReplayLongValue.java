/*
 * Evaluates an integer literal to its value as a long, ignoring the environment and clause type.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import net.sf.jsqlparser.expression.LongValue;

public class ReplayLongValue extends ReplayExpression<LongValue> {

    @Override
    public Object eval(LongValue exp, Environment env, ClauseType clauseType) {
        return exp.getValue();
    }

}
