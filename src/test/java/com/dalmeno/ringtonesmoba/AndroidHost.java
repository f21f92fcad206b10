package com.dalmeno.ringtonesmoba;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: starts each service that is asked for, one instance a class
 * as Android does, and keeps the broadcasts that the services send.
 */
class AndroidHost {

	static final String BROADCAST = "com.dalmeno.ringtonesmoba.AudioCache.broadcast.";
	static final String EXTRA = "com.dalmeno.ringtonesmoba.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<String, ServiceController<?>> running = new HashMap<>();
	private int startId;

	AndroidHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.SAVED");
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The running AudioCacheService, bound as a client binds it. */
	AudioCacheService bind() {
		start(new Intent("com.dalmeno.ringtonesmoba.AudioCache.action.START"));
		Service service = (Service) running.get(AudioCacheService.class.getName()).get();
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
		return binder.getService();
	}

	/** Sends an intent to AudioCacheService, as a client's startService does. */
	void start(Intent intent) {
		deliver(intent.setClass(app, AudioCacheService.class));
	}

	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<?> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, controller);
		} else {
			controller.withIntent(intent);
		}
		controller.startCommand(0, ++startId);
	}

	/** Destroys AudioCacheService, as stopService does; the next intent starts a new one. */
	void stop() {
		running.remove(AudioCacheService.class.getName()).destroy();
	}

	/** Runs the main looper and starts the services asked for until done holds, 10 s at most. */
	void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				deliver(next);
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next broadcast of this action and takes it off the list. */
	Intent await(String action) {
		String full = action.contains(".") ? action : BROADCAST + action;
		Intent[] found = new Intent[1];
		runUntil(() -> {
			for (Intent intent : broadcasts) {
				if (full.equals(intent.getAction())) {
					found[0] = intent;
					broadcasts.remove(intent);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
