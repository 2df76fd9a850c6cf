/*
 * Evaluates SQL function calls during replay and renders them back as SQL text. eval picks a
 * branch by the function name, ignoring case, and throws for any name it does not handle.
 * Arguments are evaluated recursively through ReplayExpression.convert with the same environment
 * and clause type. compose rebuilds the call from each argument's own composed text, so
 * placeholders inside it come out as literals.
 */
package golog.replay.exp;

import golog.core.Insensitive;
import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;
import golog.util.DateIsString;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.statement.select.PlainSelect;

public class ReplayFunction extends ReplayExpression<Function> {

    @Override
    public Object eval(Function exp, Environment env, ClauseType clauseType) {
        if ("NOW".equalsIgnoreCase(exp.getName())) {
            // NOW() gives the current time as formatted by DateIsString.of.
            return DateIsString.of(new Date());
        } else if ("VALUES".equalsIgnoreCase(exp.getName())) {
            // VALUES(col) reads the column of the row being inserted, keyed by Insensitive.ofField
            // applied to the argument's SQL text.
            return env.getInsertObject().get(Insensitive.ofField(exp.getParameters().getExpressions().get(0).toString()));
        } else if ("IFNULL".equalsIgnoreCase(exp.getName())) {
            Expression exp1 = exp.getParameters().getExpressions().get(0);
            Object v1 = ReplayExpression.convert(exp1).eval(exp1, env, clauseType);
            if (v1 != null) {
                return v1;
            }
            // The second argument is evaluated only when the first one is null.
            Expression exp2 = exp.getParameters().getExpressions().get(1);
            return ReplayExpression.convert(exp2).eval(exp2, env, clauseType);
        } else if ("CONCAT".equalsIgnoreCase(exp.getName())) {
            List<Object> values = exp.getParameters().getExpressions().stream()
                    .map(e -> ReplayExpression.convert(e).eval(e, env, clauseType))
                    .collect(Collectors.toList());
            // If any argument is null the whole result is null; otherwise each value's
            // String.valueOf is joined with no separator, so CONCAT('a', 1) gives "a1".
            return values.contains(null) ? null : values.stream().map(String::valueOf).collect(Collectors.joining());
        } else if ("SUBSTR".equalsIgnoreCase(exp.getName())
                || "MID".equalsIgnoreCase(exp.getName())
                || "SUBSTRING".equalsIgnoreCase(exp.getName())) {
            // SUBSTR(text, start[, length]): start is 1-based, a negative start counts from the end
            Expression exp1 = exp.getParameters().getExpressions().get(0);
            // A null text becomes the four-letter string "null" here.
            String text = String.valueOf(ReplayExpression.convert(exp1).eval(exp1, env, clauseType));
            Expression exp2 = exp.getParameters().getExpressions().get(1);
            Integer start = ((Number) ReplayExpression.convert(exp2).eval(exp2, env, clauseType)).intValue();
            Expression exp3 = exp.getParameters().getExpressions().size() > 2 ? exp.getParameters().getExpressions().get(2) : null;
            Integer length = exp3 == null ? null : ((Number) ReplayExpression.convert(exp3).eval(exp3, env, clauseType)).intValue();
            // A start of 0 or a length of 0 or less gives an empty string before any index is
            // computed.
            if (start == 0 || (length != null && length <= 0)) {
                return "";
            } else {
                // Example with text "hello": start 2 gives offset 1, and start -3 gives 5-3=2, so
                // the result is "llo". Start -9 is clamped to 0 and start 9 to 5, and the end
                // index is clamped to the text length as well.
                int offset = Math.max(0, Math.min(text.length(), start > 0 ? (start - 1) : (text.length() + start)));
                return length == null ? text.substring(offset) : text.substring(offset, Math.min(text.length(), offset + length));
            }
        }
        throw new RuntimeException(String.format("不支持的SQL函数 %s", exp.getName()));
    }

    @Override
    public String compose(Function exp, Environment env, ClauseType clauseType) {
        String params;
        if (exp.getParameters() != null) {
            // The composed arguments are joined with commas and wrapped in parentheses.
            params = PlainSelect.getStringList(exp.getParameters().getExpressions().stream().map(e -> ReplayExpression.convert(e).compose(e, env, clauseType)).collect(Collectors.toList()), true, true);
            if (exp.isDistinct()) {
                // The DISTINCT or ALL keyword goes just after the first opening parenthesis,
                // giving COUNT(DISTINCT x).
                params = params.replaceFirst("\\(", "(DISTINCT ");
            } else if (exp.isAllColumns()) {
                params = params.replaceFirst("\\(", "(ALL ");
            }
        } else if (exp.isAllColumns()) {
            params = "(*)";
        } else {
            params = "()";
        }
        String ans = exp.getName() + "" + params + "";
        if (exp.getAttribute() != null) {
            ans += "." + exp.getAttribute();
        }
        if (exp.getKeep() != null) {
            ans += " " + exp.getKeep().toString();
        }
        if (exp.isEscaped()) {
            // Escaped calls are wrapped in the JDBC {fn ...} escape form.
            ans = "{fn " + ans + "}";
        }
        return ans;
    }

}
