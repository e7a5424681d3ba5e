/*
 * Caches a playlist row's widgets so recycled rows skip view lookups.
 */
package com.bridarix.maha;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder
{
    TextView title;
    TextView description;
    ImageView playMarker;
    TextView status;
    TextView date;
}
