/*
 * Holds the API server the app talks to. At startup, init restores the last saved server from
 * PreferencesManager; setting a server logs it, points WebClient at it, saves it and rebuilds the
 * database session, in that order. It also lists the files in the app's database directory.
 */
package com.garvero.timedoctor.service.managers;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.BaseModel;
import com.garvero.timedoctor.service.webclient.WebClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ServerManager {

    private static ServerManager mInstance = null;

    private String mCurrentServer = null;
    public String getCurrentServer() { return mCurrentServer; }
    /**
     * The field is updated first, because the calls that follow read it through getCurrentServer.
     */
    public void setCurrentServer(String newCurrentServer) {
        mLog.info("Current API endpoint has been set to: " + newCurrentServer);
        mCurrentServer = newCurrentServer;
        WebClient.instance().setApiBase(getCurrentServer());
        PreferencesManager.setLastUsedServer(getCurrentServer());
        BaseModel.recreateDaoSession();
    }

    /**
     * Declared after the setter, but set during construction before any method can run, so
     * setCurrentServer can always log.
     */
    private Logger mLog = LoggingManager.getLogger(getClass());

    /**
     * Creates the singleton on first use; init creates it and restores the server.
     */
    public static ServerManager instance() {
        if (mInstance == null)
            mInstance = new ServerManager();

        return mInstance;
    }

    public static void init() {
        ServerManager.instance().initServerConnection();
    }

    public void initServerConnection() {
        // Restores the saved server, or PreferencesManager's default on first run.
        setCurrentServer(PreferencesManager.getLastUsedServer());
    }

    public List<String> getDatabaseFilesList() {

        List<String> paths = new ArrayList<String>();

        // The server name only serves to locate the parent directory; every regular file there is
        // listed, whichever server it belongs to.
        File databaseDiskPath = TimeDoctorApplication.context().getDatabasePath(mCurrentServer).getParentFile();
        File[] files = databaseDiskPath.listFiles();
        if (files == null)
            return paths;   //the database directory does not exist yet

        for (File file : files) {
            // Skips subdirectories.
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }

        return paths;
    }
}
