/*
 * Parses command-line flags, sets up logging, starts the web server on the chosen port and blocks
 * until it stops. After that it waits for a single read from standard input and exits the process.
 */
package ru.cymebex.net.graph.Application;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.cymebex.utils.logging.LogHandler;
import ru.cymebex.utils.logging.SystemLogger;

public class App {
    public static final String LOG_CONTEXT = App.class.getSimpleName();

    /**
     * Runs the whole program lifecycle inside the constructor and ends it with System.exit, so
     * main does nothing after creating the object.
     */
    public App(List<String> args) {
        try {
            //Инициализируем логер, включил или нет режим отладки
            boolean debugMode = args.contains("-debug");
            SystemLogger.initializeLogging(debugMode);
            //Если указан дебаг, пишем сообщения еще и в файл
            if (debugMode) {
                LogHandler.setOutputFile(new File("./debug.log"));
            }
            //Порт, на котором будет запущен сайт
            int port = 8080;
            // Only the first "-port=" argument counts, and the value is the text after the first
            // '=': "-port=9090" gives 9090. A non-numeric value throws NumberFormatException,
            // which the catch below logs, and the server is never started.
            for (String arg : args) if (arg.startsWith("-port=")) {
                port = Integer.parseInt(arg.substring(arg.indexOf("=") + 1));
                break;
            }
            //Создаем и запускаем веб-сервер
            WebServer server = new WebServer(this, port);
            server.start();
            SystemLogger.message("Server started on port " + port + "\nYou can access it via http://localhost:" + port, LOG_CONTEXT);

            // Blocks until the server stops, so the wait on standard input below only begins after
            // shutdown or a startup failure.
            server.join();

        }catch (Exception e){
            // Any startup failure, including a bad port, is logged here and control still falls
            // through to the wait on standard input.
            SystemLogger.error("Unhandled error", "", e);
        }
        //Ожидаем ввода перед завершением
        try {
            System.in.read();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.exit(0);
    }

    public static void main(String[] argv) {
        new App(Arrays.stream(argv).collect(Collectors.toUnmodifiableList()));
    }
}
