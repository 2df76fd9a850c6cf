/*
 * Checks QueryDTO's null-safe paging helpers and that one query DTO type works with every log
 * repository. An in-memory mongo-java-server backs a MongoTemplate, and a DatabaseImpl is built
 * for each log class. After TracingTestConfig.awaitIndexes() returns, inserts and a modelId query
 * run against the operation-log repository.
 */
package golog.model;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import golog.TracingTestConfig;

import valrara.DatabaseImpl;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogDatabasesTest {

    @Test
    void pageOfQueryIsNullSafe() {
        // A null query falls back to the class defaults instead of throwing.
        assertEquals(QueryDTO.DEFAULT_PAGE_NO, QueryDTO.pageNo(null));
        assertEquals(QueryDTO.DEFAULT_PAGE_SIZE, QueryDTO.pageSize(null));
        QueryDTO query = new QueryDTO();
        query.setPageNo(3);
        assertEquals(3, QueryDTO.pageNo(query));
        // Setting only the page number leaves the size at its default, so each field defaults on
        // its own.
        assertEquals(QueryDTO.DEFAULT_PAGE_SIZE, QueryDTO.pageSize(query));
    }

    @Test
    void everyLogIsAcceptedWithQueryDTO() {
        // The server lives only in memory for this test, and the finally block shuts it down even
        // when an assertion fails.
        MongoServer server = new MongoServer(new MemoryBackend());
        try {
            // bind() gives the address of the in-memory server, the client connects there, and the
            // database is named golog.
            MongoTemplate template = new MongoTemplate(new MongoClient(new ServerAddress(server.bind())), "golog");
            new DatabaseImpl<>(template, ModelPO.class, QueryDTO.class);
            DatabaseImpl<OperationLog, QueryDTO> operations = new DatabaseImpl<>(template, OperationLog.class, QueryDTO.class);
            new DatabaseImpl<>(template, ActionLog.class, QueryDTO.class);
            new DatabaseImpl<>(template, DetailLog.class, QueryDTO.class);
            new DatabaseImpl<>(template, ModelLog.class, QueryDTO.class);
            new DatabaseImpl<>(template, StackLog.class, QueryDTO.class);
            new DatabaseImpl<>(template, InvokeLog.class, QueryDTO.class);
            // All repositories are built first, and this wait comes before any insert.
            TracingTestConfig.awaitIndexes();

            OperationLog log = new OperationLog();
            log.setModelName("Order");
            log.setModelId("Order:1");
            operations.insert(log);
            // A second log with another modelId and no model name proves the query filters: only
            // Order:1 matches, giving size 1.
            OperationLog other = new OperationLog();
            other.setModelId("Order:2");
            operations.insert(other);
            QueryDTO query = new QueryDTO();
            query.setModelId("Order:1");
            assertEquals(1, operations.query(query).size());
            assertEquals("Order", operations.query(query).get(0).getModelName());
        } finally {
            server.shutdown();
        }
    }
}
