package com.dravilix.encoder.effect.render;

import com.dravilix.encoder.effect.filtergroup.FilterGroup;
import com.dravilix.encoder.filter.BaseFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The filters added to a renderer and not removed: they go back into its chain whenever the chain
 * is built again (a camera switch, a new GL context).
 */
class AddedFilters {
    private final CopyOnWriteArrayList<BaseFilter> filters = new CopyOnWriteArrayList<BaseFilter>();

    void remember(BaseFilter filter) {
        filters.addIfAbsent(filter);
    }

    void reattach(FilterGroup group) {
        for (BaseFilter filter : filters) {
            if (!filter.isAdded()) {
                filters.remove(filter);
            } else if (!group.getFilters().contains(filter)) {
                group.addFilter(filter);
            }
        }
    }
}
