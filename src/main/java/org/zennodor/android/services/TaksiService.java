/*
 * Runs a sticky foreground service that gathers device positions and streams them over a TCP
 * client to a server. Positions come from the platform GPS provider while enough satellites are in
 * the fix and from the fused provider otherwise; each accepted point goes to the map, the shared
 * price calculator and a filter that decides whether to send it. A background thread polls
 * connection and GPS quality every 200 ms and turns each change of status into a foreground
 * notification, a listener callback and possibly a new location request interval. Socket callbacks
 * drive the session: connect sends an initialize query, a successful initialize resends order
 * status and stored points, and result codes either stop the service or refresh the token and
 * reconnect after a delay. Bound clients reach the instance through the binder, and map views get
 * points through LocationSource.
 */
package org.zennodor.android.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prilevel.androidtools.Logger;
import com.prilevel.androidtools.helper.ConnectivityHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.prilevel.androidtools.oauth2.OAuthResponse;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zennodor.BuildConfigHelper;
import org.zennodor.Configs;
import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.StatusCodes;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.TCPClient;
import org.zennodor.android.activity.MainActivity;
import org.zennodor.android.controller.OAuthController;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.holder.CityHolder;
import org.zennodor.android.holder.CurrentCityHolder;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.interfaces.OnServiceStatusChanged;
import org.zennodor.constants.EnumConstants;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.http.oauth.OAuthAnswer;
import org.zennodor.protocol.QueryProtocol;

public class TaksiService extends Service implements LocationSource {
    /**
     * Action of the app-internal broadcast that triggers a dashboards request over the current
     * socket interfaces; onCreate registers the receiver as not exported.
     */
    public static final String NEWS_RECEIVED = "org.taxiltdriver.android.services.NEWS_RECEIVED";
    private final DriverHolder driver = StaticVariables.getDriver();
    //sat
    private int gpsServiceDistance = 0;
    /**
     * The GPS defaults below are overwritten in onCreate from resources; the delay is in
     * milliseconds and the distance in meters, and both feed the platform and fused requests.
     */
    private int gpsServiceDelay = 10000;
    private int gpsBadLocationCountMax = 3;
    private int gpsSatelliteCountMin = 4;
    private int gpsServiceMaxAccuracy = 30;
    /**
     * Counts consecutive bad fixes. It starts at the maximum, so the status thread cannot reach
     * DONE until one good location resets it to 0.
     */
    private int gpsBadLocationCount = 3;
    /**
     * Both satellite counts are written by the GNSS status callback and read by isGPSFix and by
     * every outgoing point.
     */
    private int gpsFixInSatellites = 0;
    private int gpsTotalSatellites = 0;
    private final TaksiServiceBinder binder = new TaksiServiceBinder();
    private LocationManager locationManager;
    private FusedLocationProviderClient locationClient;
    private LocationChangedListener locationChangedListener;
    private LocationCallback locationClientListener;
    private OnLocationChangedListener onLocationChangedListener;
    private LocationListener onMyLocationChanged;
    /**
     * Keeps the last point it handled, which is the baseline for deciding whether the next one is
     * worth sending.
     */
    private GPSDataRunner gpsDataRunner = new GPSDataRunner();
    private TCPClient tcpClient = null;
    private SocketClientInterfaces<String> socketClientInterfaces = new SocketClientInterfaces<>();
    /**
     * Copy-on-write, so the status thread can iterate while bound clients add or remove listeners.
     */
    private List<OnServiceStatusChanged> onServiceStatusChanged = new CopyOnWriteArrayList<>();

    /**
     * Bound to the looper of the thread that constructs the service, which for a Service is the
     * main thread; restarts and location requests are posted here.
     */
    private Handler timeHandler = new Handler(Looper.myLooper());

