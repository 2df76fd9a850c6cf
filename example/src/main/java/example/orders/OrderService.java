/*
 * Writes orders with plain JdbcTemplate SQL. After each write it records golog hints through
 * LogHelper: an operation log for the order, and, on a status change, an invoke entry for the
 * notification. When the calls come through the advised proxy, the SQL and the hints fall inside
 * the same traced call.
 */
package example.orders;

import golog.util.LogHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * Orders with plain SQL; golog replays the SQL into detail logs of the Orders model.
 */
@Service
public class OrderService {

    private final JdbcTemplate jdbcTemplate;

    public OrderService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public long create(String customer, BigDecimal amount) {
        // Receives the id that the database generates, because the statement asks for
        // RETURN_GENERATED_KEYS.
        KeyHolder keys = new GeneratedKeyHolder();
        jdbcTemplate.update(conn -> {
            PreparedStatement ps = conn.prepareStatement("insert into orders (customer, amount, status) values (?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, customer);
            ps.setBigDecimal(2, amount);
            // Every new order starts as NEW, which the status convertor in the config maps to a
            // label.
            ps.setString(3, "NEW");
            return ps;
        }, keys);
        // getKey expects a single generated key column, and longValue turns it into the id
        // returned to the controller.
        long id = keys.getKey().longValue();
        LogHelper.logOperation("create order", "Orders", String.valueOf(id));
        return id;
    }

    public void changeStatus(long id, String status) {
        jdbcTemplate.update("update orders set status = ? where id = ?", status, id);
        // Records the notify call with the order id and the new status as its arguments; 0L and
        // "ok" are passed exactly as written.
        LogHelper.logInvoke("notify", "/api/notify/order-status", 0L, "ok", id, status);
        // The operation text includes the raw status; for example, PAID gives "change order status
        // to PAID".
        LogHelper.logOperation("change order status to " + status, "Orders", String.valueOf(id));
    }

}
