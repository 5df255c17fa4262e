/*
 * Reads an order's status number as bit flags. has() tests that every bit of a flag's value is
 * set. getCurrent scans STATES from canceled down to in-progress and returns the first one
 * present, and getCurrentEncourage does the same over ENCOURAGES. Adapter makes Gson read and
 * write the object as a bare long.
 */
package org.zennodor.android.holder.order;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.zennodor.protocol.ConstantsProtocol.ORDER_STATUS;

/**
 * An order's raw status: a bit mask of one state bit and flag bits (ConstantsProtocol.ORDER_STATUS).
 * In JSON it is the plain number.
 */
@JsonAdapter(OrderStatusHolder.Adapter.class)
public class OrderStatusHolder {
    /**
     * Latest state first, so when several state bits are set getCurrent returns the furthest one;
     * e.g. a status with both the CLIENT_BOARDED and CLIENT_RELEASED bits gives CLIENT_RELEASED.
     */
    private static final ORDER_STATUS[] STATES = {ORDER_STATUS.ORDER_CANCELED, ORDER_STATUS.CLIENT_RELEASED,
            ORDER_STATUS.CLIENT_BOARDED, ORDER_STATUS.ORDER_IN_PROGRESS};
    /**
     * ENCOURAGE_2 is tested first, so a status carrying both steps reports ENCOURAGE_2.
     */
    private static final ORDER_STATUS[] ENCOURAGES = {ORDER_STATUS.ENCOURAGE_2, ORDER_STATUS.ENCOURAGE_1};

    private long status;

    public OrderStatusHolder(long status) {
        this.status = status;
    }

    public long get() {
        return status;
    }

    public void set(long status) {
        this.status = status;
    }

    private boolean has(ORDER_STATUS flag) {
        // All of the flag's bits must be present, not just any one of them.
        return (status & flag.getValue()) == flag.getValue();
    }

    /**
     * The highest state bit set; ORDER_NEW when no later state is set.
     */
    public ORDER_STATUS getCurrent() {
        for (ORDER_STATUS state : STATES) {
            if (has(state)) {
                return state;
            }
        }
        // ORDER_NEW is never tested as a bit; it is what is left when none of the four state bits
        // is set.
        return ORDER_STATUS.ORDER_NEW;
    }

    /**
     * The highest encourage step set, or the given value when there is none.
     */
    public long getCurrentEncourage(long defaultValue) {
        for (ORDER_STATUS encourage : ENCOURAGES) {
            if (has(encourage)) {
                return encourage.getValue();
            }
        }
        return defaultValue;
    }

    public boolean isEncourage() {
        return isEncourage1() || isEncourage2();
    }

    public boolean isEncourage1() {
        return has(ORDER_STATUS.ENCOURAGE_1);
    }

    public boolean isEncourage2() {
        return has(ORDER_STATUS.ENCOURAGE_2);
    }

    public boolean isNearClient() {
        return has(ORDER_STATUS.NEAR_CLIENT);
    }

    public boolean isCanceledByClient() {
        return has(ORDER_STATUS.CANCELED_BY_CLIENT);
    }

    public boolean isTaked() {
        return has(ORDER_STATUS.TAKED);
    }

    public boolean isOrderNew() {
        return getCurrent() == ORDER_STATUS.ORDER_NEW;
    }

    public boolean isOrderInProgress() {
        return getCurrent() == ORDER_STATUS.ORDER_IN_PROGRESS;
    }

    public boolean isClientBoarded() {
        return getCurrent() == ORDER_STATUS.CLIENT_BOARDED;
    }

    public static class Adapter extends TypeAdapter<OrderStatusHolder> {
        @Override
        public void write(JsonWriter out, OrderStatusHolder value) throws IOException {
            out.value(value.get());
        }

        @Override
        public OrderStatusHolder read(JsonReader in) throws IOException {
            // A JSON null or a token that cannot be parsed as a long makes nextLong throw.
            return new OrderStatusHolder(in.nextLong());
        }
    }
}
