// Stand-in for an order in the dispatch server's state: "data" is what the app gets (OrderHolder's JSON names),
// the other fields stay on the server.
package dispatch;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class Order {
    public static final long ORDER_NEW = 1, ORDER_IN_PROGRESS = 2, CLIENT_BOARDED = 4, CLIENT_RELEASED = 8,
            ORDER_CANCELED = 16, CANCELED_BY_CLIENT = 32, NEAR_CLIENT = 64, TAKED = 128;
    static final long STATES = ORDER_NEW | ORDER_IN_PROGRESS | CLIENT_BOARDED | CLIENT_RELEASED | ORDER_CANCELED;

    final JsonObject data;
    /** The driver the order was offered to (null for prior orders, which every driver sees). */
    String offeredTo;
    /** The driver who took it. */
    String driver;
    final Set<String> hiddenBy = new HashSet<>();
    String code;
    long codeExpires;
    double couponDiscount;
    String couponCode;
    String paymentType;
    Integer cancelReasonId;
    Integer encourageReasonId;
    Integer codeFailureReasonId;
    JsonObject releaseAddress;
    long finishedTime;
    /** A finished order goes out once more in the driver's list, so the app sees its end. */
    boolean endSent;

    Order(JsonObject data) {
        this.data = data;
    }

    public String getId() {
        return data.get("id").getAsString();
    }

    public long getStatus() {
        return data.get("status").getAsLong();
    }

    void setStatus(long status) {
        data.addProperty("status", status);
    }

    /** The one state bit (ORDER_NEW .. ORDER_CANCELED); the highest one wins. */
    public long getState() {
        return Long.highestOneBit(getStatus() & STATES);
    }

    /** Moves to a new state bit and keeps the flag bits. */
    void setState(long state) {
        setStatus((getStatus() & ~STATES) | state);
    }

    public boolean isPrior() {
        return data.has("prior") && data.get("prior").getAsBoolean();
    }

    public boolean isFinished() {
        long state = getState();
        return state == ORDER_CANCELED || (state == CLIENT_RELEASED && isPayConfirmed());
    }

    public boolean isPayConfirmed() {
        return data.has("payConfirmed") && data.get("payConfirmed").getAsBoolean();
    }

    public String getDriver() {
        return driver;
    }

    /** The code last sent to the client's phone (null before CodeSend). */
    public String getCode() {
        return code;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public Integer getCancelReasonId() {
        return cancelReasonId;
    }

    public double getPrice() {
        return data.has("price") ? data.get("price").getAsDouble() : 0;
    }

    /** A copy of what the app gets. */
    public JsonObject getData() {
        return data.deepCopy();
    }
}
