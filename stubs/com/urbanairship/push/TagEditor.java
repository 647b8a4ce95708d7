// Stand-in for the Urban Airship push SDK's TagEditor: collects tags to add and remove and applies
// them to the PushManager's tags on apply().
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class TagEditor {

    private final PushManager pushManager;
    private final Set<String> tagsToAdd = new HashSet<String>();
    private final Set<String> tagsToRemove = new HashSet<String>();

    TagEditor(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    public TagEditor addTag(String tag) {
        tagsToRemove.remove(tag);
        tagsToAdd.add(tag);
        return this;
    }

    public TagEditor removeTag(String tag) {
        tagsToAdd.remove(tag);
        tagsToRemove.add(tag);
        return this;
    }

    public void apply() {
        Set<String> tags = pushManager.getTags();
        tags.addAll(tagsToAdd);
        tags.removeAll(tagsToRemove);
        pushManager.setTags(tags);
    }
}
