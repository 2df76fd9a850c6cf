/*
 * Builds HelperData records and passes each to StackTraceSession.onHelperHint. logOperation
 * records a business operation note with an optional model, refid, detail flag and context.
 * logInvoke records an API call's type, name, requests, response and duration. The overloads lead
 * into the five-argument logOperation and, for logInvoke, into either the varargs form, which
 * takes prepared values, or the two-request form, which times the call itself and records its
 * result or exception.
 */
package golog.util;

import golog.core.StackTraceSession;
import golog.model.HelperData;

import java.util.Map;
import java.util.Objects;

/**
 * 操作日志（operation logging）、API 调用入出参日志（api invocation logging）
 */
public class LogHelper {

    /**
     * 操作记录，无日志落地
     */
    public static void logOperation(String note) {
        // With no detail argument, the chain reaches the four-argument overload, which records
        // detail as true.
        logOperation(note, null, null);
    }

    /**
     * 操作记录，无日志落地
     */
    public static void logOperation(String note, boolean detail) {
        logOperation(note, null, null, detail, null);
    }

    /**
     * 操作记录，无日志落地
     */
    public static void logOperation(String note, Map<String, Object> context) {
        logOperation(note, null, null, context);
    }

    /**
     * 操作记录，无日志落地
     */
    public static void logOperation(String note, boolean detail, Map<String, Object> context) {
        logOperation(note, null, null, detail, context);
    }

    /**
     * 操作记录，无日志落地
     */
    public static void logOperation(String note, String model, String refid) {
        logOperation(note, model, refid, null);
    }

    /**
     * 操作记录，无日志落地
     */
    public static void logOperation(String note, String model, String refid, boolean detail) {
        logOperation(note, model, refid, detail, null);
    }

    /**
     * 操作记录，无日志落地
     */
    public static void logOperation(String note, String model, String refid, Map<String, Object> context) {
        // Every logOperation overload without a detail argument ends here and records detail as
        // true.
        logOperation(note, model, refid, true, context);
    }

    /**
     * 过程中的业务操作记录，无日志落地
     *
     * @param note 操作描述
     * @param model 操作对象
     * @param refid 操作对象 id
     * @param context 上下文
     */
    public static void logOperation(String note, String model, String refid, boolean detail, Map<String, Object> context) {
        // Only note is required; model, refid and context may be null.
        Objects.requireNonNull(note);
        HelperData hd = new HelperData();
        hd.setOperatioNote(note);
        hd.setOperationModel(model);
        hd.setOperationRefid(refid);
        hd.setOperationDetail(detail);
        hd.setContext(context);
        StackTraceSession.onHelperHint(hd);
    }

    /**
     * 过程中的 API 调用日志
     *
     * @param apiType  请求类型；例：个人转账
     * @param apiName  必须输入，请求网关；例：/api/10020/transfer
     * @param mills    非必须输入，耗时毫秒数
     * @param response 请求响应，可为空
     * @param requests 请求参数
     */
    public static void logInvoke(String apiType, String apiName, Long mills, Object response, Object... requests) {
        Objects.requireNonNull(apiName);
        HelperData hd = new HelperData();
        hd.setApiType(apiType);
        hd.setApiName(apiName);
        hd.setMills(mills);
        hd.setRequests(requests);
        // A null response is stored as the text "<null>".
        hd.setResponse(response != null ? response : "<null>");
        StackTraceSession.onHelperHint(hd);
    }


    /**
     * 失败的请求抛出异常
     *
     * @param apiType  请求类型
     * @param apiName  必须输入，请求网关
     * @param api      延迟函数
     * @param request  请求参数
     * @return 一个对象或异常
     */
    public static <Q, R> R logInvoke(String apiType, String apiName, SafeFunction.DirtyFunction<Q, R> api, Q request) {
        Objects.requireNonNull(api);
        // The one-request call is adapted to the two-request form, so its requests are recorded as
        // [request, null].
        return logInvoke(apiType, apiName, (a, b)->api.apply(a), request, null);
    }


    /**
     * 失败的请求抛出异常
     *
     * @param apiType  请求类型；例：个人转账
     * @param apiName  必须输入，请求网关；例：/api/10020/transfer
     * @param api      延迟函数，两个请求参数
     * @return 一个对象或异常
     */
    public static <A, B, R> R logInvoke(String apiType, String apiName, SafeFunction.DirtyBiFunction<A, B, R> api, A reqA, B reqB) {
        Objects.requireNonNull(apiName);
        Objects.requireNonNull(api);
        HelperData hd = new HelperData();
        hd.setApiType(apiType);
        hd.setApiName(apiName);
        hd.setRequests(new Object[]{reqA, reqB});
        long timer = System.currentTimeMillis();
        try {
            // The call goes through api.safe(). A RuntimeException is stored as the response and
            // then rethrown.
            R r = api.safe().apply(reqA, reqB);
            hd.setResponse(r != null ? r : "<null>");
            return r;
        } catch (RuntimeException e) {
            hd.setResponse(e);
            throw e;
        } finally {
            // Duration and publishing happen in finally, so a record is sent whether the call
            // returns or throws. For example, a call that takes 120 ms records mills as 120.
            hd.setMills(System.currentTimeMillis() - timer);
            StackTraceSession.onHelperHint(hd);
        }
    }

    /**
     * 过程中的 API 调用日志，不可记录正常响应结果，仅可以记录异常
     *
     * @param apiType  请求类型；例：个人转账
     * @param apiName  必须输入，请求网关；例：/api/10020/transfer
     * @param api      延迟执行的调用
     */
    @Deprecated
    public static void logInvoke(String apiType, String apiName, SafeFunction.DirtyRunnable api, Object... requests) {
        Objects.requireNonNull(apiName);
        Objects.requireNonNull(api);
        HelperData hd = new HelperData();
        hd.setApiType(apiType);
        hd.setApiName(apiName);
        hd.setRequests(requests);
        long timer = System.currentTimeMillis();
        try {
            api.safe().run();
            // On success only a placeholder text is stored, because the runnable returns no
            // result.
            hd.setResponse("<deprecated, not possible to record response>");
        } catch (RuntimeException e) {
            hd.setResponse(e);
            throw e;
        } finally {
            hd.setMills(System.currentTimeMillis() - timer);
            StackTraceSession.onHelperHint(hd);
        }
    }
}
