/*
 * Evaluates time keywords such as CURRENT_TIMESTAMP to the current moment formatted by
 * DateIsString. The result is the same whichever keyword is written, and matches what NOW() gives.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;
import golog.util.DateIsString;

import java.util.Date;

import net.sf.jsqlparser.expression.TimeKeyExpression;

public class ReplayTimeKey extends ReplayExpression<TimeKeyExpression> {

    @Override
    public Object eval(TimeKeyExpression exp, Environment env, ClauseType clauseType) {
        return DateIsString.of(new Date());
    }

}
