package org.zennodor.android.holder.order;

import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.prilevel.androidtools.tools.JsonBuilders;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.zennodor.android.StaticVariables;

/**
 * The driver's orders by id. The socket thread writes them while screens read them.
 */
public class OrdersHolder {
    /**
     * Active orders first, then the furthest state, then the earliest arrival.
     */
    private static final Comparator<OrderHolder> ORDER = Comparator.comparing(OrderHolder::isActive).reversed()
            .thenComparing(order -> order.getStatus().getCurrent().getValue(), Comparator.reverseOrder())
            .thenComparingLong(OrderHolder::getArrivalTime);

    private final Map<String, OrderHolder> orders = new ConcurrentHashMap<>();

    public OrderHolder get(String id) {
        return id == null ? null : orders.get(id);
    }

    /**
     * Replaces the orders with the given order objects. An order already held is updated in place
     * (its local fields kept), as screens keep a reference to it.
     */
    public synchronized void set(JsonArray list) {
        Map<String, OrderHolder> received = new ConcurrentHashMap<>();
        for (JsonElement element : list) {
            OrderHolder held = get(element.getAsJsonObject().get("id").getAsString());
            Gson gson = JsonBuilders.getInstance().getDefault()
                    .registerTypeAdapter(OrderHolder.class, (InstanceCreator<OrderHolder>) type -> held != null ? held : new OrderHolder())
                    .create();
            OrderHolder order = gson.fromJson(element, OrderHolder.class);
            received.put(order.getId(), order);
        }
        orders.keySet().retainAll(received.keySet());
        orders.putAll(received);
    }

    public List<OrderHolder> getSorted() {
        return orders.values().stream().sorted(ORDER).collect(Collectors.toList());
    }

    public List<OrderHolder> getActiveSorted() {
        return orders.values().stream().filter(OrderHolder::isActive).sorted(ORDER).collect(Collectors.toList());
    }

    /**
     * Prior orders still open for taking.
     */
    public long getPriorCount() {
        return orders.values().stream().filter(order -> order.isPrior() && order.getStatus().isOrderNew() && !order.getStatus().isTaked()).count();
    }

    public OrderHolder remove(String id) {
        return orders.remove(id);
    }

    /**
     * Marks the order as reserved by this device.
     */
    public void addReserved(String id) {
        OrderHolder order = get(id);
        if (order != null) {
            order.setDeviceId(StaticVariables.getDriver().getDeviceId());
        }
    }

    public void removeReserved(String id) {
        OrderHolder order = get(id);
        if (order != null) {
            order.setDeviceId("");
        }
    }
}
