/*
 * Rebuilds logback's setup in code: the context is reset, then a timestamped file appender and a
 * message-only logcat appender are started and both attached to the root logger. getLogFilesList
 * returns every plain file in the log directory.
 */
package com.garvero.timedoctor.service.managers;

import com.garvero.timedoctor.app.TimeDoctorApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Sends the app's log to logcat and to a file in the app's private storage, which feedback
 * attaches.
 */
public class LoggingManager {

    public static Logger getLogger(Class<?> aClass) {
        return LoggerFactory.getLogger(aClass);
    }

    public static void configureLogback() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops any appenders and levels set up earlier, so calling this again does not
        // double the output.
        context.reset();

        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(context);
        fileEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        // Each encoder and appender needs its context and must be started before it is used.
        fileEncoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(context);
        fileAppender.setFile(new File(logDirectory(), "timedoctor.log").getAbsolutePath());
        fileAppender.setEncoder(fileEncoder);
        fileAppender.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(context);
        // Logcat lines carry only the message, since logcat shows its own time, level and tag.
        logcatEncoder.setPattern("%msg");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // INFO and above reach both outputs; debug and trace are dropped.
        root.setLevel(Level.INFO);
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);
    }

    public static List<String> getLogFilesList() {
        List<String> paths = new ArrayList<>();
        // listFiles gives null when the directory does not exist yet or cannot be read, which
        // yields an empty list.
        File[] files = logDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile())
                    paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    private static File logDirectory() {
        return new File(TimeDoctorApplication.context().getFilesDir(), "logs");
    }
}
