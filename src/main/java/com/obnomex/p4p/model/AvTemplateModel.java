/*
 * Defines the article-view HTML templates that are downloaded as zip archives, one per group plus
 * a default, and requests them again when the set of main groups changes. AvTemplateFileResource
 * maps a group's template URL and modified string onto a FileZipResource. Its target is the
 * template directory returned by PdfReader. UpdateTrigger runs on the app's serial executor, is
 * built with a 2000 value and the event name evUserIssuesUpdated, and starts downloads for
 * group-specific templates that are not available.
 */
package com.obnomex.p4p.model;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventAccumulatorWorker;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.text.ParseException;
import java.util.List;

public class AvTemplateModel {

    public static final String TAG = "P4PLib2";

    private static final String AV_TEMPLATE_DIR_PREFFIX = "avHtmlTemplate";

    /**
     * The target file is the template directory itself, so availability compares that directory's
     * last-modified time with the modified string, and getTargetDirectory returns its parent.
     */
    public static class AvTemplateFileResource extends FileZipResource {
        private Group mGroup;
        private File mTargetDir;

        public AvTemplateFileResource(Group group) throws ParseException {
            // The resource name comes from the group name, and a ParseException from the group's
            // modified string passes to the caller.
            super("avTemplate-" + group.getName(), group.getAvTemplateUrl(), group.getAvTemplateModifiedString());
            mGroup = group;
            mTargetDir = PdfReader.getArticleViewHtmlTemplateDir(group.getGroupId());
        }

        /**
         * This is the default template with no group, so getGroup returns null for it.
         */
        public AvTemplateFileResource(String avTemplateUrl, String avTemplateModifiedString) throws ParseException {
            super("avTemplate-default", avTemplateUrl, avTemplateModifiedString);
            mGroup = null;
            mTargetDir = PdfReader.getArticleViewHtmlTemplateDir();
        }

        public Group getGroup() {
            return mGroup;
        }

        @Override
        public File getTargetDirectory() {
            return mTargetDir.getParentFile();
        }

        @Override
        public File getTargetFile() {
            return mTargetDir;
        }

    }


    public static AvTemplateFileResource getDefaultAvTemplate() {
        return App.get().getState().getP4PAppData().getDefaultAvTemplate();
    }

    /**
     * Only the name prefix is tested, not the directory's contents.
     */
    public static boolean isAvTemplateDir(File dir) {
        return dir.getName().startsWith(AV_TEMPLATE_DIR_PREFFIX);
    }

    public static class UpdateTrigger extends EventAccumulatorWorker {

        /**
         * Holds the main-group count from the previous run; starting at 0 makes the first
         * non-empty list trigger checks.
         */
        protected int mLastGroupsToCheckSize = 0;

        public UpdateTrigger() {
            super(App.get().getP4PSerialExecutor(), 2000, "evUserIssuesUpdated");
        }

        @Override
        protected void processAccumulatedEvents(List<EventAccumulator.AccumulatedEvent> events) {
            synchronized (this) {
                processingStarted();
                List<Group> groupsToCheck = App.get().getUserIssuesPolicy().getUserIssuesModel().getMainGroups(null);
                // Checks run only for a non-empty list whose size differs from the last run: 3
                // groups then 3 again skips, and 3 then 4 checks all four, so groups swapped at an
                // equal count trigger nothing.
                boolean changedGroupsCount = groupsToCheck.size() > 0 && groupsToCheck.size() != mLastGroupsToCheckSize;
                // Stored even when the list is empty, so a run of 3, then 0, then 3 groups
                // triggers checks again.
                mLastGroupsToCheckSize = groupsToCheck.size();
                if (changedGroupsCount)
                    for (Group group : groupsToCheck) {
                        FileResource avTemplate = group.getGroupSpecificAvTemplate();
                        if (avTemplate != null)
                            if (!avTemplate.resourceAvailable()) {
                                // The download runs asynchronously, so processingDone can be
                                // reached before it finishes.
                                avTemplate.request().execAsync();
                            }
                    }

                processingDone();
            }
        }
    }

}
