package com.velvonia.app.phrasebooklib.util;

/**
 * Holds the callback with which a list adapter asks for more items when its end is bound.
 */
public abstract class BaseLazyLoadAdapter {

    public interface OnCloseToEndListener {
        /**
         * Returns whether more items remain to be loaded.
         */
        boolean onCloseToEnd(long id, int position);
    }
}
