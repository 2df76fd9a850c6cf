/*
 * Checks the logs the tracing layer writes for Spring bean calls: stack logs for each traced
 * method, an action log for each controller call, operation logs from LogHelper.logOperation,
 * invoke logs from LogHelper.logInvoke, and logs from asynchronous work joined through Siren
 * handles. An anonymous UuidPlugin built once in a static block returns the static nextUuid, so
 * each test sets the task uuid before its call and then polls the backend by that uuid. The
 * @BeforeEach step registers an Order model keyed by id and a session supplier that adds tenant to
 * the context.
 */
package golog.it;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import golog.TracingTestConfig;
import golog.annotation.HardcodeContext;
import golog.annotation.SecondaryLog;
import golog.config.RuntimeConfig;
import golog.core.I18n;
import golog.core.Model;
import golog.core.Siren;
import golog.model.ActionLog;
import golog.model.InvokeLog;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;
import golog.plugin.I18nLogPlugin;
import golog.plugin.IBackend;
import golog.plugin.LogQueryFacade;
import golog.plugin.UuidPlugin;
import golog.plugin.model.LogQueryDTO;
import golog.plugin.model.LogResponseDTO;
import golog.util.AsyncTracing;
import golog.util.LogHelper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The invoke test expects a logInvoke call with a Heartbeat argument to go to the
 * SecondaryInvokeLog_QueryDTO collection and to be missing from the main invoke logs.
 */
@SecondaryLog
class Heartbeat {
    public String getPing() {
        return "ping";
    }
}

@RestController
class TracedController {
    @Autowired
    TracedService service;

    /**
     * The response concatenates the service result with qty, e.g. orderNo 2 and qty 3 give ok:23.
     */
    public String place(String orderNo, int qty) {
        return service.operate(orderNo) + qty;
    }

    /**
     * operate runs before the throw, so its operation logs are written and then expected to be
     * dropped, while the stack and action logs record the error type and message.
     */
    public String fail(String reason) {
        service.operate("9");
        throw new IllegalStateException(reason);
    }

    @HardcodeContext(k = {"channel"}, v = {"web"}, json = "{\"tier\":\"gold\"}", lookup = Order.class)
    @Order(5)
    public void annotated(String shop) {
        LogHelper.logOperation("annotated", ImmutableMap.of("extra", "e"));
    }

    /**
     * The looked-up JsonFormat gives the context key shape, and its enum value is stored as its
     * name, STRING.
     */
    @HardcodeContext(lookup = JsonFormat.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public void formatted() {
        LogHelper.logOperation("formatted");
    }
}

@Service
class TracedService {
    /**
     * The n notes carry no model, while the m notes bind to Order with orderNo, giving relation id
     * Order:<orderNo>. The test expects every n log to be distinct and exactly the four m logs to
     * be found by model id.
     */
    public String operate(String orderNo) {
        Map<String, Object> ctx = ImmutableMap.of("k", "v");
        LogHelper.logOperation("n1");
        LogHelper.logOperation("n2", true);
        LogHelper.logOperation("n3", ctx);
        LogHelper.logOperation("n4", false, ctx);
        LogHelper.logOperation("m1", "Order", orderNo);
        LogHelper.logOperation("m2", "Order", orderNo, false);
        LogHelper.logOperation("m3", "Order", orderNo, ctx);
        LogHelper.logOperation("m4", "Order", orderNo, true, ctx);
        return "ok:" + orderNo;
    }

    /**
     * The /beat call goes to the secondary collection. The /boom call's exception is recorded as a
     * response map holding its class and still reaches the caller, which is why it is caught here.
     */
    public void invoke() {
        LogHelper.logInvoke("pay", "/pay", 5L, "paid", "req1");
        LogHelper.logInvoke("pay", "/single", (String q) -> q + "!", "q");
        LogHelper.logInvoke("pay", "/bi", (String a, Integer b) -> a + b, "a", 1);
        LogHelper.logInvoke("pay", "/beat", 1L, "pong", new Heartbeat());
        try {
            LogHelper.logInvoke("pay", "/boom", (String q) -> {
                throw new IllegalArgumentException("refused " + q);
            }, "q");
        } catch (IllegalArgumentException expected) {
        }
    }

