/*
 * Exposes orders over REST. Create and status-change requests go to OrderService, whose calls the
 * golog advisor intercepts. The logs endpoint reads one order's detail logs and operation logs
 * back through LogQueryFacade and returns both pages together in one map.
 */
package example.orders;

import golog.plugin.LogQueryFacade;
import golog.plugin.model.LogQueryDTO;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrderController {

    private final OrderService orderService;

    private final LogQueryFacade<Map<String, Object>> logQueryFacade;

    public OrderController(OrderService orderService, LogQueryFacade<Map<String, Object>> logQueryFacade) {
        this.orderService = orderService;
        this.logQueryFacade = logQueryFacade;
    }

    @PostMapping("/orders")
    public long create(@RequestParam String customer, @RequestParam BigDecimal amount) {
        return orderService.create(customer, amount);
    }

    @PutMapping("/orders/{id}/status")
    public void changeStatus(@PathVariable long id, @RequestParam String status) {
        orderService.changeStatus(id, status);
    }

    /**
     * The detail and operation logs golog wrote for the order.
     */
    @GetMapping("/orders/{id}/logs")
    public Map<String, Object> logs(@PathVariable long id) {
        LogQueryDTO query = new LogQueryDTO();
        query.setModelName("Orders");
        // The model id joins the model name and the order id; for example, order 42 is queried as
        // "Orders:42".
        query.setModelId("Orders:" + id);
        Map<String, Object> ret = new LinkedHashMap<>();
        // Both queries use the same DTO. The result lists "details" before "operations", and each
        // value is a page map built by the facade bean.
        ret.put("details", logQueryFacade.queryDetailByPage(query));
        ret.put("operations", logQueryFacade.queryOperationByPage(query));
        return ret;
    }

}
