package com.dradevik.mcpeaddons;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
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
