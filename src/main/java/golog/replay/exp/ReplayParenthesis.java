/*
 * Makes parentheses transparent when evaluating, and keeps them, with any NOT prefix, when
 * composing SQL text.
 */
package golog.replay.exp;

import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;

import net.sf.jsqlparser.expression.Parenthesis;

public class ReplayParenthesis extends ReplayExpression<Parenthesis> {

    @Override
    public Object eval(Parenthesis exp, Environment env, ClauseType clauseType) {
        return ReplayExpression.convert(exp.getExpression()).eval(exp.getExpression(), env, clauseType);
    }

    @Override
    public String compose(Parenthesis exp, Environment env, ClauseType clauseType) {
        // The inner expression is composed again, so placeholders inside the brackets are also
        // written as literals.
        return (exp.isNot() ? "NOT " : "") + "("
                + ReplayExpression.convert(exp.getExpression()).compose(exp.getExpression(), env, clauseType)
                + ")";
    }

}
