/*
 * Menu entry with display flags. Every constructor chains down to the four-argument one, which
 * sets count to -1. Only the count constructor marks an indented local playlist with a real count.
 */
package com.soldenix.android.foxtube.model;

public class DrawerMenuItem {
    public String id;
    public String displayName;
    public boolean shouldIndent;
    public boolean isPlaying;
    public boolean isCollapsable = false;
    public boolean isCollapsed = false;

    public boolean isLocalPlaylist = false;
    public int count;

    public DrawerMenuItem(String id, String displayName) {
        this(id, displayName, false, false);
    }

    /**
     * Calls the four-argument constructor with both collapse flags false, then sets the indent.
     */
    public DrawerMenuItem(String id, String displayName, boolean shouldIndent) {
        this(id, displayName, false, false);
        this.shouldIndent = shouldIndent;
    }

    public DrawerMenuItem(String id, String displayName, boolean isCollapsable, boolean isCollapsed) {
        this.id = id;
        this.displayName = displayName;
        this.isPlaying = false;
        this.isCollapsable = isCollapsable;
        this.isCollapsed = isCollapsed;
        this.isLocalPlaylist = false;
        this.count = -1;
    }

    /**
     * Chains through the three-argument constructor with indent set to true.
     */
    public DrawerMenuItem(String id, String displayName, int count) {
        this(id, displayName, true);
        this.count = count;
        this.isLocalPlaylist = true;
    }
}
