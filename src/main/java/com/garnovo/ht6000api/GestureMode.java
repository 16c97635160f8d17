package com.garnovo.ht6000api;

/**
 * Direction of the pinch gesture in progress on the scope view.
 */
final class GestureMode {
    static final int NONE = 0;
    static final int HORIZONTAL = 1;
    static final int VERTICAL = 2;
}
