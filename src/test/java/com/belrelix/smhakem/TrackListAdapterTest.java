/*
 * Builds a six-track playlist, records a cache state for each URL in a registered cache map, and
 * binds the tracks through TrackListAdapter in a real RecyclerView. It then long-presses each row
 * to collect the group ids of its context menu and reads two status texts, pinning which cache
 * actions each state offers. Each call of the groups helper builds a fresh menu, so items from one
 * row never carry into the next.
 */
package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

	/**
	 * registerCacheMap is static, so the map would outlive this test; clearing it after each test
	 * keeps it from reaching other tests.
	 */
	@After
	public void dropCacheMap() {
		AudioCacheService.registerCacheMap(TrackListAdapter.CACHE_FILE, null);
	}

	/**
	 * A long press gives the screen's items, then, in group order, the cache groups that fit the
	 * row's state in the cache map (item id = row); a click reports the row.
	 */
	@Test
	public void rowsOfferTheCacheActionsOfTheirState() {
		String[] urls = {"http://h/new.mp3", "http://h/saved.mp3", "http://h/loading.mp3", "http://h/playing.mp3",
				"http://h/paused.mp3", "http://h/live"};
		String[] types = {"REMOTE", "REMOTE", "REMOTE", "REMOTE", "REMOTE", "STREAM"};
		// The same URL array fills the first three expand arguments, so only the types tell the
		// rows apart, the last row being STREAM.
		Playlist playlist = new Playlist.PlaylistExpander("id", "key").expand(urls, urls, urls, types).build();
		AudioCacheMap map = new AudioCacheMap(null);
		// Row 0 gets no entry in the map at all; row 1 is both downloaded and STOPPED, which is
		// why its status text reads Downloaded.
		map.setDownloaded(urls[1], true);
		map.setStatus(urls[1], CacheItem.CacheState.STOPPED);
		map.setStatus(urls[2], CacheItem.CacheState.DOWNLOADING);
		map.setStatus(urls[3], CacheItem.CacheState.PLAYING);
		map.setStatus(urls[4], CacheItem.CacheState.PAUSED);
		map.setStatus(urls[5], CacheItem.CacheState.STREAMING);
		AudioCacheService.registerCacheMap(TrackListAdapter.CACHE_FILE, map);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> clicks = new ArrayList<>();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		// The screen's own menu hook adds one item in group 6 with the row as item id, which is
		// why every expected list starts with 6.
		recycler.setAdapter(new TrackListAdapter(activity, clicks::add,
				(menu, position) -> menu.add(6, position, 0, "info"), playlist, R.layout.audio_list_row_audio211715));
		activity.setContentView(recycler);
		// Measuring and laying out at an exact 480 by 4000 gives room for all six rows; without a
		// layout pass findViewHolderForAdapterPosition returns null and the helpers below would
		// fail.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);

		// Row 0, with no map entry, gets 11, 12 and 14; PLAYING and PAUSED share 11, 12, 17 and 18
		// but differ in 16 against 15.
		assertEquals("[6, 11, 12, 14]", groups(activity, recycler, 0));
		assertEquals("[6, 14, 18, 19]", groups(activity, recycler, 1));
		assertEquals("[6, 13, 14]", groups(activity, recycler, 2));
		assertEquals("[6, 11, 12, 16, 17, 18]", groups(activity, recycler, 3));
		assertEquals("[6, 11, 12, 15, 17, 18]", groups(activity, recycler, 4));
		assertEquals("[6, 16, 17]", groups(activity, recycler, 5));
		assertEquals("Downloaded", status(recycler, 1));
		assertEquals("Playing", status(recycler, 3));

		// Clicking row 4 must report its adapter position through clicks::add, giving the single
		// entry 4.
		recycler.findViewHolderForAdapterPosition(4).itemView.performClick();
		assertEquals("[4]", clicks.toString());
	}

	private static String groups(Activity activity, RecyclerView recycler, int row) {
		ContextMenu menu = new ContextMenuBuilder(activity);
		recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Every item, the screen's one as well as the cache ones, must carry the row as its
			// id.
			assertEquals(row, menu.getItem(i).getItemId());
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups.toString();
	}

	private static String status(RecyclerView recycler, int row) {
		View view = recycler.findViewHolderForAdapterPosition(row).itemView;
		return ((TextView) view.findViewById(R.id.row_status)).getText().toString();
	}
}
