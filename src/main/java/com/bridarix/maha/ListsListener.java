/*
 * Callback for receiving two lists together when they change.
 */
package com.bridarix.maha;

import java.util.List;

public interface ListsListener
{
    void onListsChanged(final List firstList, final List secondList);
}
