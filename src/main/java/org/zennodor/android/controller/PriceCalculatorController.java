/*
 * Meters a trip's fare from a stream of location samples. reset loads an order with its tariffs
 * and the distance and waiting time so far, start arms the meter, and each sum call charges the
 * span since the previous sample, writes the total back into the order and tells the OnChanged
 * listener. Waiting is charged by elapsed time and driving by distance, and detectMotion switches
 * between the two after each sample. pause, resume and stop only change flags and fire
 * OnStartStopListener callbacks. These entry points run under one lock, and the waiting clock
 * lives in the shared MOTION constants rather than in the instance.
 */
package org.zennodor.android.controller;

import android.content.Context;
import android.os.SystemClock;

import org.zennodor.Configs;
import org.zennodor.R;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.PricesHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.EnumConstants;

public class PriceCalculatorController
{
    /**
     * Shared instance; getInstance returns null until setInstance is called.
     */
    private static PriceCalculatorController instance;

    private final Object[] lock = new Object[0];
    /**
     * Speed threshold for non-taxi car types, compared against speeds read in kilometre units;
     * taxis derive their threshold from the tariffs instead.
     */
    private final double MIN_SPEED;

    private LocationHolder lastLocation;

    private double price = 0;
    private double extPrice = 0;
    /**
     * Waiting tariff per hour: getPrice charges the waiting duration in seconds times stillPrice
     * over 3600.
     */
    private double stillPrice = 0;
    private double minTripPrice = 0;
    /**
     * Milliseconds without a usable speed after which a driving trip falls back to waiting; it is
     * set in start.
     */
    private int stillDelay;

    /**
     * Accumulated fare before the minimum-trip floor, which getTotalPrice applies.
     */
    private double totalPrice = 0;
    private boolean isNonTaxi = false;

    /**
     * Seconds of waiting and metres driven; reset seeds them from the order and getPrice adds to
     * them.
     */
    private double drivingStillTime = 0;
    private double drivingDistance = 0;

    private OrderHolder order = null;
    private MOTION motion = MOTION.STILL;

    private boolean isRunning = false;
    private boolean isPaused = false;

    private OnStartStopListener onStartStop;
    private OnChanged onChanged;

    public static PriceCalculatorController getInstance() {
        return instance;
    }

    public static void setInstance(PriceCalculatorController instance) {
        PriceCalculatorController.instance = instance;
    }

    public PriceCalculatorController(Context context) {
        this.MIN_SPEED = context.getResources().getInteger(R.integer.min_speed);
    }

    public double getDrivingStillTime() {
        return drivingStillTime;
    }

    public double getDrivingDistance() {
        return drivingDistance;
    }

    public OrderHolder getOrder() {
        return order;
    }

