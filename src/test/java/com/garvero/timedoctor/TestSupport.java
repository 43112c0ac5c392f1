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
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Puts the app's process-wide singletons back to their first state, as a new process would have
 * them, and sets up the remembered user that a later start logs in silently.
 */
public class TestSupport {

    private static final String[] SINGLETONS = {
            "androidx.localbroadcastmanager.content.LocalBroadcastManager",
            "com.garvero.timedoctor.service.model.BaseModel",
            "com.garvero.timedoctor.service.model.UserModel",
            "com.garvero.timedoctor.service.model.TeamModel",
            "com.garvero.timedoctor.service.model.CompanyModel",
            "com.garvero.timedoctor.service.model.TaskModel",
            "com.garvero.timedoctor.service.model.ProjectModel",
            "com.garvero.timedoctor.service.model.LocationModel",
            "com.garvero.timedoctor.service.model.TimeTrackingModel",
            "com.garvero.timedoctor.service.model.FolderModel",
            "com.garvero.timedoctor.service.webclient.WebClient",
            "com.garvero.timedoctor.service.managers.ModelManager",
            "com.garvero.timedoctor.service.managers.TeamManager",
            "com.garvero.timedoctor.service.managers.ServerManager",
    };

    public static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static String server;

    /** Starts the API server stand-in once for the test run; returns its host:port. */
    public static synchronized String startServer() throws Exception {
        if (server != null)
            return server;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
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

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
