/*
 * Stand-in for the Flutter host side (the Dart screens): sends one method call to the handler MainActivity registered
 * on its MethodChannel and waits for the answer. Meanwhile it runs the main looper and, as Android would, starts each
 * of the app's own activities that MainActivity started for a result, handing that result back when it finishes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kr.co.quaronia.android_pos.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public final class FlutterHost {
    private FlutterHost() {
    }

    /** What Result.success received, set once. */
    public static final class Answer implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = "ERROR " + errorCode + " " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            value = "NOT IMPLEMENTED";
            done = true;
        }
    }

    /** The event stream as Flutter sees it: every event it received. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> received = new ArrayList<>();

        @Override
        public synchronized void success(Object event) {
            received.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            success("ERROR " + errorCode + " " + errorMessage);
        }

        @Override
        public void endOfStream() {
        }
    }

    public static Object handler(MainActivity activity, String channel) {
        return activity.getFlutterEngine().getDartExecutor().getMessageHandler(channel);
    }

    public static Events listen(MainActivity activity) {
        Events events = new Events();
        ((EventChannel.StreamHandler) handler(activity, MainActivity.EVENT_CHANNEL)).onListen(null, events);
        return events;
    }

    /** Creates each of the app's services that was started, as Android would; returns them. */
    public static List<Service> runStartedServices(Context context) throws ClassNotFoundException {
        List<Service> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf((Application) context.getApplicationContext()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && context.getPackageName().equals(intent.getComponent().getPackageName())) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            }
        }
        return services;
    }

    /** Runs on the main thread with each app activity call() has just set up. */
    public static volatile java.util.function.Consumer<Activity> onStarted;

    public static Object call(MainActivity activity, String method, Object argument, long timeoutMs) throws Exception {
        Answer answer = new Answer();
        ((MethodChannel.MethodCallHandler) handler(activity, MainActivity.CHANNEL)).onMethodCall(new MethodCall(method, argument), answer);
        long end = System.currentTimeMillis() + timeoutMs;
        List<ActivityController<? extends Activity>> running = new ArrayList<>();
        List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
        while (!answer.done) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(method + ": no answer within " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // MainActivity is singleTop and already on top: Android reuses it instead of creating one
            if (started != null && started.intent.getComponent() != null
                    && activity.getPackageName().equals(started.intent.getComponent().getPackageName())
                    && !activity.getClass().getName().equals(started.intent.getComponent().getClassName())) {
                Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                running.add(Robolectric.buildActivity(type, started.intent).setup());
                requests.add(started);
                if (onStarted != null) {
                    onStarted.accept(running.get(running.size() - 1).get());
                }
            }
            for (int i = 0; i < running.size(); i++) {
                Activity screen = running.get(i).get();
                if (screen.isFinishing()) {
                    shadowOf(activity).receiveResult(requests.get(i).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    running.get(i).pause().stop().destroy();
                    running.remove(i);
                    requests.remove(i);
                }
            }
            runStartedServices(activity);
            Thread.sleep(20L);
        }
        ShadowLooper.idleMainLooper();
        return answer.value;
    }
}
