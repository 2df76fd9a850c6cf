/*
 * Turns a SQL OR into a single MongoDB $or criterion and renders it back as text. eval flattens
 * directly nested ORs through reduceOrTree, so a OR b OR c gives one $or with three operands.
 * Every operand that is not itself an OR must evaluate to a Criteria.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.operators.conditional.OrExpression;

import org.springframework.data.mongodb.core.query.Criteria;

public class ReplayOrExpression extends ReplayExpression<OrExpression> {

    @Override
    public Object eval(OrExpression exp, Environment env, ClauseType clauseType) {
        // When an update's WHERE is read as SET values, an OR contributes no assignment and yields
        // null.
        if (ClauseType.UPDATE_WHERE_AS_SET.equals(clauseType)) {
            return null;
        }
        // The environment's certain-model-index flag is switched off while the operands are
        // evaluated. setCertainModelIndex returns the old value so it can be put back afterwards.
        boolean oldCMI = env.setCertainModelIndex(false);
        List<Criteria> subCriterias = reduceOrTree(exp, env, clauseType);
        env.setCertainModelIndex(oldCMI);
        return new Criteria().orOperator(subCriterias.toArray(new Criteria[0]));
    }

    private List<Criteria> reduceOrTree(OrExpression exp, Environment env, ClauseType clauseType) {
        List<Criteria> subCriterias = new ArrayList<>();
        // For (a OR b) OR c, recursing into the left side gives [a, b], and then c is appended,
        // keeping source order. An OR wrapped in parentheses is a Parenthesis, not an
        // OrExpression, so it stays a nested $or.
        if (exp.getLeftExpression() instanceof OrExpression) {
            subCriterias.addAll(reduceOrTree((OrExpression) exp.getLeftExpression(), env, clauseType));
        } else {
            Object lhs = ReplayExpression.convert(exp.getLeftExpression()).eval(exp.getLeftExpression(), env, clauseType);
            if (lhs instanceof Criteria) {
                subCriterias.add((Criteria) lhs);
            } else {
                // An operand such as a bare column or a literal does not evaluate to a Criteria,
                // so it is rejected.
                throw new RuntimeException("OR左侧不是逻辑表达式：" + exp.toString());
            }
        }
        if (exp.getRightExpression() instanceof OrExpression) {
            subCriterias.addAll(reduceOrTree((OrExpression) exp.getRightExpression(), env, clauseType));
        } else {
            Object rhs = ReplayExpression.convert(exp.getRightExpression()).eval(exp.getRightExpression(), env, clauseType);
            if (rhs instanceof Criteria) {
                subCriterias.add((Criteria) rhs);
            } else {
                throw new RuntimeException("OR右侧不是逻辑表达式：" + exp.toString());
            }
        }
        return subCriterias;
    }

    @Override
    public String compose(OrExpression exp, Environment env, ClauseType clauseType) {
        // compose keeps the tree as written and does no flattening; getStringExpression supplies
        // the operator word.
        return (exp.isNot() ? "NOT " : "")
                + ReplayExpression.convert(exp.getLeftExpression()).compose(exp.getLeftExpression(), env, clauseType)
                + " " + exp.getStringExpression() + " "
                + ReplayExpression.convert(exp.getRightExpression()).compose(exp.getRightExpression(), env, clauseType);
    }

}
