package com.dradevik.mcpeaddons;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistandin.ApiServer;

/** What the job tests share: the stand-in API server the app is pointed at, and waiting on the main looper. */
final class JobsTestSupport {

	private JobsTestSupport() {
	}

	static ApiServer startServer() throws IOException {
		ApiServer server = ApiServer.start(0);
		System.setProperty("mcpeaddons.api.url", server.baseUrl());
		System.setProperty("mcpeaddons.event.api.url", server.baseUrl());
		return server;
	}

	/** A server on 127.0.0.1 that answers every request with body, in chunks (no Content-Length). */
	static HttpServer answeringServer(byte[] body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** What a login leaves behind (GUIDE.md, Sign-in). */
	static void signIn(Context context, String userId, String provider) {
		context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_USERID", userId).commit();
		context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", provider).commit();
	}

	/** Clears a static field of the app's singletons, as a new process would start them. */
	static void reset(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper, 20 ms a step, until done holds or the steps run out. */
	static void waitFor(BooleanSupplier done, int steps) {
		for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
