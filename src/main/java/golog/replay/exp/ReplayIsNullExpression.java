/*
 * Maps `col IS [NOT] NULL` to a MongoDB field-existence test. There is no right-hand value to
 * evaluate, so getRhs returns null.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;

import org.springframework.data.mongodb.core.query.Criteria;

public class ReplayIsNullExpression extends ReplayAbstractCriteria<IsNullExpression> {

    @Override
    public Expression getLhsColumn(IsNullExpression exp) {
        return exp.getLeftExpression();
    }

    @Override
    public Object getRhs(IsNullExpression exp, Environment env, ClauseType clauseType) {
        return null;
    }

    @Override
    public Criteria makeCriteria(IsNullExpression exp, String column, Object rhs) {
        // IS NULL gives exists(false) and IS NOT NULL gives exists(true). A field stored with an
        // explicit null value therefore counts as existing.
        return new Criteria(column).exists(exp.isNot());
    }

}
