/*
 * Callback interface that receives the position of a clicked list item.
 */
package com.garvero.timedoctor.app.frontend.delegates;

public interface ClickAdapter {
    void clickAdapter(int position);
}
