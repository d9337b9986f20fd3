/*
 * Tests Playlist and AudioItem on their own, without services. playlist() builds a three-track
 * asset list with a chosen repeat mode, and walk() records each step as the new index, marked with
 * "!" when advance or previous reported no move. The expected strings spell out the stepping rules
 * that the player and screens rely on.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the player and the screens rest on: moving through the list under each repeat and
 * shuffle mode, out-of-range items, and the two kinds of sameness.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(String id, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Songs").addTracks(
				new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
				new String[] {"asset", "asset", "asset"});
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	/** The indices visited by calling step n times, with what each call returned. */
	private static String walk(Playlist playlist, int n, boolean forward, Playlist.AdvanceReason reason) {
		StringBuilder visited = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// previous takes no reason, so the reason argument only matters going forward;
			// backward callers pass null.
			boolean moved = forward ? playlist.advance(reason) : playlist.previous();
			visited.append(playlist.getCurrentIndex()).append(moved ? "" : "!").append(' ');
		}
		return visited.toString().trim();
	}

	@Test
	public void advanceAndPreviousHonourRepeatMode() {
		Playlist off = playlist("x", Playlist.RepeatMode.OFF);
		// The first advance lands on 0, so a new list has no current track; at the end under OFF
		// the index stays at 2 and advance returns false.
		assertEquals("0 1 2 2!", walk(off, 4, true, Playlist.AdvanceReason.COMPLETED));
		// Continues from 2: back to 1, then 0, then previous returns false and stays at 0.
		assertEquals("1 0 0!", walk(off, 3, false, null));

		Playlist all = playlist("x", Playlist.RepeatMode.ALL_TRACKS);
		// A fresh list walks 0, 1, 2, then wraps to 0 instead of stopping.
		assertEquals("0 1 2 0", walk(all, 4, true, Playlist.AdvanceReason.COMPLETED));
		// From 0, previous wraps round to 2.
		assertEquals("2 1", walk(all, 2, false, null));

		Playlist one = playlist("x", Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		// COMPLETED keeps the current track under ONE_TRACK, while MANUAL moves on, here from 2
		// round to 0.
		assertEquals("2 2", walk(one, 2, true, Playlist.AdvanceReason.COMPLETED));
		assertEquals("0 1", walk(one, 2, true, Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlist("x", Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// Shuffled while index 1 is current; the order must start from it, so the advances visit
		// only the other two tracks.
		playlist.shuffle();
		List<Integer> played = new ArrayList<>(List.of(1));
		// Ends when advance returns false at the end of the shuffled order, as repeat is off.
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(3, played.size());
		assertTrue(played.containsAll(List.of(0, 1, 2)));
		playlist.previous();
		// previous from the last track goes back to the second one played, following the shuffled
		// order, not list order.
		assertEquals(played.get(1), (Integer) playlist.getCurrentIndex());
		assertTrue(playlist.hasSameOrder(playlist));
		// The shuffled order starts at track 1, so a list in list order differs.
		assertFalse(playlist.hasSameOrder(playlist("x", Playlist.RepeatMode.OFF)));
	}

	@Test
	public void outOfRangeItemsAndSameness() {
		Playlist playlist = playlist("Audio175915/playlist", Playlist.RepeatMode.OFF);
		// Indices outside 0..2 give null instead of throwing.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));
		assertNull(playlist.getUri(3));
		assertEquals("c.wav", playlist.getUri(2));
		// folder is the part of the id before the slash.
		assertEquals("Audio175915", playlist.folder);

		Playlist rebuilt = playlist("Audio175915/playlist", Playlist.RepeatMode.OFF);
		assertTrue(playlist.matches(rebuilt));
		// Same id and tracks but separate objects: matches holds, isSameAs does not.
		assertFalse(playlist.isSameAs(rebuilt));
		assertTrue(playlist.isSameAs(playlist));
		assertFalse(playlist.matches(null) || playlist.isSameAs(null));
		assertFalse(playlist.matches(playlist("Audio175916/playlist", Playlist.RepeatMode.OFF)));

		assertEquals(1, playlist.indexOf(rebuilt.getItem(1)));
		assertEquals(1, playlist.indexOf("b.wav"));
		// An empty item is found nowhere, and it does not even match another empty item.
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
		assertFalse(playlist.getItem(0).matches(null) || AudioItem.empty().matches(AudioItem.empty()));
		// areSame treats two nulls as the same, but an item and null as different.
		assertTrue(AudioItem.areSame(null, null) && !AudioItem.areSame(playlist.getItem(0), null));
	}
}
