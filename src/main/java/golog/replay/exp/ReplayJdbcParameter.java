/*
 * Resolves a `?` placeholder to the environment's bound argument. When composing, it renders that
 * argument as a SQL literal.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;
import golog.util.DateIsString;

import java.util.Date;

import net.sf.jsqlparser.expression.JdbcParameter;

public class ReplayJdbcParameter extends ReplayExpression<JdbcParameter> {

    @Override
    public Object eval(JdbcParameter exp, Environment env, ClauseType clauseType) {
        // JDBC parameter indexes start at 1, so the first placeholder reads element 0 of the
        // array.
        return env.getParameters()[exp.getIndex() - 1];
    }

    @Override
    public String compose(JdbcParameter exp, Environment env, ClauseType clauseType) {
        Object value = eval(exp, env, clauseType);
        // Null becomes the bare keyword null and numbers stay unquoted. Dates are formatted by
        // DateIsString and then quoted.
        if (value == null) {
            return "null";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Date) {
            return String.format("'%s'", DateIsString.of((Date) value));
        } else {
            // single quotes are doubled so the value stays one SQL literal
            return String.format("'%s'", String.valueOf(value).replace("'", "''"));
        }
    }

}
