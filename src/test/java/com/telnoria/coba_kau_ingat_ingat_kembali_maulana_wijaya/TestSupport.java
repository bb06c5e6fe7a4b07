/*
 * Holds the static helpers these Robolectric tests share: a polling wait that pumps the main
 * looper, an EXPAND request builder, a byte generator, a broadcast recorder, a runner that stands
 * in for the system when the app starts services, and a loopback HTTP track server. ServiceRunner
 * keeps one instance per service class, so service state persists across starts within a test.
 * TrackServer's handler runs on the HttpServer's threads while tests read its fields, which is why
 * its shared state uses concurrent collections, latches and a volatile field.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a loopback track server, local broadcasts recorded by action, and waiting on the
 * main looper for work that runs on other threads.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs work posted to the main looper between checks and sleeps 5 ms so other threads can
     * progress; fails after 15000 ms.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The EXPAND request that the screen sends for a new playlist, saving it to the named file. */
    static Intent expandIntent(Context context, String fileName) {
        // Must match the extra prefix the manager reads, the same string PlaylistManagerTest uses.
        String extra = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.";
        return new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, context, AudioplayerPlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", fileName)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeating, predictable pattern: byte i holds i mod 251, so bytes(300)[260] is 9.
            body[i] = (byte) (i % 251);
        }
        return body;
    }

    /**
     * Records the local broadcasts of the given actions, in order. Called once a test: it first
     * drops the LocalBroadcastManager that earlier tests' services still hold.
     */
    static List<Intent> record(String... actions) {
        try {
            // Clearing the private static singleton makes the next getInstance build a fresh
            // manager, dropping receivers that old services registered; a renamed field ends the
            // test with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Copy-on-write lets find iterate while the receiver may still be adding.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Returns the first matching intent in arrival order, or null if none arrived.
     */
    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the services the app starts, as Android would: one instance of each class, created on
     * its first start, each start handed to onStartCommand.
     */
    static final class ServiceRunner {
        /**
         * Keyed by class, so each service type has at most one live instance per runner; startId
         * counts across all classes, and the first start gets 1.
         */
        private final Map<Class<?>, Service> running = new HashMap<>();
        private int startId;

        <T extends Service> T get(Class<T> serviceClass) {
            // The first request builds the service and calls only create, not onStartCommand;
            // later requests return that same instance.
            return serviceClass.cast(running.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get()));
        }

        /** Makes bindService hand the caller this runner's AudioCacheService. */
        AudioCacheService bindable() {
            AudioCacheService service = get(AudioCacheService.class);
            Application app = RuntimeEnvironment.getApplication();
            // Registers the binder from onBind(null) for the cache service component, so a later
            // bindService connects to this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
            return service;
        }

        void run() {
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // getNextStartedService removes each intent it returns, so starts made while handling
            // one are picked up in the same loop.
            for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
                // The bind request is recognised by its null action and its AudioCacheService
                // component.
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    continue; // bindService's intent, which Robolectric lists with the started ones
                }
                try {
                    get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }

        /**
         * Handles any newly started services before each check, so work they post can satisfy the
         * condition.
         */
        void waitFor(BooleanSupplier condition) {
            TestSupport.waitFor(() -> {
                run();
                return condition.getAsBoolean();
            });
        }
    }

    /**
     * Serves the files put in it; an .html name as text/html, others as audio/wav; other paths
     * are 404. The gated file stops halfway until release is counted down.
     */
    static final class TrackServer implements AutoCloseable {
        /**
         * Keyed by the request path without its leading slash.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * One entry per request; a missing header is stored as the string "null" by
         * String.valueOf.
         */
        final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
        final CountDownLatch halfSent = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Volatile because tests set it while server threads read it.
         */
        volatile String gated;
        private final HttpServer server;

        TrackServer() throws IOException {
            // Port 0 lets the system pick a free port, which uri reads back; backlog 0 selects the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }

        String uri(String name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        private void handle(HttpExchange exchange) throws IOException {
            // substring(1) drops the leading slash: "/one.wav" becomes "one.wav".
            String name = exchange.getRequestURI().getPath().substring(1);
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            byte[] body = files.get(name);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/wav");
            // The full length is declared even for the gated file, so the client keeps waiting for
            // the rest after the first half.
            exchange.sendResponseHeaders(200, body.length);
            // For the gated name only half is written first, e.g. 500 of 1000 bytes.
            int half = name.equals(gated) ? body.length / 2 : body.length;
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    halfSent.countDown();
                    // Waits at most 15 seconds; on timeout the remaining bytes are still written.
                    release.await(15, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        }

        @Override
        public void close() {
            // Counting down first frees any handler blocked on release; stop(0) does not wait for
            // running exchanges.
            release.countDown();
            server.stop(0);
        }
    }
}
