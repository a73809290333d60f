package server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server's orders: a plan order at the seed price, its state, and activation cards. An order
 * is paid only through {@link #markOrderPaid}, which stands for the payment service's notice and
 * is called by tests alone; no activation card is valid.
 */
public class PaymentRoutes {

    /** An order of one user for one plan, or for one course when courseId is set. */
    public static class Order {
        public final String loginName;
        public final String planId;
        public final double price;
        public String courseId;
        public volatile boolean paid;

        Order(String loginName, String planId, double price) {
            this.loginName = loginName;
            this.planId = planId;
            this.price = price;
        }
    }

    private final PlatformServer server;
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** The orders by id. */
    public final Map<String, Order> orders = new ConcurrentHashMap<>();

    public PaymentRoutes(PlatformServer server) {
        this.server = server;
        server.route("POST order/plan", args -> {
            JsonObject plan = plan(args.get("plan_id"));
            if (plan == null) {
                return PlatformServer.answer(1, "计划不存在");
            }
            String id = String.valueOf(nextId.getAndIncrement());
            Order order = new Order(args.get("login_name"), args.get("plan_id"), plan.get("price").getAsDouble());
            orders.put(id, order);
            String orderInfo = "out_trade_no=" + id + "&total_amount=" + order.price
                    + "&subject=" + plan.get("name").getAsString();
            return PlatformServer.ok("order_id", id, "price", order.price, "orderInfo", orderInfo);
        });
        server.route("POST order/course", args -> {
            JsonObject course = server.find("courses", args.get("course_id"));
            if (course == null) {
                return PlatformServer.answer(1, "课程不存在");
            }
            String id = String.valueOf(nextId.getAndIncrement());
            Order order = new Order(args.get("login_name"), null, course.get("price").getAsDouble());
            order.courseId = args.get("course_id");
            orders.put(id, order);
            String orderInfo = "out_trade_no=" + id + "&total_amount=" + order.price
                    + "&subject=" + course.get("name").getAsString();
            return PlatformServer.ok("order_id", id, "price", order.price, "orderInfo", orderInfo, "name", course.get("name").getAsString());
        });
        server.route("GET order/query", args -> {
            Order order = orders.get(String.valueOf(args.get("order_id")));
            return order == null ? PlatformServer.answer(1, "订单不存在")
                    : PlatformServer.ok("order_id", args.get("order_id"), "paid", order.paid);
        });
        server.route("POST order/card", args -> plan(args.get("plan_id")) == null
                ? PlatformServer.answer(1, "计划不存在") : PlatformServer.answer(1, "激活卡无效"));
    }

    /** Marks the order paid, as the payment service's notice would, and activates its plan or course. */
    public void markOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        order.paid = true;
        if (order.courseId != null) {
            server.courses.bought.add(order.loginName + "/" + order.courseId);
        } else {
            server.activatedPlans.add(order.loginName + "/" + order.planId);
        }
    }

    private JsonObject plan(String id) {
        return server.find("plans", id);
    }
}
