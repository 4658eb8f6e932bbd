/*
 * Groups the shared parts of an app details page: a bottom feature string, an AppDetailsNotice and
 * a list of EditorChoice entries.
 */
package com.brivovia.gamecenter.model;

import java.util.ArrayList;
import java.util.List;

public class AppDetailsCommonInfo {

    private String bottomFeature;
    private AppDetailsNotice notice;
    /**
     * Starts as an empty ArrayList, so getEditorChoiceList returns non-null until
     * setEditorChoiceList replaces it, possibly with null.
     */
    private List<EditorChoice> editorChoiceList = new ArrayList<EditorChoice>();

    public String getBottomFeature() {
        return bottomFeature;
    }

    public void setBottomFeature(String bottomFeature) {
        this.bottomFeature = bottomFeature;
    }

    public AppDetailsNotice getNotice() {
        return notice;
    }

    public void setNotice(AppDetailsNotice notice) {
        this.notice = notice;
    }

    public List<EditorChoice> getEditorChoiceList() {
        return editorChoiceList;
    }

    public void setEditorChoiceList(List<EditorChoice> editorChoiceList) {
        this.editorChoiceList = editorChoiceList;
    }
}
