/*
 * Selects one of two button layouts for a dialog.
 */
package com.scrb.baselib.entity;

/** The buttons of a MyDialog: cancel and confirm, or the confirm button alone. */
public enum DialogType {
    DEFAULT_DIALOG,
    ONLY_BTN_DIALOG
}
