/*
 * Wraps intercepted method calls so their entry and exit are reported to StackTraceSession, but
 * only for declaring classes whose TypeHintUtil stack hint is POSITIVE. The static helpers expose
 * the same hint test by class or by class name.
 */
package golog.plugin;

import golog.core.StackTraceSession;
import golog.util.TypeHintUtil;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class SpringMvcInterceptor implements MethodInterceptor{

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Computed once so the before and after reports are made as a matching pair or not at all.
        boolean notIgnore = isPositive(invocation.getMethod().getDeclaringClass());
        Object retValue = null;
        Throwable error = null;
        if (notIgnore) {
            StackTraceSession.beforeMethod(invocation.getMethod(), invocation.getArguments());
        }
        try {  
            retValue = invocation.proceed();
            return retValue;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (notIgnore) {
                StackTraceSession.afterMethod(retValue, error);
            }
        }
    }

    public static boolean isPositive(Class<?> type) {
        return TypeHintUtil.StackHint.POSITIVE.equals(TypeHintUtil.stackTest(type));
    }
    
    public static boolean isPositive(String className) {
        return TypeHintUtil.StackHint.POSITIVE.equals(TypeHintUtil.stackTest(className));
    }
    
    public static boolean isNegtive(String className) {
        return TypeHintUtil.StackHint.NEGTIVE.equals(TypeHintUtil.stackTest(className));
    }
}
