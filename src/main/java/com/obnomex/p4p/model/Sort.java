/*
 * Holds shared comparators for groups, issues, mixed lists of issues and stacks, and subscription
 * products, in nested holder classes. Most name comparisons go through
 * TextUtils.getDefaultCollator(). Several comparators reuse others as tie-breakers, for example
 * release date, then main group name, then subgroup name. Issue comparators that call getGroup()
 * need every issue to have a group. chain() combines any list of issue comparators in priority
 * order.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.text.Collator;
import java.util.Comparator;

/*************************************************************
 * Sort Methods for Groups and Issues.
 *************************************************************/
public class Sort {

    public static class Groups {

        public static Comparator<Group> BY_NAME = new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                return TextUtils.getDefaultCollator().compare(lhs.getName(), rhs.getName());
            }
        };

        /**
         * The newest latest document comes first. Groups that are null or have no latest document
         * go last, and equal dates fall back to BY_NAME. For example, latest documents from March
         * and January put the March group first.
         */
        public static Comparator<Group> BY_LATEST_DOC_DATE = new Comparator<Group>() {
            @Override
            public int compare(Group g1, Group g2) {
                if ((g1 == null || g1.getLatestDoc() == null) && (g2 == null || g2.getLatestDoc() == null)) return 0;
                if (g1 == null || g1.getLatestDoc() == null) return 1;
                if (g2 == null || g2.getLatestDoc() == null) return -1;
                int comp = g2.getLatestDoc().getReleaseDateFull().compareTo(g1.getLatestDoc().getReleaseDateFull());
                // if both groups have same latest document date
                if (comp == 0) {
                    // sort by name
                    comp = BY_NAME.compare(g1, g2);
                }
                return comp;
            }
        };

        /**
         * Ascending getOrder(), so 2 sorts before 5; equal orders fall back to the group name.
         */
        public static Comparator<Group> BY_ORDER_PROPERTY = new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                int order = lhs.getOrder() - rhs.getOrder();
                if (order == 0) order = BY_NAME.compare(lhs, rhs);
                return order;
            }
        };

        public static Comparator<Group> BY_FULLNAME = new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                // Compares full names with the default-locale Collator from java.text instead of
                // the TextUtils collator.
                return Collator.getInstance().compare(lhs.getFullName(), rhs.getFullName());
            }
        };

    }

    public static class Issues {

        /**
         * Newest release date first, because o2 is compared against o1.
         */
        public static Comparator<Issue> BY_RELEASE_DATE = new Comparator<Issue>() {
            @Override
            public int compare(Issue o1, Issue o2) {
                return o2.getReleaseDateFull().compareTo(o1.getReleaseDateFull());
            }
        };

        public static Comparator<Issue> BY_GROUP_NAME_THEN_DATE = new Comparator<Issue>() {
            Collator collator = TextUtils.getDefaultCollator();

            @Override
            public int compare(Issue o1, Issue o2) {
                // Reuses the one collator created with this comparator. Equal group names fall
                // back to the newest date first.
                int c = collator.compare(o1.getGroup().getName(), o2.getGroup().getName());
                if (c == 0)
                    c = BY_RELEASE_DATE.compare(o1, o2);
                return c;
            }
        };

        public static Comparator<Issue> BY_GROUP_NAME = new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {
                return TextUtils.getDefaultCollator().compare(lhs.getGroup().getName(), rhs.getGroup().getName());
            }
        };

        public static Comparator<Issue> BY_MAIN_GROUP_NAME = new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {
                return TextUtils.getDefaultCollator().compare(lhs.getGroup().getParentGroupOrSelf().getName(), rhs.getGroup().getParentGroupOrSelf().getName());
            }
        };

        public static Comparator<Issue> BY_GROUP_NAME_WITH_MAIN_GROUP_ON_TOP = new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {

                // Issues whose group has a negative parent id sort before those whose group's
                // parent id is zero or more. For example, parent ids -1 and 244 put the -1 issue
                // first. Issues of the same kind sort by group name.
                if (lhs.getGroup().getParentGroupId() >= 0 && rhs.getGroup().getParentGroupId() < 0)
                    return 1;
                if (rhs.getGroup().getParentGroupId() >= 0 && lhs.getGroup().getParentGroupId() < 0)
                    return -1;

                return TextUtils.getDefaultCollator().compare(lhs.getGroup().getName(), rhs.getGroup().getName());
            }
        };

        public static final Comparator<Issue> BY_DATE_THEN_MAIN_GROUP_NAME_THEN_SUBGROUP_NAME = new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {

                int comp = BY_RELEASE_DATE.compare(lhs, rhs);

                if (comp == 0)
                    comp = BY_MAIN_GROUP_NAME.compare(lhs, rhs);

                if (comp == 0)
                    comp = BY_GROUP_NAME_WITH_MAIN_GROUP_ON_TOP.compare(lhs, rhs);

                return comp;
            }
        };

        public static Comparator<Issue> BY_ISSUE_ID = new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {
                // Ascending by the mId field.
                return lhs.mId - rhs.mId;
            }
        };

        public static Comparator<Issue> BY_ISSUE_NAME = new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {
                return TextUtils.getDefaultCollator().compare(lhs.getName(), rhs.getName());
            }
        };

        @SuppressWarnings("unchecked")
        public static Comparator<Issue> chain(final Comparator<Issue>... cmps) {
            return new Comparator<Issue>() {
                @Override
                public int compare(Issue lhs, Issue rhs) {
                    int comp = cmps[0].compare(lhs, rhs);
                    int i = 1;
                    while (i < cmps.length && comp == 0)
                        comp = cmps[i++].compare(lhs, rhs);
                    return comp;
                }
            };
        }
    }

    public static class IssuesAndStacks {

        public static final Comparator<Object> BY_COVER_ISSUE_GROUP_NAME = new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // Any item that is not an Issue is cast to IssueStack and stands in through its
                // cover issue. Sorting is then by that issue's group name.
                Issue issueLeft = lhs instanceof Issue ? (Issue) lhs : ((IssueStack) lhs).getCoverIssue();
                Issue issueRight = rhs instanceof Issue ? (Issue) rhs : ((IssueStack) rhs).getCoverIssue();
                return Groups.BY_NAME.compare(issueLeft.getGroup(), issueRight.getGroup());
            }
        };

    }

    public static class AboProducts {
        public static Comparator<AboProduct> BY_SUBSCRIPTION_PERIOD_LATEST_ON_TOP = new Comparator<AboProduct>() {
            @Override
            public int compare(AboProduct lhs, AboProduct rhs) {
                // The shorter subscription period comes first. Equal periods fall back to product
                // id in reverse case-insensitive order, so "b" sorts before "a", and only ids that
                // differ just in case compare equal.
                int c = lhs.getSubscribtionPeriod() - rhs.getSubscribtionPeriod();
                if (c == 0) {
                    //make sure to return differend result in all cases
                    c = rhs.getProductId().compareToIgnoreCase(lhs.getProductId());
                }
                return c;
            }
        };
    }


}