    public void async() throws Exception {
        // Each handle is acquired on the calling thread while the traced call is active; the
        // worker thread exploits it to join the task and releases it when done. All four notes are
        // expected under the same uuid, including the one logged on the calling thread.
        Siren siren = AsyncTracing.acquire();
        CompletableFuture.runAsync(() -> {
            AsyncTracing.exploit(siren);
            // Delays the log until after async() has returned, so the expected notes show that
            // work holding a handle is still collected under the task's uuid.
            sleep();
            LogHelper.logOperation("exploited");
            AsyncTracing.release(siren);
        });
        Siren second = AsyncTracing.acquire();
        CompletableFuture.runAsync(() -> AsyncTracing.exploitThenRelease(second, () -> LogHelper.logOperation("then released")));
        AsyncTracing.asyncInvoke(() -> LogHelper.logOperation("async invoked"));
        AsyncTracing.exploitThenRelease(AsyncTracing.acquire(), () -> LogHelper.logOperation("caller ran"));
    }

    private static void sleep() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }
}

@SpringJUnitConfig({TracingTestConfig.class, TracedController.class, TracedService.class})
class TracingTest {

    // volatile so a uuid written by the test thread is seen by the plugin wherever it is called.
    static volatile String nextUuid;

    static {
        // The instance is not stored; the tests rely on construction alone making it the uuid
        // source.
        new UuidPlugin() {
            @Override
            public String getUuid() {
                return nextUuid;
            }
        };
    }

    @Autowired
    TracedController controller;

    @Autowired
    TracedService service;

    @Autowired
    MongoTemplate mongoTemplate;

    @BeforeEach
    void config() {
        RuntimeConfig config = new RuntimeConfig();
        // Order is keyed by its id, so bound operation logs get model ids such as Order:7.
        config.setModels(ImmutableList.of(Model.of("Order", ImmutableMap.of("id", "refid"), Collections.emptyList(), Collections.emptyMap())));
        config.setSessionSupplier(() -> ImmutableMap.of("tenant", "t1"));
    }

    static <T extends golog.model.BasePO> List<T> logs(String uuid, Class<T> type) throws InterruptedException {
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        return TracingTestConfig.await(() -> IBackend.Helper.current().queryList(query, type));
    }

    // Sorted so the assertions do not depend on the order in which the logs were written.
    static List<String> notes(String uuid) throws InterruptedException {
        return logs(uuid, OperationLog.class).stream().map(OperationLog::getNote).sorted().collect(Collectors.toList());
    }

    @Test
    void stackLogPerTracedCall() throws Exception {
        nextUuid = "stack-uuid";
        controller.place("1", 2);
        List<StackLog> stacks = logs("stack-uuid", StackLog.class);
        // Exactly two stack logs, for place and operate; the LogHelper calls add none.
        assertEquals(2, stacks.size());
        StackLog service = stacks.stream().filter(s -> s.getMethodName().equals("operate")).findFirst().get();
        assertEquals(TracedService.class.getName(), service.getClassName());
        assertEquals(ImmutableList.of("java.lang.String"), service.getDeclareParamTypes());
        assertEquals(ImmutableList.of("1"), service.getParameters());
        assertEquals("ok:1", service.getReturns());
        // The stack trace lists the call chain from the outermost caller down to the method
        // itself.
        assertEquals(ImmutableList.of(TracedController.class.getName() + ".place", TracedService.class.getName() + ".operate"),
                service.getStackTrace());

        nextUuid = "stack-error";
        assertThrows(IllegalStateException.class, () -> controller.fail("bad"));
        StackLog failed = logs("stack-error", StackLog.class).stream().filter(s -> s.getMethodName().equals("fail")).findFirst().get();
        assertEquals(IllegalStateException.class.getName(), failed.getErrorType());
        assertEquals("bad", failed.getErrorMessage());
    }

