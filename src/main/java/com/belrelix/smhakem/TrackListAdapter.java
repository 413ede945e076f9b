package com.belrelix.smhakem;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a screen's playlist, from the screen's row layout (ids row_title, row_description,
 * row_status). The current track's row is activated. A row's cache and playing state come from the
 * cache map that AudioCacheService keeps in its registry under "audio_cache.dat" (the screens'
 * CacheSyncTask writes the playing states there and then redraws the list). A click goes to
 * ItemClickListener; a long press opens a context menu filled by ItemContextListener and then with
 * the cache actions that fit the row's state (group = action, item id = track index).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

	/** Receives a click on a row. */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a row. */
	public interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** The cache file every screen selects in AudioCacheService. */
	static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Each value is used both as a menu item's group and as its order (see add).
	 */
	static final int DOWNLOAD_AND_PLAY = 11;
	static final int DOWNLOAD = 12;
	static final int CANCEL_DOWNLOAD = 13;
	static final int PLAY = 14;
	static final int RESUME = 15;
	static final int PAUSE = 16;
	static final int STOP = 17;
	static final int REWIND = 18;
	static final int DELETE_DOWNLOAD = 19;

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public TrackListAdapter(Context context, ItemClickListener clickListener,
			ItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		// Callers cast the result to AudioItem.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is non-null here, because getItemCount is 0 without one.
		AudioItem item = (AudioItem) getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.status.setText(describe(getCacheItem(item)));
		// Rows are reused, so the activated state is set both ways on every bind.
		holder.itemView.setActivated(playlist.getCurrentIndex() == position);
	}

	/** The row's record in the cache map (the empty record when there is none). */
	private static CacheItem getCacheItem(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
		// Before the service has a map for CACHE_FILE, every row shows the empty record.
		return map != null ? map.getItem(item.url) : CacheItem.empty();
	}

	private String describe(CacheItem cacheItem) {
		switch (cacheItem.state) {
			case QUEUED: return context.getString(R.string.row_status_queued);
			case DOWNLOADING: return context.getString(R.string.row_status_downloading);
			case PLAYING: return context.getString(R.string.row_status_playing);
			case STREAMING: return context.getString(R.string.row_status_streaming);
			case PAUSED: return context.getString(R.string.row_status_paused);
			case ERROR: return context.getString(R.string.row_status_error);
			// Any other state shows "downloaded" only when the track is saved, otherwise an empty
			// text.
			default: return cacheItem.saved ? context.getString(R.string.row_status_downloaded) : "";
		}
	}

	/** Adds the cache actions that fit the state of the row at position. */
	void addCacheItems(ContextMenu menu, int position) {
		AudioItem item = (AudioItem) getItem(position);
		CacheItem cacheItem = getCacheItem(item);
		CacheItem.CacheState state = cacheItem.state;
		// Live tracks never get rewind or any download action.
		boolean live = item.type.isLive();
		// Exactly one of pause, resume or play is always added.
		if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
			add(menu, PAUSE, position, R.string.audio_context_menu_pause);
		} else if (state == CacheItem.CacheState.PAUSED) {
			add(menu, RESUME, position, R.string.audio_context_menu_resume);
		} else {
			add(menu, PLAY, position, R.string.audio_context_menu_play);
		}
		boolean started = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING
				|| state == CacheItem.CacheState.PAUSED;
		if (started) {
			add(menu, STOP, position, R.string.audio_context_menu_stop);
		}
		// A stopped track keeps its position, which rewind clears.
		if (!live && (started || state == CacheItem.CacheState.STOPPED)) {
			add(menu, REWIND, position, R.string.audio_context_menu_rewind);
		}
		// The remaining actions are for downloadable, non-live tracks only.
		if (!item.isDownloadable() || live) {
			return;
		}
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			add(menu, CANCEL_DOWNLOAD, position, R.string.audio_context_menu_cancel_download);
		} else if (cacheItem.saved) {
			add(menu, DELETE_DOWNLOAD, position, R.string.audio_context_menu_delete_download);
		} else {
			add(menu, DOWNLOAD_AND_PLAY, position, R.string.audio_context_menu_download_and_play);
			add(menu, DOWNLOAD, position, R.string.audio_context_menu_download);
		}
	}

	private static void add(ContextMenu menu, int group, int position, int title) {
		// The item id is the track index, so a handler finds the row through getItemId.
		menu.add(group, position, group, title);
	}

	/** One row's views. */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			status = view.findViewById(R.id.row_status);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getBindingAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getBindingAdapterPosition();
			// During a data change the holder may have no position; no menu is built then.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			// The screen's own items come before the cache actions.
			contextListener.onCreateItemContextMenu(menu, position);
			addCacheItems(menu, position);
		}
	}
}