    public MOTION getMotion() {
        return motion;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public OnStartStopListener getOnStartStop() {
        return onStartStop;
    }

    public void setOnStartStop(OnStartStopListener onStartStop) {
        this.onStartStop = onStartStop;
    }

    public OnChanged getOnChanged() {
        return onChanged;
    }

    public void setOnChanged(OnChanged onChanged) {
        this.onChanged = onChanged;
    }

    public void start() {
        synchronized (lock) {
            if (order != null && !isRunning) {
                // The GPS interval is scaled by 1.5 and rounded up to whole seconds: a 3000 ms
                // interval gives 4.5 s, which ceils to 5 s, so 5000 ms.
                this.stillDelay = (int) Math.ceil((Configs.getDriverOrderGpsDelay() / 1000.0F) * 1.5) * 1000;
                this.isRunning = true;

                if (onStartStop != null) {
                    onStartStop.onStart(this);
                }
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            if (order != null) {
                if (!isPaused) {
                    this.isPaused = true;

                    if (onStartStop != null) {
                        onStartStop.onPause(this);
                    }
                }
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (order != null) {
                if (isPaused) {
                    this.isPaused = false;
                    // Neither the time nor the way covered while paused is charged: waiting counts
                    // from now, and the next sample is its own predecessor.
                    resetMotion();
                    this.lastLocation = null;

                    if (onStartStop != null) {
                        onStartStop.onResume(this);
                    }
                }
            }
        }
    }

    /**
     * Expects reset to have supplied an order; the running total is reloaded from the order's
     * stored price, which sum keeps at the floored total.
     */
    public void stop(boolean reset) {
        synchronized (lock) {
            this.isRunning = false;
            this.totalPrice = order.getPrice();

            if (onStartStop != null) {
                onStartStop.onStop(this);
            }

            // With reset false the order stays, so getOrder still returns it after stopping.
            if (reset) {
                this.order = null;
            }
        }
    }

    public void reset(OrderHolder order, LocationHolder location) {
        synchronized (lock) {
            this.isRunning = false;
            this.isPaused = false;

            // Both motion clocks restart now, so waiting that happened before this call is never
            // charged.
            resetMotion();
            setMotion(MOTION.STILL);

            this.drivingStillTime = order.getDrivingStillTime();
            this.drivingDistance = order.getDrivingDistance();
            this.lastLocation = location;
            this.order = order;

            // Non-taxi orders charge waiting time and distance on every sample, whatever the
            // motion.
            this.isNonTaxi = order.getCarType().isNonTaxi();
            setPrices(order, order.getPrices());

            notifyOnChanged();
        }
    }

    /**
     * Charges one location sample. Samples less accurate than the configured maximum add no
     * distance and leave speed at -1, which detectMotion reads as unknown.
     */
    public void sum(LocationHolder location) {
        synchronized (lock) {
            if (isRunning && !isPaused) {
                double distance = 0;
                double speed = -1;

                // The first sample after start, resume or a reset without a location serves as its
                // own predecessor, so it adds zero distance.
                if (lastLocation == null) {
                    lastLocation = location;
                }

                if (location != null && location.getAccuracy() <= Configs.getGpsServiceMaxAccuracy()) {
                    lastLocation = new LocationHolder(location.getLocation(), lastLocation.getLocation(), location.isCurrentCity(), location.isGPSFix(), location.getGpsSatellites());

                    // Distance counts only when both ends of the step pass the accuracy check.
                    if (lastLocation.getLastLocation().getAccuracy() <= Configs.getGpsServiceMaxAccuracy()) {
                        distance = lastLocation.getDistanceTo();
                    }

                    speed = lastLocation.getSpeed(EnumConstants.UNITS.KILOMETERS);
                }

                if (order != null) {
                    if (isNonTaxi) {
                        totalPrice += getPrice(MOTION.STILL, 0);
                        totalPrice += getPrice(MOTION.DRIVE, distance);
                    } else {
                        // Taxis charge by the motion found on the previous sample: while STILL,
                        // the distance of this step is neither charged nor added to
                        // drivingDistance.
                        totalPrice += getPrice(motion, distance);
                    }

                    // The order always holds the floored total.
                    order.setPrice(getTotalPrice());
                    // Motion is detected after charging, so a new mode takes effect from the next
                    // sample.
                    detectMotion(speed);
                    notifyOnChanged();
                } else {
                    // Without an order the meter switches itself off.
                    this.isRunning = false;
                }
            }
        }
    }

    public double getTotalPrice() {
        // Example: 32.4 accumulated against a 50 minimum reports 50.
        return Math.max(totalPrice, minTripPrice);
    }

    /**
     * Returns the waiting rate per minute, or the driving rate per kilometre for the current zone,
     * for display.
     */
    public double getFare(MOTION motion) {
        if (motion == MOTION.STILL) {
            return stillPrice / 60;
        } else if (isCurrentCity()) {
            return price;
        } else {
            return extPrice;
        }
    }

    public void notifyOnChanged() {
        if (onChanged != null) {
            onChanged.onChanged(motion, getTotalPrice(), getDrivingDistance(), getDrivingStillTime());
        }
    }

    private void setPrices(OrderHolder order, PricesHolder prices) {
        this.price = prices.getPrice();
        this.extPrice = prices.getExternalPrice();
        this.stillPrice = prices.getStillPrice();
        this.minTripPrice = prices.getMinTripPrice();

        if (order.getPrice() > 0) {
            // A stored price at or below the minimum is dropped to 0 so that the floor in
            // getTotalPrice shows instead; for example, 30 against a 50 minimum reads back as 50.
            // A larger stored price, as on a resumed trip, carries on from where it was.
            this.totalPrice = order.getPrice() > minTripPrice ? order.getPrice() : 0;
        } else {
            // A fresh order starts at the boarding price, plus the group surcharge for group
            // orders.
            this.totalPrice = prices.getBoardingPrice();

            if (order.isGroup()) {
                this.totalPrice += prices.getGroupPrice();
            }
        }
    }

    private void setMotion(MOTION motion) {
        this.motion = motion;
        // Stamping the constant's time here is what starts the STILL waiting clock at the moment
        // of the switch.
        this.motion.setTime(SystemClock.elapsedRealtime());
    }

    private void detectMotion(double speed) {
        // Each fast sample stamps DRIVE again, so DRIVE's time marks the last sample at or above
        // the threshold.
        if (speed >= getMinSpeed()) {
            setMotion(MOTION.DRIVE);
        } else if (motion == MOTION.DRIVE) {
            // A measured slow speed drops to STILL at once; an unknown speed of -1 does so only
            // after stillDelay has passed since the last fast sample.
            if (speed >= 0 || motion.getTime() + stillDelay <= SystemClock.elapsedRealtime()) {
                setMotion(MOTION.STILL);
            }
        }
    }

    private void resetMotion() {
        MOTION.DRIVE.setTime(SystemClock.elapsedRealtime());
        MOTION.STILL.setTime(SystemClock.elapsedRealtime());
    }

    private double getPrice(MOTION motion, double distance) {
        if (motion == MOTION.STILL) {
            long currentTime = SystemClock.elapsedRealtime();
            // Seconds since the STILL clock was last stamped; the clock then moves to now, so the
            // next call charges only new time.
            double duration = (currentTime - motion.getTime()) / 1000.0d;
            motion.setTime(currentTime);
            drivingStillTime += duration;

            // The hourly rate is prorated: 30 s at a stillPrice of 120 gives 30 * 120 / 60 / 60 =
            // 1.0.
            return ((duration * stillPrice / 60.0d) / 60.0d);
        } else {
            drivingDistance += distance;

            // Metres are converted to kilometres and multiplied by the in-city or out-of-city
            // rate: 500 m at 40 gives 20.
            return (distance / 1000.0d) *
                    (isCurrentCity() ? price : extPrice);
        }
    }

    private double getMinSpeed() {
        if (isNonTaxi) {
            return MIN_SPEED;
        } else {
            // This is the break-even speed at which an hour of driving earns what an hour of
            // waiting does: a stillPrice of 120 and a price of 40 give 3, so slower movement bills
            // as waiting.
            return stillPrice / (isCurrentCity() ? price : extPrice);
        }
    }

    private boolean isCurrentCity() {
        // Without any location the in-city tariff applies.
        return lastLocation == null || lastLocation.isCurrentCity();
    }

    /**
     * Enum constants are single instances, so their timestamps are shared by every controller.
     */
    public enum MOTION {
        DRIVE, STILL;

        private long time;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    public interface OnStartStopListener {
        void onStart(PriceCalculatorController calculator);
        void onPause(PriceCalculatorController calculator);
        void onResume(PriceCalculatorController calculator);
        void onStop(PriceCalculatorController calculator);
    }

    public interface OnChanged {
        void onChanged(MOTION motion, double totalPrice, double distance, double stillTime);
    }
}