    private PriceCalculatorController priceCalculator;
    private LocationHolder location;
    private ConnectivityManager connectivityManager;
    /**
     * Updated by GetCityProtocol answers and read through isCurrentCity().
     */
    private boolean isCurrentCity = true;
    /**
     * Guards waitForStatus so at most one status thread polls at a time.
     */
    private boolean isCheckingStatus = false;
    /**
     * Set in onDestroy and checked by the status thread, posted requests, the replay thread and
     * setSocketServerInterfaces, so none of them act on a closing service.
     */
    private boolean isClosing = false;
    /**
     * Last status shown; null until the status thread first reports a change.
     */
    private EnumConstants.SERVICE_STATUS status;
    private BroadcastReceiver newsReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the field, so it always targets the interfaces most recently set through
            // setSocketServerInterfaces.
            Functions.getInstance().getDashboards(context, socketClientInterfaces, null, null, 0);
        }
    };
    /**
     * A single instance so clientServerResult and startClientServer can cancel a pending restart
     * before scheduling or starting another.
     */
    private Runnable doRestartClientServer = () -> {
        startClientServer();
    };
    //sat
    private GnssStatus.Callback satelliteListener = new GnssStatus.Callback() {
        @Override
        public void onStopped() {
            // Acts only when GPS location is switched off: the last point is marked with accuracy
            // 999, sent at once with the running order's id, and the bad count is forced to the
            // maximum so the status thread reports NO_GPS.
            if (!ConnectivityHelper.isGpsLocationEnabled(TaksiService.this)) {
                if (location != null)
                    location.setAccuracy(999);

                if (priceCalculator.isRunning() && !priceCalculator.isPaused())
                    gpsDataRunner.execute(location, true, priceCalculator.getOrder().getId());

                gpsBadLocationCount = gpsBadLocationCountMax;
                waitForStatus();
            }
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts only satellites used in the fix; for example 12 visible with 5 used gives
            // total 12 and fix 5, which is a GPS fix when the minimum is 4.
            gpsTotalSatellites = status.getSatelliteCount();
            int satellites = 0;
            for (int i = 0; i < gpsTotalSatellites; i++)
                if (status.usedInFix(i))
                    satellites++;

            gpsFixInSatellites = satellites;
        }
    };
    private SocketClientInterfaces.OnSocketClientAnswered<?> onSocketServerInitialized = new SocketClientInterfaces.OnSocketClientAnswered<Object>() {
        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Object> answer) {
            // After the server answers the initialize query, a logged-in driver with a city id
            // above 0 gets order status, the stored points and a forced send of the current
            // position; anyone else has the listener stopped.
            if (driver.isLoggedIn(TaksiService.this) && driver.getDriverCity().getId() > 0) {
                sendOrderStatus();
                sendLocationsFromDB();
                gpsDataRunner.execute(location, true);
            } else if (tcpClient != null) {
                tcpClient.stopListener();
            }
        }

        @Override
        public void showResults(SocketClientInterfaces.Answer<Object> answer) {
        }
    };
    private SocketClientInterfaces.OnSocketClientAnswered<CurrentCityHolder> onGetCityAnswered = new SocketClientInterfaces.OnSocketClientAnswered<CurrentCityHolder>() {
        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<CurrentCityHolder> answer) {
            CurrentCityHolder result = answer.getResult();
            CityHolder city = driver.getDriverCity();

            // True when the driver's city has no boundaries id, or when the answer's id equals it;
            // a null result keeps the previous value.
            if (result != null)
                isCurrentCity = TextUtils.isEmpty(city.getBoundariesId()) || (result.getId() != null && city.getBoundariesId().equals(result.getId()));
        }

        @Override
        public void showResults(SocketClientInterfaces.Answer<CurrentCityHolder> answer) {
        }
    };

    public TCPClient getTcpClient() {
        return tcpClient;
    }

    public LocationHolder getLocation() {
        return location;
    }

    public void setOnMyLocationChanged(LocationListener onMyLocationChanged) {
        this.onMyLocationChanged = onMyLocationChanged;
    }

    public int getGpsFixInSatellites() {
        return gpsFixInSatellites;
    }

    public int getGpsTotalSatellites() {
        return gpsTotalSatellites;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Reads the GPS settings before anything else, since the listeners and requests built
        // below use them.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        gpsServiceDistance = getResources().getInteger(R.integer.gps_service_distance);
        gpsServiceDelay = getResources().getInteger(R.integer.gps_service_delay);
        gpsBadLocationCountMax = getResources().getInteger(R.integer.gps_bad_location_count_max);
        gpsSatelliteCountMin = getResources().getInteger(R.integer.gps_satellite_count_min);
        //sat
        gpsServiceMaxAccuracy = (int) (Configs.getGpsServiceMaxAccuracy() / 4f * 3f);
        gpsBadLocationCount = gpsBadLocationCountMax;

        // The client shares socketClientInterfaces, so the handlers registered just below receive
        // its answers.
        tcpClient = new TCPClient(this, socketClientInterfaces, false, true);
        priceCalculator = PriceCalculatorController.getInstance();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClientListener = new LocationClientListener();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationChangedListener = new LocationChangedListener();

        socketClientInterfaces.setSocketClientActions(new CustomSocketServerActions(this));
        // The initialize answer goes in through the front variant of the registration, the city
        // answer through the plain one.
        socketClientInterfaces.addOnAnsweredFront("InitializeProtocol", onSocketServerInitialized);
        socketClientInterfaces.addOnAnswered("GetCityProtocol", onGetCityAnswered);

        // Start and resume force-send the current point with the order id and switch both sources
        // to the order delay with distance 0, so updates come by time only; pause and stop
        // force-send a final point and restore the normal delay and distance unless the status is
        // NO_GPS, which keeps the order delay.
        priceCalculator.setOnStartStop(new PriceCalculatorController.OnStartStopListener() {
            @Override
            public void onStart(PriceCalculatorController controller) {
                gpsDataRunner.execute(location, true, controller.getOrder().getId());
                updateLocationRequest(Configs.getDriverOrderGpsDelay(), 0);
            }

            @Override
            public void onPause(PriceCalculatorController controller) {
                onStop(controller);
            }

            @Override
            public void onResume(PriceCalculatorController controller) {
                onStart(controller);
            }

            @Override
            public void onStop(PriceCalculatorController controller) {
                gpsDataRunner.execute(location, true, controller.getOrder().getId());

                if (status != EnumConstants.SERVICE_STATUS.NO_GPS)
                    updateLocationRequest(gpsServiceDelay, gpsServiceDistance);
            }
        });

        ContextCompat.registerReceiver(this, newsReceived, new IntentFilter(NEWS_RECEIVED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // isClosing is set first so the status and replay threads stop and posted location
        // requests register nothing; the socket is closed last.
        super.onDestroy();

        isClosing = true;
        unregisterReceiver(newsReceived);

        gpsFixInSatellites = 0;

        socketClientInterfaces.setSocketClientActions(null);
        socketClientInterfaces.removeOnAnswered("InitializeProtocol", onSocketServerInitialized);
        socketClientInterfaces.removeOnAnswered("GetCityProtocol", onGetCityAnswered);

        if (priceCalculator.isRunning())
            priceCalculator.stop(false);
        // Detached after stopping so the calculator holds no reference to this service.
        priceCalculator.setOnStartStop(null);

        locationManager.unregisterGnssStatusCallback(satelliteListener);
        locationManager.removeUpdates(locationChangedListener);
        locationClient.removeLocationUpdates(locationClientListener);

        closeSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command reissues the fused request, re-registers the GPS listener and GNSS
        // callback, re-arms the status thread (a no-op while one runs), starts the socket listener
        // and resumes the meter for a boarded order; START_STICKY asks the system to recreate the
        // service after it is killed.
        requestLocationUpdates(new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, gpsServiceDelay)
                .setMinUpdateIntervalMillis(gpsServiceDelay)
                .setMinUpdateDistanceMeters(gpsServiceDistance)
                .build());

        addSatelliteListener();
        waitForStatus();
        startClientServer();
        checkPriceCalculatorStatus();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //location map
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Pushes the last known position at once, so the map shows it before the next fix arrives.
        this.onLocationChangedListener = onLocationChangedListener;
        if (location != null)
            showMyLocation(location.getLocation());
    }

    //location map
    @Override
    public void deactivate() {
        onLocationChangedListener = null;
    }

    /**
     * Ignored once closing. Otherwise it moves the actions and both answer handlers onto the new
     * interfaces and hands them to the TCP client, so later answers arrive there.
     */
    public void setSocketServerInterfaces(SocketClientInterfaces<String> socketClientInterfaces) {
        if (!isClosing) {
            this.socketClientInterfaces = socketClientInterfaces;
            socketClientInterfaces.setSocketClientActions(new CustomSocketServerActions(this));
            this.socketClientInterfaces.addOnAnsweredFront("InitializeProtocol", onSocketServerInitialized);
            this.socketClientInterfaces.addOnAnswered("GetCityProtocol", onGetCityAnswered);

            if (tcpClient != null)
                tcpClient.setInterfaces(this.socketClientInterfaces);
        }
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addOnServiceStatusChanged(OnServiceStatusChanged onServiceStatusChanged) {
        if (!this.onServiceStatusChanged.contains(onServiceStatusChanged))
            this.onServiceStatusChanged.add(onServiceStatusChanged);
    }

    public void removeOnServiceStatusChanged(OnServiceStatusChanged onServiceStatusChanged) {
        this.onServiceStatusChanged.remove(onServiceStatusChanged);
    }

    private void notifyOnServiceStatusChanged(EnumConstants.SERVICE_STATUS status) {
        this.onServiceStatusChanged.forEach(listener -> {
            listener.onServiceStatusChanged(status);
        });
    }

    /**
     * Replays the current status to the listeners; before the first status is shown it does
     * nothing.
     */
    public void getServiceStatus() {
        if (status != null)
            notifyOnServiceStatusChanged(status);
    }

    public void sendGPSData() {
        if (location != null)
            gpsDataRunner.execute(location, true);
    }

    public boolean isCurrentCity() {
        // Offline always counts as inside the current city; with any network it is the last
        // GetCityProtocol answer.
        Network[] networks = connectivityManager.getAllNetworks();
        return networks.length == 0 || isCurrentCity;
    }

    private void checkPriceCalculatorStatus() {
        // Only when the meter is idle. It takes the first active order and, if the client has
        // boarded, resets the meter only when it holds no order or a different one, so a restart
        // keeps the totals for the same order; start then triggers the onStart force-send.
        if (!priceCalculator.isRunning()) {
            Collection<OrderHolder> orders = driver.getOrders().getActiveSorted();

            if (!orders.isEmpty()) {
                OrderHolder order = (OrderHolder) orders.toArray()[0];

                if (order.getStatus().isClientBoarded()) {
                    if (priceCalculator.getOrder() == null || !priceCalculator.getOrder().getId().equals(order.getId()))
                        priceCalculator.reset(order, location);

                    priceCalculator.start();
                }
            }
        }
    }

    private void showMyLocation(Location location) {
        // The app-level listener is called only while a map listener is active.
        if (onLocationChangedListener != null) {
            onLocationChangedListener.onLocationChanged(location);
            if (onMyLocationChanged != null)
                onMyLocationChanged.onLocationChanged(location);
        }
    }

    private void showNotification(String text) {
        // Every call posts the same notification id, so a new status replaces the previous text;
        // tapping it brings MainActivity to the front, reusing an existing instance.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, EnumConstants.NOTIFICATION_CHANNEL.SERVICE.name())
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getString(R.string.title_service))
                .setContentText(text);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(resultPendingIntent);

        // From Android Q the service declares itself as location and data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(EnumConstants.NOTIFICATION_CHANNEL.SERVICE.getId(), builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(EnumConstants.NOTIFICATION_CHANNEL.SERVICE.getId(), builder.build());
    }

    private void closeSocket() {
        // Nulling the field makes later sends, restarts and status checks treat the socket as
        // gone.
        if (tcpClient != null) {
            tcpClient.stopListener();
            tcpClient = null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="location">
    private synchronized void waitForStatus() {
        // Re-armed by each graded location, by GPS stopping and by socket results; the thread ends
        // at DONE. No client or a disconnected one gives CONNECTING; connected with a location, a
        // bad count below the maximum and GPS enabled gives DONE; anything else gives NO_GPS. For
        // example, with maximum 3, count 3 is NO_GPS and one good fix (count 0) gives DONE.
        if (isCheckingStatus) return;

        isCheckingStatus = true;

        new Thread() {
            @Override
            public void run() {
                EnumConstants.SERVICE_STATUS status = EnumConstants.SERVICE_STATUS.UNKNOWN;

                while (status != EnumConstants.SERVICE_STATUS.DONE && !isClosing) {
                    try {
                        if (tcpClient == null || !tcpClient.isConnected())
                            status = EnumConstants.SERVICE_STATUS.CONNECTING;
                        else if (location != null && gpsBadLocationCount < gpsBadLocationCountMax && ConnectivityHelper.isGpsLocationEnabled(TaksiService.this))
                            status = EnumConstants.SERVICE_STATUS.DONE;
                        else
                            status = EnumConstants.SERVICE_STATUS.NO_GPS;
                    } catch (Exception e) {
                        // On an exception the status keeps the value from the previous pass.
                        Logger.e(e);
                    }

                    // The notification and listeners are touched only when the status actually
                    // changes. The location request is updated first, while this.status still
                    // holds the previous status.
                    if (status != TaksiService.this.status) {
                        updateLocationRequest(status);
                        showStatus(status);
                    }

                    // Polls every 200 ms until DONE or closing.
                    Functions.getInstance().sleep(200);
                }

                isCheckingStatus = false;
            }
        }.start();
    }

    private void showStatus(EnumConstants.SERVICE_STATUS status) {
        // Stored before notifying so the next comparison in the status thread sees it; UNKNOWN has
        // no case and only reaches the listeners.
        TaksiService.this.status = status;

        switch (status) {
            case DONE:
                showNotification(getString(R.string.connected));
                break;
            case CONNECTING:
                showNotification(getString(R.string.msg_service_server_connecting));
                break;
            case NO_GPS:
                showNotification(getString(R.string.msg_service_no_gps));
                break;
        }

        notifyOnServiceStatusChanged(status);
    }

    /**
     * Cancels any pending restart first so a scheduled one does not start the listener a second
     * time; after closeSocket it does nothing.
     */
    private synchronized void startClientServer() {
        if (tcpClient != null) {
            timeHandler.removeCallbacks(doRestartClientServer);
            tcpClient.startListener();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="sat">
    private void addSatelliteListener() {
        // The GNSS callback is registered only when the platform GPS request succeeded, so
        // satellite counts come only while that provider is in use.
        if (addLocationListeners(gpsServiceDelay, gpsServiceDistance))
            locationManager.registerGnssStatusCallback(satelliteListener, null);
        else
            locationManager.unregisterGnssStatusCallback(satelliteListener);
    }

    private boolean addLocationListeners(int gpsServiceDelay, int gpsServiceDistance) {
        // Removing first keeps a single registration however often this runs with new values.
        locationManager.removeUpdates(locationChangedListener);

        // Needs both the GPS provider enabled and fine location permission; the return tells the
        // caller whether updates were requested.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsServiceDelay, gpsServiceDistance, locationChangedListener);
            return true;
        }

        return false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="location">
    private void updateLocation(Location location) {
        // Null and mock fixes are rejected but still graded as bad. An accepted fix is shown on
        // the map and wrapped with the previous raw fix, the city flag and the satellite state; it
        // is added to the meter, sent if it differs enough from the last sent point, stored as the
        // current location and published globally before grading.
        if (location != null && !isMockLocation(location)) {
            showMyLocation(location);
            LocationHolder loc = new LocationHolder(location, this.location != null ? this.location.getLocation() : null, isCurrentCity(), isGPSFix(), gpsFixInSatellites);
            priceCalculator.sum(loc);
            gpsDataRunner.execute(loc, false);
            this.location = loc;
            StaticVariables.setLocation(loc);
            checkGPSStatus(this.location.getLocation());
        } else
            checkGPSStatus(location);
    }

    private void checkGPSStatus(Location location) {
        // Bad when null, mock, or less precise than the maximum while there is no GPS fix. With a
        // maximum of 30, a 45 m reading with 3 of 4 needed satellites raises the count, while the
        // same reading with 6 satellites resets it to 0.
        if (location == null || isMockLocation(location) || (location.getAccuracy() > gpsServiceMaxAccuracy && !isGPSFix()))
            gpsBadLocationCount++;
        else
            gpsBadLocationCount = 0;

        waitForStatus();
    }

    private void updateLocationRequest(EnumConstants.SERVICE_STATUS status) {
        // Skipped while the meter runs, since it sets its own cadence. Entering NO_GPS switches to
        // the order delay with distance 0, leaving it (the stored status is still NO_GPS) restores
        // the normal values, and any other change leaves the request as is.
        if (!priceCalculator.isRunning()) {
            if (status == EnumConstants.SERVICE_STATUS.NO_GPS)
                updateLocationRequest(Configs.getDriverOrderGpsDelay(), 0);
            else if (this.status == EnumConstants.SERVICE_STATUS.NO_GPS)
                updateLocationRequest(gpsServiceDelay, gpsServiceDistance);
        }
    }

    /**
     * Re-registers both the platform GPS listener and the fused request with the same interval and
     * distance.
     */
    private void updateLocationRequest(int gpsServiceDelay, int gpsServiceDistance) {
        // The status thread calls this method, and LocationManager.requestLocationUpdates without
        // a Looper needs the calling thread to have one. Posting runs both requests on
        // timeHandler's looper; one that runs after onDestroy registers nothing.
        timeHandler.post(() -> {
            if (isClosing) return;
            addLocationListeners(gpsServiceDelay, gpsServiceDistance);
            requestLocationUpdates(new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, gpsServiceDelay)
                    .setMinUpdateIntervalMillis(gpsServiceDelay)
                    .setMinUpdateDistanceMeters(gpsServiceDistance)
                    .build());
        });
    }

    private void clientServerResult() {
        // Runs after each positive or negative socket result: it stops the listener, re-arms the
        // status thread so CONNECTING is shown, and schedules one restart after the connect
        // timeout; removeCallbacks keeps only one restart pending.
        if (!isClosing) {
            if (tcpClient != null)
                tcpClient.stopListener();
            waitForStatus();

            timeHandler.removeCallbacks(doRestartClientServer);
            timeHandler.postDelayed(doRestartClientServer, getResources().getInteger(R.integer.client_socket_connect_timeout));
        }
    }

    private void requestLocationUpdates(LocationRequest locationRequest) {
        // Needs fine or coarse permission, otherwise it returns without a request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // Removed first so only one fused request is active; results are delivered on the main
        // looper.
        locationClient.removeLocationUpdates(locationClientListener);
        locationClient.requestLocationUpdates(locationRequest, locationClientListener, getMainLooper());
    }

    private void fillLocation(LocationHolder location, String orderId, double orderPrice, double orderDrivingDistance, double orderDrivingStillTime) {
        // orderId must not be null. An empty one leaves the point without an order, so it is sent
        // but not stored.
        location.setTime(System.currentTimeMillis());
        location.setGPS(isGPSFix(), gpsFixInSatellites);

        if (!orderId.isEmpty()) {
            OrderHolder order = new OrderHolder();

            order.setId(orderId);
            order.setPrice(orderPrice);
            order.setDrivingDistance(orderDrivingDistance);
            order.setDrivingStillTime(orderDrivingStillTime);

            location.setOrder(order);
        }
    }

    private int writeToDB(LocationHolder location) {
        // The new row id is narrowed to int.
        return (int) MainDBAdapter.getInstance(this).createRecordLocation(location);
    }

    public void sendOrderStatus() {
        if (tcpClient != null && tcpClient.isConnected())
            tcpClient.send(QueryProtocol.getOrdersStatusQuery(driver));
    }

    private void sendLocationsFromDB() {
        // All stored rows are read at once on the calling thread before the replay thread starts.
        List<LocationHolder> locations = MainDBAdapter.getInstance(this).getLocations();

        new Thread(() -> {
            for (LocationHolder l : locations) {
                // Sends one stored point per second and stops as soon as the service closes or the
                // socket drops. The rows are read on the calling thread.
                // Read once, since closeSocket may clear the field meanwhile.
                TCPClient client = tcpClient;
                if (isClosing || client == null || !client.isConnected())
                    break;
                client.send(QueryProtocol.getGPSDataQuery(l));
                Functions.getInstance().sleep(1000);
            }
        }).start();
    }

    public boolean isGPSFix() {
        // With a minimum of 4, 4 satellites used in the fix count as a fix and 3 do not.
        return gpsFixInSatellites >= gpsSatelliteCountMin;
    }

    private boolean isMockLocation(Location location) {
        // Debug builds and the debugger config accept mock positions; only other builds reject
        // them.
        return !BuildConfigHelper.getInstance().isDebug() && !Configs.isDebugger() && location.isFromMockProvider();
    }
    // </editor-fold>

    public class TaksiServiceBinder extends Binder {
        public TaksiService getService() {
            return TaksiService.this;
        }
    }

    private class GPSDataRunner {
        private LocationHolder locationOnServer = null;

        void execute(LocationHolder location, boolean ignoreData, String orderId) {
            // A forced call skips the distance filter; a null location is ignored either way.
            if (location != null && (ignoreData || checkDistance(location))) {
                fillLocation(location, orderId, priceCalculator.getTotalPrice(), priceCalculator.getDrivingDistance(), priceCalculator.getDrivingStillTime());

                // Only order-tagged points are written to the database, before sending, so they
                // are kept even when the socket is down and get their row id.
                if (location.getOrder() != null)
                    location.setId(writeToDB(location));

                if (tcpClient != null && tcpClient.isConnected())
                    tcpClient.send(QueryProtocol.getGPSDataQuery(location));

                // The baseline moves even when nothing was sent because the socket was down.
                locationOnServer = location;
            }
        }

        void execute(LocationHolder location, boolean ignoreData) {
            // Attaches the order id only while the meter runs unpaused; otherwise the empty id
            // sends a plain point.
            execute(location, ignoreData, priceCalculator.isRunning() && !priceCalculator.isPaused() ? priceCalculator.getOrder().getId() : "");
        }

        private boolean checkDistance(LocationHolder location) {
            // Sends when there is no baseline, the new point is more precise, it is at least the
            // configured distance away, the car stopped, or it started moving at speed 1 or more.
            // With a baseline of accuracy 20 and speed 0, a point of accuracy 25 that is 3 m away
            // with a distance of 10 is skipped at speed 0.5 and sent at speed 1.2.
            return locationOnServer == null || locationOnServer.getAccuracy() > location.getAccuracy()
                    || locationOnServer.getDistanceTo(location) >= gpsServiceDistance
                    || (locationOnServer.getSpeed() > 0 && location.getSpeed() == 0)
                    || (locationOnServer.getSpeed() == 0 && location.getSpeed() >= 1);
        }
    }

    private class LocationClientListener extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // The fused source is used only while there is no GPS fix and the platform listener
            // only while there is one, so for any fix state just one of them feeds updateLocation.
            if (!isGPSFix())
                updateLocation(locationResult.getLastLocation());
        }
    }

    private class LocationChangedListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (isGPSFix())
                updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
        private Context context;

        public CustomSocketServerActions(Context context) {
            this.context = context;
        }

        @Override
        public void onConnected() {
            // Sends the initialize query whose answer reaches onSocketServerInitialized.
            if (tcpClient != null && tcpClient.isConnected())
                tcpClient.send(QueryProtocol.getInitializeQuery(context, driver), true, true);
        }

        @Override
        public void onPositiveResult() {
            clientServerResult();
        }

        @Override
        public void onNegativeResult(int status) {
            // The code comes from the driver's tag parsed as an int; a tag that is not an integer
            // string makes parseInt throw.
            int statusLoginOrRegister = Integer.parseInt(driver.getTag().toString());

            // These codes stop the service. SESSION_EXPIRED stops it only when the driver is logged out.
            // Every other code refreshes the token and then reconnects, whether or not the refresh
            // succeeds.
            switch (statusLoginOrRegister) {
                case StatusCodes.INITIALIZE:
                case StatusCodes.DEVICE_NOT_REGISTERED:
                case StatusCodes.DRIVER_CREDITS_TOO_LOW:
                case StatusCodes.DRIVER_BLOCKED:
                case StatusCodes.VERSION_TOO_OLD:
                case StatusCodes.CAR_BLOCKED:
                case StatusCodes.CAR_NOT_EXISTS:
                    stopSelf();
                    break;
                case StatusCodes.SESSION_EXPIRED:
                    if (!driver.isLoggedIn(context)) {
                        stopSelf();
                        break;
                    }
                    // still logged in: refresh the access token
                default:
                    // Both outcomes end in clientServerResult, which stops the listener and
                    // schedules the reconnect.
                    OAuthController oauthController = OAuthController.getInstance();
                    oauthController.refreshAccessToken(context, new OAuthAnswer(context) {
                        @Override
                        public void onSuccess(OAuthResponse response) {
                            // The base handling runs before the reconnect is scheduled.
                            super.onSuccess(response);
                            clientServerResult();
                        }

                        @Override
                        public void onError(Throwable error) {
                            clientServerResult();
                        }
                    });
                    break;
            }
        }
    }

}
