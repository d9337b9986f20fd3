package com.privinor.kidssong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one screen under Robolectric as the app runs it: a real AudioService answers the screen's
 * bind, and pump() runs the services the screen starts (player commands, playlist manager
 * intents) and delivers their broadcasts. Every track plays for 3 s.
 */
final class ScreenDriver<A extends Activity> {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> player;
	final ActivityController<A> controller;
	private int startId;

	ScreenDriver(Class<A> screen) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		player = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(new Intent("com.privinor.kidssong.audio.action.START")));
		controller = Robolectric.buildActivity(screen).setup();
		pump();
	}

	A screen() {
		return controller.get();
	}

	AudioService service() {
		return player.get();
	}

	/** Runs every service the app started, in order, until none is left. */
	@SuppressWarnings("unchecked")
	void pump() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (cls == AudioService.class) {
				player.get().onStartCommand(intent, 0, ++startId);
			} else if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
			} else {
				Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, ++startId);
			}
			idle();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@SuppressWarnings("unchecked")
	<V extends View> V view(int id) {
		return (V) screen().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	RecyclerView list() {
		return view(R.id.recycler);
	}

	/** The titles the rows show. */
	List<String> rows() {
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Taps the row at the position, as a finger does. */
	void tap(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		pump();
	}

	void click(int id) {
		view(id).performClick();
		pump();
	}

	void menu(int id) {
		shadowOf(screen()).clickMenuItem(id);
		pump();
	}

	/** Leaves the screen and ends the player. */
	void finish() {
		controller.pause().stop().destroy();
		pump();
		player.destroy();
	}
}
