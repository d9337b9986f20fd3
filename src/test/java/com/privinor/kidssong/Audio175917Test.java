package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio175917Test {
	private ScreenDriver<Audio175917> run;

	@Before
	public void open() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		run = new ScreenDriver<>(Audio175917.class);
	}

	@After
	public void close() {
		run.finish();
	}

	@Test
	public void opensWithItsPlaylist() {
		assertEquals("Kids Songs 3", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone E", "Tone G sharp"), run.rows());
	}
}
