/*
 * Bookmark kinds with fixed integer codes, USER_DEFINED 1 and GPU_VSYNC 2, read through getCode.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

public enum BookmarkType {

    USER_DEFINED(1),
    GPU_VSYNC(2);

    private int code;

    BookmarkType(int c) {
        code = c;
    }

    public int getCode() {
        return code;
    }
}
