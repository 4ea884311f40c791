/*
 * A leaf whose payload is a list of group members: fromJson requires the members array, since
 * getJSONArray throws when it is absent, and hands the rules to LeafNode; writeJson puts the
 * members back into the JSON object it is given.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaf that holds a group of members.
 */
public class GroupedItem extends LeafNode {
    static final String TYPE = "";

    private final Group group;

    GroupedItem(List<GroupMember> members, RequiredRules conditions, ExclusionRules excluded) {
        super(conditions, excluded);
        // The Group copies the members into an unmodifiable list, so the caller's list can change
        // afterwards.
        this.group = new Group(members);
    }

    static GroupedItem fromJson(JSONObject json, RequiredRules conditions, ExclusionRules excluded) throws JSONException {
        List<GroupMember> members = new ArrayList<GroupMember>();
        JSONArray membersJson = json.getJSONArray("");
        for (int i = 0; i != membersJson.length(); ++i) {
            members.add(GroupMember.fromJson(membersJson.getJSONObject(i)));
        }
        return new GroupedItem(members, conditions, excluded);
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        JSONArray membersJson = new JSONArray();
        for (GroupMember member : group.members) {
            membersJson.put(member.toJson());
        }
        json.put("", membersJson);
    }

    /**
     * The members of a grouped item.
     */
    public static class Group {
        /**
         * Public for direct reads, yet unmodifiable, so callers cannot change an item's members.
         */
        public final List<GroupMember> members;

        Group(List<GroupMember> members) {
            this.members = Collections.unmodifiableList(new ArrayList<GroupMember>(members));
        }
    }
}
