package org.zennodor.protocol;

/**
 * Values shared with the dispatch server. An order status is a bit mask: one state bit
 * (ORDER_NEW .. ORDER_CANCELED) combined with the flag bits below it.
 */
public class ConstantsProtocol {

    public enum ORDER_STATUS {
        ORDER_NEW(1),
        ORDER_IN_PROGRESS(2),
        CLIENT_BOARDED(4),
        CLIENT_RELEASED(8),
        ORDER_CANCELED(16),
        CANCELED_BY_CLIENT(32),
        NEAR_CLIENT(64),
        TAKED(128),
        // Encourage steps are powers of two from 512 on; 256 means no step yet (OrderHelper).
        ENCOURAGE_1(512),
        ENCOURAGE_2(1024);

        private final long value;

        ORDER_STATUS(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum PAYMENT_TYPE {
        STANDARD,
        CLIENT_COMPANY,
        COUPON
    }
}
