package com.pribelio.starmagic.download;

import android.content.Context;

/**
 * Base of the DAOs of the user database; the DAOs open their handles through DbConnections.
 */
public class BaseDownloadDao {

    /**
     * The context is not kept; handles come from DbConnections.
     */
    public BaseDownloadDao(Context context) {
    }
}
