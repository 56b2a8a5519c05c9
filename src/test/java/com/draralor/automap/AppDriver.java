package com.draralor.automap;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.AutomapService;
import com.example.releasenotesdownloader.redmine.Rest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubs.server.StandInServer;
import stubs.server.WikiServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Runs the app as a user does under Robolectric: the stand-in servers on this machine, activities
 * started as the app starts them, the main looper turned while background work finishes.
 */
public class AppDriver {
    /** The stand-in listens on port 80 of a loopback address (127.0.0.1 unless -Dstandin.host says). */
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");
    /** The server address a user types. */
    public static final String SERVER = "http://" + HOST;
    public static StandInServer server;
    public static WikiServer wiki;
    /** The activities a test opened, closed again after it, so that no map timer or socket outlives it. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    public static void startServers() throws Exception {
        server = StandInServer.start(HOST, 80, 0);
        wiki = WikiServer.start(HOST, 8090);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wiki_url", "http://" + HOST + ":8090").commit();
        Rest.init(app);
    }

    /** Logs in from the app's start as a user does and returns the main screen. */
    public static MainActivity login(String login, String password) throws Exception {
        Activity loginScreen = loginScreen();
        signIn(loginScreen, SERVER, login, password);
        waitFor(() -> started(loginScreen) != null);
        return (MainActivity) follow(loginScreen);
    }

    /** The login screen, as the app's start opens it when no login is saved. */
    public static Activity loginScreen() throws Exception {
        grantStorage();
        Activity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        waitFor(() -> started(start) != null);
        return follow(start);
    }

    /** Fills the login screen's fields and taps Sign in. */
    public static void signIn(Activity loginScreen, String server, String login, String password) {
        ((EditText) loginScreen.findViewById(R.id.apiUrl)).setText(server);
        ((EditText) loginScreen.findViewById(R.id.login)).setText(login);
        ((EditText) loginScreen.findViewById(R.id.password)).setText(password);
        loginScreen.findViewById(R.id.btnSignIn).performClick();
    }

    public static void stopServers() {
        // A background task still queued when a test ends would hold the shared queue for the next one.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            waitFor(() -> done.getCount() == 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        if (server != null) server.stop();
        if (wiki != null) wiki.stop();
        server = null;
        wiki = null;
    }

    /**
     * One thread that runs nothing until {@code gate} opens: handed to the app as its executor
     * (AsyncTask's or the annotations' BackgroundExecutor), it holds a load back as a slow one.
     */
    public static ScheduledExecutorService held(CountDownLatch gate) {
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        thread.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        return thread;
    }

    /** Waits until what was handed to the thread so far has run. */
    public static void drain(ExecutorService thread) throws Exception {
        thread.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** How a test answers one request of the app's API in place of the server (real: the server's). */
    public interface Answer {
        Object answer(AutomapService real, Method request, Object[] args) throws Throwable;
    }

    /** The app's API with the request of this name answered by the test, until Api.deleteService(). */
    public static void replace(String request, Answer answer) throws Exception {
        AutomapService real = Api.getService();
        Field service = Api.class.getDeclaredField("sAutomapService");
        service.setAccessible(true);
        service.set(null, Proxy.newProxyInstance(AutomapService.class.getClassLoader(), new Class<?>[]{AutomapService.class},
                (proxy, method, args) -> {
                    try {
                        return method.getName().equals(request) ? answer.answer(real, method, args) : method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    /** Restarts the stand-in server with data.json changed by the test. */
    public static void restartServerWith(Consumer<JsonObject> change) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(StandInServer.DEFAULT_DATA)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(data);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StandInServer.start(HOST, 80, 0, file.getPath());
    }

    public static void grantStorage() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Turns the main looper until the condition holds (background threads post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The intent the activity started last, or null. */
    public static Intent started(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    /** Starts, as the system would, the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Turns the device: the qualifiers (e.g. "+port") reach the opened activity as a configuration
     * change. Returns the activity after it, a new one where the change recreated it (e.g. "+night").
     */
    public static Activity turn(Activity activity, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) return controller.configurationChange().get();
        }
        return activity;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
