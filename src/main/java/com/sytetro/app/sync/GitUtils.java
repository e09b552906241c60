package com.sytetro.app.sync;

import java.io.IOException;

import org.eclipse.jgit.api.Git;

public class GitUtils {

    private GitUtils() {
    }

    /**
     * True when the index holds unmerged paths, which the status shows as conflicting.
     */
    public static boolean hasConflicts(Git git) throws IOException {
        return git.getRepository().readDirCache().hasUnmergedPaths();
    }
}
