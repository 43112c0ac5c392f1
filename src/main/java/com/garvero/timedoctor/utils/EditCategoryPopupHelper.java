package com.garvero.timedoctor.utils;

/**
 * The error shown when a folder or project name being edited is empty or taken. The row stays in
 * editing, so the name can be corrected.
 */
public class EditCategoryPopupHelper {

    public static void showErrorPopupForEditingFolderName(String message) {
        PopupHelper.showErrorPopup(message);
    }
}
