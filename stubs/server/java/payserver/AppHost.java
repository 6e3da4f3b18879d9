// Part of the start (see AppStart): plays Android's part around the app under Robolectric. It
// starts the payment server's replacement, launches MainActivity as the launcher does, and while
// the app runs it turns the main looper, starts the activities that the app starts and destroys
// the ones that finish. The Dart side's part is the Flutter stand-in's DartExecutor.
package payserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valrito.qingchunban_app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AppHost {
    private static final long STEP_MILLIS = 50;

    public final PayServer server;
    public final MainActivity mainActivity;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    private AppHost(PayServer server) throws Exception {
        this.server = server;
        // Android creates the manifest's content providers as the app's process starts.
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : packageInfo.providers) {
            Robolectric.setupContentProvider(componentClass(provider.name, ContentProvider.class), provider.authority);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        mainActivity = controller.get();
    }

    public static AppHost launch() throws Exception {
        return new AppHost(PayServer.start());
    }

    public DartExecutor dart() {
        return mainActivity.getFlutterEngine().getDartExecutor();
    }

    /** The arguments that Dart gives openPay for a user of the course with this code. */
    public static Map<String, Object> openPayArguments(String courseCode) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("envType", 0);
        arguments.put("userId", "10001");
        arguments.put("courseCode", courseCode);
        arguments.put("channelCode", "app");
        arguments.put("courseId", "101");
        arguments.put("courseType", "vip");
        arguments.put("mobile", "13800000000");
        arguments.put("xCSUToken", "token-10001");
        return arguments;
    }

    /** Dart calls openPay on "kkb_pay_plugin". */
    public DartExecutor.Reply openPay(Map<String, Object> arguments) {
        return dart().call("kkb_pay_plugin", "openPay", arguments);
    }

    /** The calls that Dart received on "kkb_pay_plugin", as "method argument". */
    public List<String> dartHeard() {
        List<String> heard = new ArrayList<>();
        for (Object call : dart().received("kkb_pay_plugin")) {
            heard.add(call.toString());
        }
        return heard;
    }

    /** Lets the app run until the condition holds or the time is up; tells whether it held. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            startAndFinishActivities();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the app run for a while with no condition. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    private void startAndFinishActivities() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            controllers.add(Robolectric.buildActivity(componentClass(intent.getComponent().getClassName(), Activity.class), intent).setup());
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    private static <T> Class<? extends T> componentClass(String name, Class<T> type) {
        try {
            return Class.forName(name, true, AppHost.class.getClassLoader()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + name, e);
        }
    }

    /** The newest activity that is still running. */
    public Activity topActivity() {
        return controllers.get(controllers.size() - 1).get();
    }

    /** The texts of the shown views of the top activity, popups included. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(topActivity().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The text of the newest toast, or null. */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(toast.getView(), texts);
        return texts.isEmpty() ? null : texts.get(0);
    }
}
