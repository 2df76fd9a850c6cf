package golog.replay;

/**
 * 在解析SQL表达式的时候，SQL子句的性质，主要用于区分UPDATE子句中SET和WHERE。
 * 因为UPDATE中的WHERE子句中的条件可以使用MongoDB的复合查询条件，而SET子句中同样性质的表达式是直立条件赋值。
 */
public enum ClauseType {

    /**
     * 这是一个INSERT INTO语句中的VALUES子句中的表达式，
     * 在这个子句的表达式中JdbcParameter表示一个需要传入的参数-即参数占位符，
     * 因为VALUES()的括号中不可能出现列名column以此作为区分。
     */
    INSERT_VALUES,

    /**
     * 这是一个ON DUPLICATE KEY语句中UPDATE子句部分的表达式。
     * 这里分为2种，一种类似SET子句，其中的所有column为字段名，同样，所有JdbcParameter表示参数占位符；
     * 另一种表达式中包含VALUES()函数且只有一个参数，这个参数为字段名没有括号、引号修饰（即为column），
     * VALUES()函数的作用是获取VALUES写出的字段值。
     */
    INSERT_UPDATE,

    /**
     * 这是一个UPDATE语句中WHERE子句的表达式，可以使用MongoDB的复合查询条件
     */
    UPDATE_WHERE,

    /**
     * 同{@link #UPDATE_WHERE}，只是该标记用于标记表达式会被当做SET子句的条件赋值。
     */
    UPDATE_WHERE_AS_SET,

    /**
     * 这是一个UPDATE语句中SET子句的表达式，简单赋值或者更新。
     * 例如转账：SET balance = balance - 99或
     *         SET balance = 100 - balance
     * 在这个子句的表达式中JdbcParameter表示一个需要传入的参数-即参数占位符；
     * JdbcParameter也可能表示一个子查询-这是目标表的一个字段值，或者从其他表查出来。
     * 例如转账：SET balance = (SELECT balance FROM Account WHERE aid='1fbfe98e270e4862bec6ffbb68835abc') - 99
     */
    UPDATE_SET;

}