    @Test
    void actionLogPerControllerCall() throws Exception {
        nextUuid = "action-ok";
        controller.place("2", 3);
        nextUuid = "action-fail";
        assertThrows(IllegalStateException.class, () -> controller.fail("no stock"));
        // Waits for the failed call's logs, because the action queries below are read without
        // polling.
        logs("action-fail", StackLog.class);

        ActionLog ok = IBackend.Helper.current().queryActionByUuid("action-ok");
        assertEquals("place", ok.getOperation());
        assertEquals("TracedController", ok.getController());
        QueryDTO query = new QueryDTO();
        query.setUuid("action-fail");
        ActionLog failed = IBackend.Helper.current().queryActionsByPage(query).getLeft().get(0);
        // The request holds the controller arguments; the response of the successful call is ok: +
        // 2 + 3.
        assertEquals(ImmutableList.of("no stock"), failed.getControllerRequest());
        assertEquals(IllegalStateException.class.getName(), failed.getExceptionType());
        assertEquals("no stock", failed.getExceptionMessage());
        query.setUuid("action-ok");
        assertEquals("ok:23", IBackend.Helper.current().queryActionsByPage(query).getLeft().get(0).getControllerResponse());
    }

    @Test
    void operationLogPerLogOperation() throws Exception {
        nextUuid = "operations";
        controller.place("7", 1);
        // All eight notes are recorded, sorted so that the m notes come first.
        assertEquals(ImmutableList.of("m1", "m2", "m3", "m4", "n1", "n2", "n3", "n4"), notes("operations"));
        LogQueryDTO query = new LogQueryDTO();
        query.setModelId("Order:7");
        List<LogResponseDTO> bound = LogQueryFacade.queryOperation(query).getLeft();
        assertEquals(4, bound.size());
        assertEquals("Order", bound.get(0).getModelName());
        OperationLog m1 = logs("operations", OperationLog.class).stream().filter(o -> o.getNote().equals("m1")).findFirst().get();
        assertEquals(ImmutableList.of("Order"), m1.getRelationNames());
        assertEquals(ImmutableList.of("Order:7"), m1.getRelationIds());
        assertTrue(logs("operations", OperationLog.class).stream().filter(o -> o.getNote().startsWith("n")).allMatch(OperationLog::isDistinct));

        Object[] page = new Object[2];
        // The array serves as the page object, with the count written to slot 0 and the list to
        // slot 1.
        new LogQueryFacade<Object[]>(() -> page, (p, count) -> p[0] = count, (p, list) -> p[1] = list).queryOperationByPage(query);
        assertEquals(4L, page[0]);
        assertEquals(4, ((List<?>) page[1]).size());

        nextUuid = "rolled-back";
        assertThrows(IllegalStateException.class, () -> controller.fail("x"));
        logs("rolled-back", StackLog.class);
        // Operation logs of a controller call that threw are not kept.
        assertTrue(IBackend.Helper.current().queryList(uuid("rolled-back"), OperationLog.class).isEmpty());
    }

    static QueryDTO uuid(String uuid) {
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        return query;
    }

