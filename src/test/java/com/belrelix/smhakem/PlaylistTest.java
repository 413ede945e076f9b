package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that playback and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** Audio173353's bundled list: two assets, a remote file and the live stream. */
	private static Playlist playlist(Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
				.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio173353_track_files, R.array.Audio173353_track_titles,
						R.array.Audio173353_track_descriptions, R.array.Audio173353_track_types);
		expander.repeatMode = repeat;
		return expander.build();
	}

	/** The index after next (COMPLETED, MANUAL) from the last track and from track 1, then previous from the first; "-" when it did not move. */
	private static String moves(Playlist.RepeatMode repeat) {
		Playlist p = playlist(repeat);
		String s = "";
		for (int from : new int[] { 3, 1 }) {
			for (Playlist.AdvanceReason reason : new Playlist.AdvanceReason[] { Playlist.AdvanceReason.COMPLETED, Playlist.AdvanceReason.MANUAL }) {
				// Reset before every move so each result starts from the same track, not from
				// where the previous move left it.
				p.setCurrentIndex(from);
				s += (p.next(reason) ? p.getCurrentIndex() : "-") + " ";
			}
		}
		p.setCurrentIndex(0);
		return s + (p.previous() ? p.getCurrentIndex() : "-");
	}

	/** OFF stops at the ends; ONE_TRACK holds a finished track but a manual next moves on; ALL_TRACKS wraps. */
	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		assertEquals(4, playlist(Playlist.RepeatMode.OFF).size());
		// Four tracks, so 3 is the last. OFF: next from the last moves neither way, from 1 both
		// reasons give 2, and previous from 0 stays put.
		assertEquals("- - 2 2 -", moves(Playlist.RepeatMode.OFF));
		// A finished track repeats (3 stays 3, 1 stays 1, yet counts as a move), while a manual
		// next acts as OFF.
		assertEquals("3 - 1 2 -", moves(Playlist.RepeatMode.ONE_TRACK));
		// Next from the last wraps to 0 and previous from 0 wraps to 3.
		assertEquals("0 0 2 2 3", moves(Playlist.RepeatMode.ALL_TRACKS));
	}

	/** Shuffle reorders the same tracks and keeps the current one current. */
	@Test
	public void shuffleKeepsTheCurrentTrack() {
		Playlist p = playlist(Playlist.RepeatMode.OFF);
		// Built apart and never shuffled, so it lists every track in its original order.
		Playlist before = playlist(Playlist.RepeatMode.OFF);
		p.setCurrentIndex(2);
		AudioItem current = p.getCurrentItem();
		p.shuffle();
		assertSame(current, p.getCurrentItem());
		for (int i = 0; i < before.size(); i++) {
			assertTrue(p.indexOf(before.getItem(i)) >= 0);
		}
		assertEquals(before.size(), p.size());
	}
}
