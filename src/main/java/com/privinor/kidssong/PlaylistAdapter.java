/*
 * Binds a Playlist that other parts of the app also change to RecyclerView rows, and turns row
 * taps and long-presses into listener calls carrying the adapter position. Rows read the playlist
 * only when bound, so whoever changes its tracks, current index or playerState must call
 * setPlaylist or a notify method for the rows to catch up. Each holder gets its listeners once,
 * when created, and they ask the holder for its position when the event happens, so a recycled row
 * reports the track it shows now.
 */
package com.privinor.kidssong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: its title, and for the current track whether it plays
 * (R.drawable.ic_row_playing), is paused (ic_row_paused) or is only selected (ic_current_24dp). A
 * tap goes to the ItemClickListener and a long-press opens the ContextMenuListener's menu, each
 * with the row's position. The row layout holds R.id.row_title and R.id.row_state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			// Both casts require the row layout to hold a TextView and an ImageView under these
			// ids; the lookups run once per holder, not on every bind.
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/** Shared with the screen and the player, which move its current index and state. */
	private Playlist playlist;

	/**
	 * @param playlist the tracks to show, may be null for none
	 * @param rowLayoutRes the row layout, holding R.id.row_title and R.id.row_state
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, which also covers a new list of another size.
		notifyDataSetChanged();
	}

	/**
	 * @return the track at the position, or null when there is none
	 */
	public AudioItem getItem(int position) {
		// With no playlist, every position gives null.
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder is never called for it.
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition is read at tap time; it can be RecyclerView.NO_POSITION (-1)
				// while the list is being updated, and that value is passed on as it is.
				if (clickListener != null) clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The menu gets the holder's position at the moment it opens, by the same rule as
				// the tap.
				if (menuListener != null) menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		boolean current = (playlist != null && playlist.isCurrentIndex(position));
		holder.title.setText(item != null ? item.title : null);
		// Both branches set the style, so a recycled row that was bold becomes normal again.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		if (!current) {
			// Clearing matters because holders are reused: without it, a row that was current
			// before recycling would keep its icon.
			holder.state.setImageDrawable(null);
		} else if (playlist.playerState == AudioService.PlaybackState.Playing
				|| playlist.playerState == AudioService.PlaybackState.Preparing) {
			// Preparing shows the same icon as Playing.
			holder.state.setImageResource(R.drawable.ic_row_playing);
		} else if (playlist.playerState == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(R.drawable.ic_row_paused);
		} else {
			// Any other player state shows the current-track icon.
			holder.state.setImageResource(R.drawable.ic_current_24dp);
		}
	}
}