    @Test
    void invokeLogPerLogInvoke() throws Exception {
        nextUuid = "invoke-logs";
        service.invoke();
        Map<String, InvokeLog> invokes = logs("invoke-logs", InvokeLog.class).stream().collect(Collectors.toMap(InvokeLog::getApi, i -> i));
        // /beat is missing here because its Heartbeat argument sends it to the secondary
        // collection.
        assertEquals(ImmutableList.of("/bi", "/boom", "/pay", "/single"), invokes.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals("paid", invokes.get("/pay").getResponse());
        assertEquals(ImmutableList.of("a", 1), invokes.get("/bi").getRequests());
        assertEquals("q!", invokes.get("/single").getResponse());
        assertEquals(IllegalArgumentException.class.getName(), ((Map<?, ?>) invokes.get("/boom").getResponse()).get("class"));
        List<InvokeLog> secondary = mongoTemplate.findAll(InvokeLog.class, "SecondaryInvokeLog_QueryDTO");
        assertTrue(secondary.stream().anyMatch(i -> i.getApi().equals("/beat") && i.getUuid().equals("invoke-logs")));
    }

    @Test
    void contextOnLogs() throws Exception {
        nextUuid = "context-logs";
        controller.annotated("s1");
        OperationLog log = logs("context-logs", OperationLog.class).get(0);
        assertEquals(ImmutableMap.builder().put("channel", "web").put("tier", "gold").put("value", 5)
                .put("tenant", "t1").put("shop", "s1").put("extra", "e").build(), log.getContext());
        // Context index entries take the form key:value.
        assertTrue(log.getContextIndex().containsAll(ImmutableList.of("shop:s1", "tenant:t1", "channel:web")));
        LogQueryDTO query = new LogQueryDTO();
        // Querying by a context value finds the log written by annotated().
        query.setContext(ImmutableMap.of("value", 5));
        assertEquals("annotated", LogQueryFacade.queryOperation(query).getLeft().get(0).getNote());
        nextUuid = "enum-context";
        controller.formatted();
        assertEquals("STRING", logs("enum-context", OperationLog.class).get(0).getContext().get("shape"));
    }

    @Test
    void asyncWorkJoinsTheTask() throws Exception {
        nextUuid = "async-logs";
        service.async();
        assertEquals(ImmutableList.of("async invoked", "caller ran", "exploited", "then released"), notes("async-logs"));
    }

    @Test
    void pluginsGiveUuidAndLocale() throws Exception {
        // A one-element array, so the anonymous plugin can pass the locale out to the test.
        Locale[] received = new Locale[1];
        try {
            // Built only for its effect on registration; the finally block resets I18n.PLUGIN so
            // later tests do not see it.
            new I18nLogPlugin() {
                @Override
                public Locale sessionLocale() {
                    return Locale.FRENCH;
                }

                @Override
                public void localCallback(Locale sessionLocale) {
                    received[0] = sessionLocale;
                }
            };
            // The test expects nothing stored under the uuid short and a replacement uuid of at
            // least 8 characters for the Order:3 logs.
            nextUuid = "short";
            controller.place("3", 1);
            nextUuid = "plugins";
            controller.place("4", 1);
            logs("plugins", StackLog.class);
        } finally {
            I18n.PLUGIN = null;
        }
        assertEquals(Locale.FRENCH, received[0]);
        assertTrue(IBackend.Helper.current().queryList(uuid("short"), StackLog.class).isEmpty());
        QueryDTO query = new QueryDTO();
        query.setModelId("Order:3");
        String uuid = IBackend.Helper.current().queryList(query, OperationLog.class).get(0).getUuid();
        assertNotEquals("short", uuid);
        assertTrue(uuid.length() >= 8);
    }

    @Test
    void errorsTheCodeChecks() {
        // Each check pins an error the code raises itself: a null query, a null note, a missing
        // backend, and acquire outside any traced call, which returns null.
        assertEquals("入参LogQueryDTO不能为空", assertThrows(NullPointerException.class, () -> LogQueryFacade.queryDetail(null)).getMessage());
        assertThrows(NullPointerException.class, () -> LogHelper.logOperation(null));
        IBackend backend = IBackend.Helper.backend;
        // The static backend is swapped out and restored in finally so later tests keep the
        // configured one.
        IBackend.Helper.backend = null;
        try {
            assertEquals("IBackend后端插件未配置", assertThrows(RuntimeException.class, () -> LogQueryFacade.queryOperation(new LogQueryDTO())).getMessage());
        } finally {
            IBackend.Helper.backend = backend;
        }
        assertNull(AsyncTracing.acquire());
    }
}
