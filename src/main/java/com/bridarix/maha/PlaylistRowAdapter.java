/*
 * Feeds playlist items to a list view as rows, building each row's title, a
 * duration-plus-description line, a play marker for the current track, a relative publish date and
 * a cache or resume status. Rows are recycled through a ViewHolder kept in each view's tag, so
 * widget lookups happen only when a row is first inflated. Replacing the playlist or the status
 * source redraws the visible rows; with no playlist the list has no rows.
 */
package com.bridarix.maha;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistRowAdapter extends BaseAdapter
{
    /**
     * One layout for every row, matching the single view type reported below.
     */
    private final int rowLayout;
    /**
     * When set, descriptions are stripped of HTML markup before display.
     */
    private boolean htmlEnabled;
    private LayoutInflater inflater;
    private Playlist playlist;
    /**
     * Source of per-URI cache status and paused position; null leaves the status text blank.
     */
    private CacheStore statusSource;
    public PlaylistRowAdapter(final Context context, final Playlist playlist, final CacheStore cacheStore)
    {
        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.statusSource = cacheStore;
        
        rowLayout = R.layout.podcast_list_row_podcast13942;
    }
    
    
    /**
     * Notifying observers makes the list view request its rows again from the new playlist.
     */
    public final void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }
    public final void setStatusSource(final CacheStore cacheStore)
    {
        this.statusSource = cacheStore;
        notifyDataSetChanged();
    }
    public final int getCount()
    {
        // A null playlist yields zero rows rather than failing.
        return playlist != null ? playlist.getSize() : 0;
    }
    public final Object getItem(final int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }
    public final long getItemId(final int index)
    {
        // The position doubles as the id, which is why hasStableIds reports false.
        return index;
    }
    public final int getItemViewType(final int position)
    {
        return 0;
    }
    /**
     * Builds or reuses a row and binds item index into it; with a null playlist the view is
     * returned without binding, so a recycled row keeps its previous content.
     */
    public final View getView(final int index, final View view, final ViewGroup parent)
    {
        ViewHolder holder = null;
        
        View resultView = view;
        if (resultView == null)
        {
            // Inflating with attachToRoot false leaves attaching the row to the list view.
            resultView = inflater.inflate(rowLayout, parent, false);
            if (resultView != null)
            {
                holder =  new ViewHolder();
                
                holder.title = (TextView)resultView.findViewById(R.id.title);
                holder.description = (TextView)resultView.findViewById(R.id.description);
                holder.playMarker = (ImageView)resultView.findViewById(R.id.play_marker);
                holder.status = (TextView)resultView.findViewById(R.id.status);
                holder.date = (TextView)resultView.findViewById(R.id.date);
                
                // Storing the holder in the tag lets a recycled view skip the findViewById calls.
                resultView.setTag(holder);
            }
        }
        else
        {
            holder = (ViewHolder)resultView.getTag();
        }
        
        // Each widget is null-checked on its own, so a layout lacking some ids still fills the
        // rest.
        if (playlist != null && holder != null)
        {  
            final AudioItem item;
            item = playlist.getItem(index);
            
            if (item == null)
            {
                if (holder.title != null)
                {
                    // A null item shows inline text such as "Error: item 4 is null" instead of
                    // throwing.
                    holder.title.setText("Error: item " + index + " is null");
                }
                if (holder.description != null)
                {
                    holder.description.setText("");
                }
            }
            else
            {
                if (holder.title != null)
                {
                    holder.title.setText(item.getTitle());
                }
                if (holder.description != null)
                {
                    String durationText = "";
                    String contentText = "";
                    
                    // A zero or negative duration is left out of the text.
                    if (item.getDuration() > 0)
                    {
                        durationText = TimeFormat.formatDuration(item.getDuration());
                    }
                    if (item.getDescription() != null)
                    {
                        if (htmlEnabled)
                        {
                            contentText = Html.fromHtml(item.getDescription()).toString();
                        }
                        else
                        {
                            contentText = item.getDescription();
                        }
                    }
                    
                    // Capacity reserves three extra characters for the " - " separator.
                    final StringBuilder descriptionBuilder = new StringBuilder(durationText.length() + contentText.length() + 3);
                    descriptionBuilder.append(durationText);
                    // The separator appears only when both parts are present: duration text D with
                    // description News gives "D - News", duration alone gives "D", and description
                    // alone gives "News".
                    if (contentText.length() > 0)
                    {
                        if (durationText.length() > 0)
                        {
                            descriptionBuilder.append(" - ");
                        }
                        descriptionBuilder.append(contentText);
                    }
                    
                    holder.description.setText(descriptionBuilder);
                }
                if (holder.playMarker != null)
                {
                    // Only the current track shows a marker; its icon follows the playlist's
                    // playback state, with any state other than stopped or paused drawn as
                    // playing.
                    if (playlist.isCurrentIndex(index))
                    {
                        if (playlist.getPlaybackState() == PlaybackState.Stopped)
                        {
                            holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                        }
                        else if(playlist.getPlaybackState() == PlaybackState.Paused)
                        {
                            holder.playMarker.setImageResource(R.drawable.indicator_paused);
                        }
                        else
                        {
                            holder.playMarker.setImageResource(R.drawable.indicator_playing);
                        }
                        
                        holder.playMarker.setVisibility(View.VISIBLE);
                    }
                    else
                    {   
                        // INVISIBLE keeps the marker's space, so row text stays in place whether
                        // or not the track is current.
                        holder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.date != null)
                {   
                    // The raw publish date is set first, then replaced below when the date string
                    // is non-empty.
                    holder.date.setText(item.getPubDate());
                }
                if (item.getPubDate() != null && item.getPubDate().length() > 0)
                {
                    final Date itemDate = DateParser.parse(item.getPubDate());
                    final Date nowDate = new Date();
                    
                    if (itemDate != null)
                    {
                        // Shows the date relative to now at minute granularity in abbreviated
                        // form, so an item from two hours earlier reads as an elapsed time rather
                        // than a timestamp.
                        holder.date.setText(DateUtils.getRelativeTimeSpanString(itemDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                    }
                    else
                    {
                        // A null parse result falls back to the original date string.
                        holder.date.setText(item.getPubDate());
                    }
                }
                if (holder.status != null)
                {   
                    if (statusSource == null)
                    {
                        holder.status.setText("");
                    }
                    else
                    {
                        // Status is looked up by the item's URI, so items sharing a URI show the
                        // same status.
                        final CacheStatus cacheStatus = statusSource.getStatus(item.getUri());
                        
                        if (cacheStatus == CacheStatus.PAUSED)
                        {
                            final Context context = holder.status.getContext();
                            
                            // A positive paused position turns the label into a resume point; a
                            // known duration adds a percentage.
                            final int pausedAt = statusSource.getPausedPosition(item.getUri());
                            
                            if (pausedAt > 0)
                            {
                                final int duration = item.getDuration();
                                if (duration > 0)
                                {
                                    // pausedAt is divided by 1000 before going to formatPercent
                                    // with the duration, e.g. 90000 becomes 90.
                                    holder.status.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormat.formatMillis(pausedAt), TimeFormat.formatPercent(pausedAt / 1000, duration)));
                                }
                                else
                                {
                                    holder.status.setText(context.getString(R.string.paused_at_x, TimeFormat.formatMillis(pausedAt)));
                                }
                            }
                            else
                            {
                                // Paused with no saved position falls back to the status's own
                                // label.
                                holder.status.setText(cacheStatus.getLabel(context));
                            }
                        }
                        else if (cacheStatus == CacheStatus.STOPPED)
                        {
                            final Context context = holder.status.getContext();
                            
                            // Stopped items show a resume point when a position was saved, the
                            // same text as the paused case.
                            final int pausedAt = statusSource.getPausedPosition(item.getUri());
                            
                            if (pausedAt > 0)
                            {
                                final int duration = item.getDuration();
                                if (duration > 0)
                                {
                                    holder.status.setText(context.getString(R.string.paused_at_x_with_percent, TimeFormat.formatMillis(pausedAt), TimeFormat.formatPercent(pausedAt / 1000, duration)));
                                }
                                else
                                {
                                    holder.status.setText(context.getString(R.string.paused_at_x, TimeFormat.formatMillis(pausedAt)));
                                }
                            }
                            else
                            {
                                // Stopped with no saved position shows nothing, unlike paused,
                                // which shows its label.
                                holder.status.setText("");
                            }
                        }
                        else if (cacheStatus == CacheStatus.READY || cacheStatus == CacheStatus.ERROR || cacheStatus == CacheStatus.CANCELLED)
                        {
                            // Ready, error and cancelled states show no status text.
                            holder.status.setText("");
                        }
                        else
                        {
                            // Every other status displays its own localized label.
                            holder.status.setText(cacheStatus.getLabel(holder.status.getContext()));
                        }
                    }
                }
            }
        }
        
        return resultView;
    }
    public final int getViewTypeCount()
    {
        // A single view type lets any recycled row be reused for any position.
        return 1;
    }
    public final boolean hasStableIds()
    {
        return false;
    }
}
