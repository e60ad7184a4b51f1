/*
 * Bundles the state of one page so the page loader and the activity can reach it: the form, meta
 * entries, menu entries, running downloads keyed by request code and a playback controller. The
 * options menu is rebuilt from menuItems every time it is prepared, each item's id being its
 * index, and a selection hands that entry's action back to the same loader. That loader's busy
 * state also decides whether check-box scripts may run.
 */
package com.evdelia.webaxn.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.evdelia.webaxn.utils.PlaybackController;

import java.util.HashMap;
import java.util.Vector;

import unnamed.FormController;
import unnamed.MetaEntry;
import unnamed.PageLoader;
import unnamed.ViewModel;

/**
 * One shown page: its form, its meta entries and menu, the downloads it started, and the view that
 * shows it. The page loader keeps one for each page on its stack.
 */
public class ActionContext {

    /** The page's form: its widgets, their values and option groups. */
    public FormController currentScreen;

    private final PageLoader loader;
    private final MetaList meta = new MetaList();
    private final Vector<MetaEntry> menuItems = new Vector<MetaEntry>();
    /**
     * Download ids by request code, so a result arriving for a request can find its download;
     * adding the same code again replaces the id.
     */
    private final HashMap<Integer, Long> downloads = new HashMap<Integer, Long>();
    private PlaybackController playbackController;
    /**
     * Never null: setMode turns null into the empty string.
     */
    private String mode = "";
    /** What shows the page, kept while other pages stand over it. */
    public View root;
    public ProgressBar progressBar;

    public ActionContext(PageLoader loader, FormController form) {
        this.loader = loader;
        this.currentScreen = form;
    }

    /** The page's meta entries (name, value, action), such as "sessiontimeout". */
    public static class MetaList extends Vector<MetaEntry> {
        public MetaEntry find(String name) {
            for (MetaEntry entry : this) {
                // The argument is compared first, so a null name throws; the first entry with a
                // matching name wins, and null means no match.
                if (name.equals(entry.getName())) {
                    return entry;
                }
            }
            return null;
        }
    }

    public MetaList getMeta() {
        return meta;
    }

    public void addMenuItem(MetaEntry item) {
        menuItems.add(item);
    }

    /** "VALIDATE" when the page's check scripts report to the page instead of running. */
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode == null ? "" : mode;
    }

    /** A check box's script runs while the page waits for no reply. */
    public boolean canRunOnCheck(String script, String url) {
        // script and url are not looked at; only whether the loader is busy decides.
        return !loader.isBusy();
    }

    public boolean canRunOnUncheck(String script, String url) {
        return !loader.isBusy();
    }

    public ViewModel getScope() {
        return currentScreen.getDocument();
    }

    public PageLoader getRenderer() {
        return loader;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public long getDownloadId(int requestCode) {
        Long id = downloads.get(requestCode);
        // -1 stands for no download under that request code.
        return id == null ? -1 : id;
    }

    public void addDownload(int requestCode, long downloadId) {
        downloads.put(requestCode, downloadId);
    }

    public void removeDownload(int requestCode) {
        downloads.remove(requestCode);
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public void setPlaybackController(PlaybackController controller) {
        playbackController = controller;
    }

    /** The element the user works with now (the last one focused or touched), or null. */
    public Object getActiveElement() {
        return currentScreen.getActiveWidget() != null ? currentScreen.getActiveWidget().view : null;
    }

    /** Back goes to the page before; false on the first page, so the activity closes. */
    public boolean handleBack() {
        return loader.goBack();
    }

    public void onPrepareMenu(Menu menu) {
        // Clearing first keeps entries from piling up each time the menu is prepared again.
        menu.clear();
        for (int i = 0; i < menuItems.size(); i++) {
            // Item id and order are the entry's index, which onMenuItemSelected uses to find the
            // entry again; the title is the entry's value.
            menu.add(Menu.NONE, i, i, menuItems.get(i).getValue());
        }
    }

    public void onMenuItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Ids outside the list, such as items added by other code, are ignored.
        if (index >= 0 && index < menuItems.size()) {
            loader.runAction(menuItems.get(index).getAction(), null);
        }
    }
}
