/*
 * Reads an equality `col = expr` as an assignment, for the clause type that treats an update's
 * WHERE as SET values. It returns a one-entry map from the column name to the evaluated right
 * side.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.util.HashMap;
import java.util.Map;

import net.sf.jsqlparser.expression.operators.relational.EqualsTo;

public class ReplayEqualsToAsSet extends ReplayExpression<EqualsTo> {

    @Override
    public Object eval(EqualsTo exp, Environment env, ClauseType clauseType) {
        assert ClauseType.UPDATE_WHERE_AS_SET.equals(clauseType);
        // The key is the string form of the column found by ReplayAbstractCriteria.ofColumn. The
        // assert above is checked only when assertions are enabled.
        String key = String.format("%s", ReplayAbstractCriteria.ofColumn(exp.getLeftExpression(), exp).toString());
        Object value = ReplayExpression.convert(exp.getRightExpression()).eval(exp.getRightExpression(), env, clauseType);
        Map<String, Object> entity = new HashMap<>();
        entity.put(key, value);
        return entity;
    }
}
