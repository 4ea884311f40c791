/*
 * Callback that calls refresh on its ComponentTree when run.
 */
package com.apptimize;

class PageRefreshTask extends Callback {
    final ComponentTree tree;

    PageRefreshTask(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void run() {
        this.tree.refresh();
    }
}
