/*
 * Declares one callback for when more items should be loaded.
 */
package com.mirera.android.vhdvideo;

interface OnLoadMoreListener {
    void onLoadMore();
}
