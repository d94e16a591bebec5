/*
 * Ranks groups against a free-text query. searchGroups_alg_iKiosk normalizes the query and each
 * group's name, tags and publisher to lower-case ASCII. It keeps the groups where any of the three
 * contains the query and adds points depending on where in the name or tags the query appears. The
 * result holds the scored items, and getSorted_alg_iKiosk sorts them and returns just the groups.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class GroupSearch {

    /**
     * Matches a run of characters that are neither ASCII letters, digits nor whitespace, together
     * with the whitespace around it; strContains replaces each such run by a tab.
     */
    public static final String IGNORED_CHARS_PATTERN = "\\s*[^a-zA-Z0-9\\s]+\\s*";

    public static GroupSearchResult searchGroups_alg_iKiosk(List<Group> groups, String search) {
        GroupSearchResult r = new GroupSearchResult();

        search = TextUtils.normalizeStringToAscii(search).toLowerCase();

        // An empty query is contained in every string, so it keeps all groups.
        for (int i = 0; i < groups.size(); i++) {
            Item item = new Item(groups.get(i));
            if (strContains(item.normalizedName, search)
                || strContains(item.normalizedTags, search)
                || strContains(item.normalizedPublisher, search)) {

                r.mItems.add(item);
                if (item.normalizedName.equals(search)) {
                    item.score += 500;
                }

                // special characters in search need to be quoted
                String quoted = Pattern.quote(search);


                // matches() must cover the whole string. Worked: query "news", name "news daily",
                // tags "news,daily" gives 80 (word at start) + 60 (prefix) + 40 (contained) + 60 +
                // 80 + 10 from the tag rules = 330; name "news" alone gets the 500 exact bonus but
                // loses the 80, so 600 before tags.
                if (item.normalizedName.matches(quoted + " .*")) {
                    item.score += 80;
                }
                if (item.normalizedName.matches(" " + quoted + ".*")) {
                    item.score += 80;
                }
                if (item.normalizedName.matches(quoted + ".*")) {
                    item.score += 60;
                }
                if (item.normalizedName.contains(search)) {
                    item.score += 40;
                }

                if (item.normalizedTags.matches(".*" + quoted + ",.*")) {
                    item.score += 60;
                }
                if (item.normalizedTags.matches(quoted + ",.*")) {
                    item.score += 80;
                }
                if (item.normalizedTags.contains(search)) {
                    item.score += 10;
                }
            }
        }

        return r;
    }

    /**
     * Tries three views of str1: as is, with each punctuation run turned into one space, and with
     * it removed, so "auto-motor" is found by "auto motor" and by "automotor".
     */
    public static boolean strContains(String str1, String str2) {
        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();

        if (str1.contains(str2)) {
            return true;
        }
        String tmp = str1.replaceAll(IGNORED_CHARS_PATTERN,
                "\t");
        if (tmp.replace('\t', ' ').contains(str2)) {
            return true;
        }
        return tmp.replace("\t", "").contains(str2);

    }

    static protected class Item {
        Group group;
        String normalizedName;
        String normalizedTags;
        String normalizedPublisher;
        int score = 0;

        Item(Group g) {
            group = g;


            normalizedName = TextUtils.normalizeStringToAscii(g.getName()).toLowerCase();
            normalizedPublisher = TextUtils.normalizeStringToAscii(g.getProperties().getPublisher()).toLowerCase();

            normalizedTags = TextUtils.normalizeStringToAscii(g.getProperties().getTags()).toLowerCase();
            if (normalizedTags == null) {
                normalizedTags = "";
            }
        }
    }

    public static class GroupSearchResult {
        protected List<Item> mItems = new ArrayList<Item>();

        public List<Group> getSorted_alg_iKiosk() {

            // Sorts mItems in place: higher score first, then the group whose latest document has
            // the later full release date (compared only when both have one), then names in
            // collator order.
            Collections.sort(mItems, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    Item i1 = (Item) object1;
                    Item i2 = (Item) object2;

                    int diff = i2.score - i1.score;
                    if (diff != 0) return diff;

                    if (i2.group.getLatestDoc() != null && i1.group.getLatestDoc() != null) {
                        diff = i2.group.getLatestDoc().getReleaseDateFull().compareTo(i1.group.getLatestDoc().getReleaseDateFull());
                    }
                    if (diff != 0) return diff;

                    return TextUtils.getDefaultCollator().compare(i1.normalizedName, i2.normalizedName);
                }
            });

            Vector<Group> ret = new Vector<Group>();
            for (int i = 0; i < mItems.size(); i++) {
                ret.add(mItems.get(i).group);
            }

            return ret;
        }
    }

}
