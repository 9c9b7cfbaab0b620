// Stand-in for the host platform: listener of the search box.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

public interface SearchEnterListener extends java.util.EventListener {
    default void search(SearchEnterEvent evt) {
    }

    default List<String> getSearchList(SearchEnterEvent evt) {
        return new ArrayList<>();
    }
}
