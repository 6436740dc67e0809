package com.evlevan.crossdj;

import android.support.v7.app.ActionBar;

/**
 * What CollectionActivity asks of the fragment it shows: back navigation, hardware controller
 * commands and the action bar titles.
 */
public interface CrossFragmentInterface {

    /**
     * @return true if the fragment went back itself, false if the activity must handle it
     */
    boolean performBackOperation();

    int getFirstVisibleIndex();

    void performNavigation(int value);

    void performLoadInDeck(int value);

    void performSelection(int value);

    void generateTitleAndSubtitle(ActionBar actionBar);
}
