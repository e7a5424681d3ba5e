package com.bridarix.maha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it creates the app's services once each, hands
 * their binders to bindService, delivers the intents the app starts them with, and describes
 * media sources to the player as a device's decoder would. Shared by the tests and the start
 * example.
 */
public final class ServiceHost {

	private static Application application;
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static int startId;
	/**
	 * The actions the app binds its services with. The host hands a bindService the binder
	 * registered for its exact intent (action and component), and any other intent the binder of
	 * the service created last.
	 */
	private static final String[] BIND_ACTIONS = { "com.bridarix.maha.audio.action.START",
			"com.bridarix.maha.AudioCache.action.START" };

	private ServiceHost() {
	}

	private static Application app() {
		Application current = RuntimeEnvironment.getApplication();
		if (current != application) {
			application = current;
			services.clear();
		}
		return current;
	}

	/**
	 * The one running instance of the service class, created on first use; bindService calls for
	 * it are handed its binder. A service that binds another in onCreate (AudioService binds
	 * AudioCacheService) needs that one created first.
	 */
	public static <T extends Service> T service(Class<T> serviceClass) {
		Application app = app();
		Service service = services.get(serviceClass);
		if (service == null) {
			Intent intent = new Intent(app, serviceClass);
			service = Robolectric.buildService(serviceClass, intent).create().get();
			services.put(serviceClass, service);
			ComponentName component = new ComponentName(app, serviceClass);
			IBinder binder = service.onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
			for (String action : BIND_ACTIONS) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
						new Intent(action, null, app, serviceClass), component, binder);
			}
		}
		return serviceClass.cast(service);
	}

	/**
	 * Delivers every intent the app started a service with, in order, then runs what they post to
	 * the main thread; repeats until none is left. An IntentService handles each on this thread.
	 * Returns how many were delivered.
	 */
	@SuppressWarnings("unchecked")
	public static int deliverStartedServices() {
		Application app = app();
		int delivered = 0;
		idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			Class<? extends Service> serviceClass;
			try {
				serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(serviceClass)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent)
						.create().handleIntent();
			}
			else {
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			}
			delivered++;
			idle();
		}
		return delivered;
	}

	/**
	 * Delivers what the app starts and runs the main looper until the condition holds, for at
	 * most 5 s.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			deliverStartedServices();
		}
	}

	/**
	 * Opens the radio from the started screen, as the common menu does, then goes Back to it.
	 */
	public static void toTheRadioAndBack(ActivityController<?> screen) {
		screen.pause();
		ActivityController<Radio116237> radio = Robolectric.buildActivity(Radio116237.class).setup();
		screen.stop();
		deliverStartedServices();
		radio.pause();
		screen.restart().resume();
		radio.stop().destroy();
		deliverStartedServices();
	}

	/**
	 * Adds each broadcast of the named actions (prefix + action) to the list, as it arrives.
	 */
	public static void record(final List<Intent> received, String prefix, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(prefix + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tells the player what a device's decoder would find at the url.
	 */
	public static void describeMedia(String url, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}
}
