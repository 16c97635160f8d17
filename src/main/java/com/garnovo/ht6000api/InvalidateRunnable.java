/*
 * Wraps HtScopeView.invalidate() in a Runnable so the redraw can be passed as a task.
 */
package com.garnovo.ht6000api;

final class InvalidateRunnable implements Runnable {
    private HtScopeView view;

    InvalidateRunnable(HtScopeView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.invalidate();
    }
}
