/*
 * Evaluates a quoted SQL string literal to the text its StringValue holds, ignoring the
 * environment and clause type.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import net.sf.jsqlparser.expression.StringValue;

public class ReplayStringValue extends ReplayExpression<StringValue> {

    @Override
    public Object eval(StringValue exp, Environment env, ClauseType clauseType) {
        return exp.getValue();
    }

}
