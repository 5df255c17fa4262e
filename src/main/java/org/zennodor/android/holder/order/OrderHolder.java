package org.zennodor.android.holder.order;

import android.os.SystemClock;

import com.prilevel.androidtools.json.Exclude;

import org.zennodor.Configs;
import org.zennodor.android.holder.AddressHolder;
import org.zennodor.android.holder.CarTypeHolder;
import org.zennodor.android.holder.PricesHolder;
import org.zennodor.android.holder.ReasonHolder;
import org.zennodor.protocol.ConstantsProtocol.ORDER_STATUS;

import lombok.Getter;
import lombok.Setter;

/**
 * An order as the server sends it (field names are the JSON names), plus the driver's local state,
 * which is not serialized. Times are epoch ms, distances metres, still time seconds.
 */
@Getter
@Setter
public class OrderHolder {
    private String id;
    private OrderStatusHolder status = new OrderStatusHolder(0);
    private double price;
    private double priceLeft;
    private double drivingDistance;
    private double drivingStillTime;
    private PricesHolder prices = new PricesHolder();
    private CarTypeHolder carType;
    private boolean isGroup;
    private int tripDistance;
    private TripData tripData;
    private double approximatePrice;
    private double multiplier;
    private boolean isPenalty;
    private boolean isPrior;
    private AddressHolder addressFrom = new AddressHolder();
    private AddressHolder addressTo;
    private String comments = "";
    private int attributes;
    private long takeTime;
    private int timeToArrive;
    private long arrivalTime;
    private ReasonHolder cancelReason;
    /**
     * Device id of the driver who reserved this prior order; "" when unreserved.
     */
    private String deviceId = "";
    private String phone;
    private boolean isClientCompany;
    private boolean isPayConfirmed;

    /**
     * In SystemClock.elapsedRealtime().
     */
    @Exclude
    private long encourageSendTime;
    /**
     * End of the confirm-code window, in SystemClock.elapsedRealtime().
     */
    @Exclude
    private long codeTime;
    @Exclude
    private boolean isSelected;
    @Exclude
    private boolean isOpenNavigation;
    @Exclude
    private boolean isShowFullPaymentTypes;

    /**
     * Accepted and not finished: driving to the client, client aboard, or released and not yet paid.
     */
    public boolean isActive() {
        ORDER_STATUS current = status.getCurrent();
        return current == ORDER_STATUS.ORDER_IN_PROGRESS || current == ORDER_STATUS.CLIENT_BOARDED
                || (current == ORDER_STATUS.CLIENT_RELEASED && !isPayConfirmed);
    }

    public boolean isCompleted() {
        ORDER_STATUS current = status.getCurrent();
        return current == ORDER_STATUS.CLIENT_RELEASED || current == ORDER_STATUS.ORDER_CANCELED;
    }

    /**
     * Starts the confirm-code window of Configs.getCodeExpireDelay() seconds.
     */
    public void setCodeTime() {
        setCodeTime(Configs.getCodeExpireDelay() * 1000L);
    }

    /**
     * Sets the ms left of the confirm-code window; 0 or less means expired.
     */
    public void setCodeTime(long timeLeft) {
        codeTime = SystemClock.elapsedRealtime() + timeLeft;
    }

    /**
     * Ms left of the confirm-code window; 0 or less when expired or never started.
     */
    public long getCodeTime() {
        return codeTime == 0 ? 0 : codeTime - SystemClock.elapsedRealtime();
    }

    /**
     * Estimated trip; duration in seconds.
     */
    @Getter
    public static class TripData {
        private long duration;
    }
}
