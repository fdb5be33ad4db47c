package com.mirera.android.vhdvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host system's part for the tests: installs apps, delivers the service intents that the
 * app records, and runs the main looper while the app's threads work. Also clears the app's static
 * state, which outlives a test as it outlives an activity.
 */
class AppHost extends ExternalResource {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Override
    protected void before() {
        // the user approved the app's VPN before
        ShadowVpnService.setPrepareResult(null);
        DroidProxyActivity.service_status = -1;
        DroidProxyActivity.selected_app_list.clear();
        DroidProxyActivity.selected_uid_list.clear();
        DroidProxyActivity.selected_all = false;
        DroidProxyActivity.isOvsdbStarted = false;
        VPNOnOffActivity.mhandler = null;
        VPNOnOffActivity.isProvisioned = false;
        VPNOnOffActivity.isEstablished = -1;
        VPNOnOffActivity.isProxyInitialized = -1;
        VPNOnOffActivity.proxyState = null;
        VPNOnOffActivity.isFromOnSave = false;
        VPNOnOffActivity.isCreateFromSettings = false;
        VPNOnOffActivity.isFromPickAppsActivity = false;
        VPNOnOffActivity.isFromStartService = false;
        VPNOnOffActivity.isFromErrorState = false;
        VPNOnOffActivity.isMsgFromHandler = false;
        VPNOnOffActivity.isSendingIntent = false;
        SettingsActivity.testMode = false;
        DroidProxyService.shutdown_requested = false;
        DroidProxyService.start_requested = false;
        DroidProxyService.tunnel_ip = null;
        ShadowServiceRequests.requests.clear();
        transact.cleanOVSDB();
        // a fresh install: nobody is signed in
        DroidProxyActivity.firebaseUid = null;
        try {
            Field user = FirebaseAuth.class.getDeclaredField("currentUser");
            user.setAccessible(true);
            user.set(FirebaseAuth.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * An installed app, with the INTERNET permission and a launcher activity when asked.
     */
    static void installApp(String packageName, String label, int uid, boolean internet, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        if (internet) {
            info.requestedPermissions = new String[]{"android.permission.INTERNET"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xFF000000 | uid * 7919));
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Starts, commands and stops the app's services as the system does with the intents the app
     * sent.
     */
    void deliverServiceIntents() throws ClassNotFoundException {
        Map.Entry<Boolean, Intent> request;
        // In the app's order; after a stop that ends a service the rest waits for a later round,
        // so that the stopped service's threads see their stop before a new start.
        while ((request = ShadowServiceRequests.requests.poll()) != null) {
            Intent intent = request.getValue();
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (request.getKey()) {
                ServiceController<? extends Service> controller = services.remove(type);
                if (controller != null) {
                    controller.destroy();
                    return;
                }
            } else {
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * The rows of a list as laid out on its screen now.
     */
    static List<View> rows(RecyclerView list) {
        View screen = list.getRootView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Runs the main looper and delivers service intents until the condition holds.
     */
    void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Stops what a test left running, as the system would when the app goes.
     */
    @Override
    protected void after() {
        try {
            shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void shutdown() throws InterruptedException {
        DroidProxyService.shutdown_requested = true;
        for (int i = 0; i < 100 && DroidProxyService.mInterface != null; i++) {
            Thread.sleep(50);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        DroidProxyJNILib.stopProxy();
        DroidProxyJNILib.stopLWIp();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the main screens' pollers, which their onStop would end
            if (thread.getClass().getName().endsWith("VPNOnOffActivity$RepeaterThread")) {
                thread.interrupt();
            }
            // a service's run loop ends before the next test may start one
            if (thread.getName().equals("DroidProxyThread")) {
                thread.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
