/*
 * Handles the outcome of a metadata request for one audio item: it closes the waiting dialog,
 * fills the screen's track-info fields from the item and any listener statistics, then opens the
 * track-info dialog.
 */
package com.bridarix.maha;

final class MetadataResultHandler implements MetadataCallback
{
    final AudioItem item;
    final Radio116237 activity;

    MetadataResultHandler(final Radio116237 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataResult(final ListenerStats result) {
        this.activity.removeDialog(3);
        Radio116237.finishMetadataRequest(this.activity);
        // A null result or the instance returned by empty() falls back to the item title alone,
        // with no stream details.
        if (result == null || result == ListenerStats.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }
        else {
            final String nl = System.getProperty("line.separator");
            // A non-empty song title goes after a blank line, i.e. two line separators follow the
            // item title.
            if (result.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + nl + nl + result.getSongTitle();
            }
            else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum, and bitrate, each from a localized format string.
            this.activity.trackInfoShoutcast = ((result.getStreamStatus() != 0) ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + nl + this.activity.getString(R.string.metadata_current_listeners, new Object[] { result.getCurrentListeners(), result.getUniqueListeners() }) + nl + this.activity.getString(R.string.metadata_peak_listeners, new Object[] { result.getPeakListeners() }) + nl + this.activity.getString(R.string.metadata_max_listeners, new Object[] { result.getMaxListeners() }) + nl + this.activity.getString(R.string.metadata_bitrate, new Object[] { result.getBitrate() });
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoUrl = this.item.getDescription();
        // Every track field is assigned before these calls run and before dialog 2 opens.
        Radio116237.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Radio116237.prepareTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
