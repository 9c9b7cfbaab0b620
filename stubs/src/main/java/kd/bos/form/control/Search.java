// Stand-in for the host platform: search box control; fires search to its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public Search() {
    }

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener l) {
        enterListeners.add(l);
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /** Driver: the user types text and presses enter. */
    public void enter(String text) {
        searchKey = text;
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }

    /** Driver: the search box asks its listeners for suggestions. */
    public List<String> suggest(String text) {
        List<String> all = new ArrayList<>();
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            List<String> r = l.getSearchList(evt);
            if (r != null) {
                all.addAll(r);
            }
        }
        return all;
    }
}
