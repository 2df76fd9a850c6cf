/*
 * Handles `col [NOT] IN (list)` both as SQL text and as a MongoDB criterion. It fills the hooks of
 * ReplayAbstractCriteria: the left-hand column, the evaluated list of values, and the criterion
 * built from the two. compose and getRhs both treat the right side as an expression list.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.springframework.data.mongodb.core.query.Criteria;

public class ReplayInExpression extends ReplayAbstractCriteria<InExpression> {

    @Override
    public String compose(InExpression exp, Environment env, ClauseType clauseType) {
        // The left side is written by its own toString. Each list item is composed separately,
        // then the items are joined with commas inside parentheses.
        return exp.getLeftExpression()
                + " " + (exp.isNot() ? "NOT " : "")
                + "IN "
                + PlainSelect.getStringList(
                      ((ExpressionList) exp.getRightItemsList()).getExpressions().stream().map(e -> ReplayExpression.convert(e).compose(e, env, clauseType)).collect(Collectors.toList()),
                      true,
                      true);
    }

    @Override
    public Expression getLhsColumn(InExpression exp) {
        return exp.getLeftExpression();
    }

    @Override
    public Object getRhs(InExpression exp, Environment env, ClauseType clauseType) {
        ExpressionList itemList = (ExpressionList) exp.getRightItemsList();
        if (itemList != null && itemList.getExpressions() != null) {
            List<Object> items = new ArrayList<>();
            // Items are evaluated in list order. For example, IN (?, 3) with parameters ["a"]
            // yields ["a", 3L].
            for (Expression itemExp : itemList.getExpressions()) {
                items.add(ReplayExpression.convert(itemExp).eval(itemExp, env, clauseType));
            }
            return items;
        } else {
            throw new RuntimeException("IN表达式右侧列表为空" + exp.toString());
        }
    }

    @Override
    public Criteria makeCriteria(InExpression exp, String column, Object rhs) {
        // NOT IN becomes $nin and IN becomes $in, both over the evaluated list.
        if (exp.isNot()) {
            return new Criteria(column).nin((List) rhs);
        } else {
            return new Criteria(column).in((List) rhs);
        }
    }

}
