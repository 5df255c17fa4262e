/*
 * Base for activities that need TaksiService: it starts the service in the foreground and binds it
 * on each start, and unbinds it on stop. The connection callback fills service and serviceBound,
 * which the stop and disconnect paths clear, and the accessors return null while the service is
 * unbound. Once connected, it hands the socket interfaces to the service, subscribes to status
 * changes shown on the UI thread and informs the fragments. It also listens for socket-stop
 * statuses and shows only the critical ones as error messages.
 */
package org.zennodor.android.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.prilevel.androidtools.interfaces.ServiceActivity;
import com.prilevel.androidtools.network.SocketClientInterfaces;

import org.zennodor.ErrorMessages;
import org.zennodor.android.TCPClient;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.interfaces.OnServiceStatusChanged;
import org.zennodor.android.services.TaksiService;

public abstract class TaksiServiceActivity<Menu extends FrameLayout> extends ControllerActivity<Menu> implements ServiceActivity {

    private TaksiService service;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new TaksiServiceConnection();

    /**
     * The foreground variant does nothing. In the background variant, statuses that
     * functions.isCriticalStatus marks as critical are shown as error messages, and other statuses
     * are ignored.
     */
    private final SocketClientInterfaces.OnSocketClientAnswered<?> onSocketServerStop = new SocketClientInterfaces.OnSocketClientAnswered<Integer>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<Integer> answer) {
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Integer> answer){
            int status = answer.getResult();
            if(functions.isCriticalStatus(status))
                ErrorMessages.showErrorMessage(TaksiServiceActivity.this, status);
        }
    };

    /**
     * Posts to the UI thread, so showStatusMessage runs there whatever thread the service calls
     * from.
     */
    private OnServiceStatusChanged onServiceStatusChanged = status -> TaksiServiceActivity.this.runOnUiThread(() -> showStatusMessage(status, false));

    @Override
    public TaksiService getService(){
        return service;
    }

    @Override
    public boolean isServiceBound() {
        return serviceBound;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When unbound, this starts and binds the service, and the connection callback calls
        // onServiceConnected later. When still bound, onServiceConnected is called directly to
        // register again.
        if(!serviceBound)
            startService();
        else
            onServiceConnected();

        getSocketClientInterfaces().addOnAnswered("onSocketStop", onSocketServerStop);
    }

    @Override
    protected void onStop() {
        // Listeners are detached before unbinding, and serviceBound is reset so that the next
        // onStart binds again.
        if(serviceBound){
            service.setOnMyLocationChanged(null);
            service.removeOnServiceStatusChanged(onServiceStatusChanged);

            unbindService(serviceConnection);

            serviceBound = false;
        }

        super.onStop();
    }

    @Override
    public void closeApp() {
        if(serviceBound)
            stopService();

        super.closeApp();
    }

    /**
     * The socket interfaces and the status listener are set on the service before its status is
     * requested.
     */
    protected void onServiceConnected(){
        service.setSocketServerInterfaces(getSocketClientInterfaces());
        service.addOnServiceStatusChanged(onServiceStatusChanged);
        service.getServiceStatus();

        functions.onServiceConnectedToFragments(getSupportFragmentManager());
    }

    public void stopService(){
        // The flag is cleared before stopSelf and unbindService, so the accessors return null from
        // that point on.
        if(serviceBound){
            serviceBound = false;
            service.stopSelf();
            unbindService(serviceConnection);
        }
    }

    public LocationHolder getLocation() {
        if(serviceBound){
            return service.getLocation();
        }else{
            return null;
        }
    }

    private void startService(){
        Intent intent = new Intent(this, TaksiService.class);
        // Because the service is started as well as bound, unbinding in onStop does not destroy
        // it. BIND_AUTO_CREATE creates it if needed and BIND_IMPORTANT raises its priority.
        ContextCompat.startForegroundService(this, intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    @Override
    public TCPClient getTcpClient() {
        if(serviceBound)
            return service.getTcpClient();
        else
            return null;
    }

    public void getServiceStatus(){
        if(serviceBound)
            service.getServiceStatus();
    }

    private class TaksiServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is cast to TaksiServiceBinder to reach the service instance.
            service = ((TaksiService.TaksiServiceBinder)serviceBinder).getService();
            serviceBound = true;

            TaksiServiceActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears both fields, so the accessors return null until the service connects again.
            serviceBound = false;
            service = null;
        }
    }
}
