package com.garvero.timedoctor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.model.BaseModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUser;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUserPreferences;
import com.garvero.timedoctor.utils.CryptoHelper;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Puts the app's process-wide singletons back to their first state, as a new process would have
 * them, and sets up the remembered user that a later start logs in silently.
 */
public class TestSupport {

    /**
     * Every static field of the app's classes goes back to its first value: objects to null,
     * collections and the cookie jar emptied, flags to false, except the first-resume flag.
     */
    public static void resetSingletons() throws Exception {
        // Work that an earlier test left running finishes first, against the state it began with.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < deadline);
        resetStatics(Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager"));
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/garvero/timedoctor"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (!name.endsWith("TimeDoctorApplication") && !name.contains(".R$") && !name.endsWith(".R"))
                    resetStatics(Class.forName(name));
            }
        }
    }

    private static void resetStatics(Class<?> owner) throws Exception {
        for (Field field : owner.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic())
                continue;
            field.setAccessible(true);
            Object value = field.get(null);
            for (Field timer : value == null ? new Field[0] : value.getClass().getDeclaredFields()) {
                if (timer.getType() == java.util.Timer.class && !Modifier.isStatic(timer.getModifiers())) {
                    timer.setAccessible(true);
                    if (timer.get(value) != null)
                        ((java.util.Timer) timer.get(value)).cancel();
                }
            }
            if (value instanceof Collection)
                ((Collection<?>) value).clear();
            else if (value instanceof CookieManager)
                ((CookieManager) value).getCookieStore().removeAll();
            else if (field.getType() == boolean.class)
                field.set(null, field.getName().equals("mIsFirstResume"));
            else if (field.getType() == int.class)
                field.set(null, 0);
            else if (!field.getType().isPrimitive())
                field.set(null, null);
        }
    }

    private static String server;

    /** Starts the API server stand-in once for the test run; returns its host:port. */
    public static synchronized String startServer() throws Exception {
        if (server != null)
            return server;
        int port = 8443; // the login screen's server list names localhost:8443
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ApiServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = output.readLine()) != null && !line.contains("listening"); )
            System.out.println(line);
        new Thread(() -> output.lines().forEach(System.out::println)).start();
        server = "localhost:" + port;
        return server;
    }

    /** Calls the stand-in server in the app's current session, as another client of it would. */
    public static String callServerInAppSession(String method, String body) throws Exception {
        Field jar = Class.forName("com.garvero.timedoctor.service.webclient.WebClientOperation").getDeclaredField("mCookieManager");
        jar.setAccessible(true);
        return post("/v2/api/execute.php?method=" + method, ((CookieManager) jar.get(null)).getCookieStore().getCookies().get(0).toString(), body);
    }

    /** A POST to the stand-in server, with the given cookie if not null; returns the answer. */
    public static String post(String path, String cookie, String body) throws Exception {
        java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL("https://" + startServer() + path).openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        if (cookie != null)
            call.setRequestProperty("Cookie", cookie);
        call.getOutputStream().write(body.getBytes("UTF-8"));
        return new String(call.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Whether a broadcast receiver declared in the class is registered with the app's local manager. */
    public static boolean hasReceiverOf(Class<?> owner) throws Exception {
        Field receivers = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((java.util.Map<?, ?>) receivers.get(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TimeDoctorApplication.context())))
                .keySet().stream().anyMatch(receiver -> receiver.getClass().getName().startsWith(owner.getName() + "$"));
    }

    public static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) TimeDoctorApplication.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** A user who logged in on this device before and did not log out. */
    public static TimeDoctorUser rememberUser(int dbId, String email, String password) {
        TimeDoctorUserPreferences preferences = new TimeDoctorUserPreferences();
        preferences.populateWithDefaultValues();
        preferences.setIsLoggedIn(true);
        BaseModel.getDaoSession().insert(preferences);
        TimeDoctorUser user = new TimeDoctorUser();
        user.setTimeDoctorUserPreferences(preferences);
        user.setDbId(dbId);
        user.setEmail(email);
        user.setName(email);
        user.setRole("user");
        user.setAuthKey(CryptoHelper.generateAuthKey(password));
        user.setLastLoggedIn(new Date());
        BaseModel.getDaoSession().insert(user);
        return user;
    }

    /** Starts the model layer as the app does and logs the remembered user in offline. */
    public static void startOfflineWithRememberedUser() throws Exception {
        resetSingletons();
        goOffline();
        ServerManager.init();
        rememberUser(7, "ann@example.com", "secret");
        UserModel.instance().loginSilently();
    }
}
