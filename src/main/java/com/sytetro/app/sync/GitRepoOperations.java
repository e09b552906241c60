/*
 * Wraps one JGit repository for the workspace sync: resetting, tagging, fetching a bundle,
 * staging, three-way merging trees, committing and writing bundles. Both fields are set once in
 * the constructor, and each method works directly on that repository, so every call sees the refs,
 * index and working tree that earlier calls left. Revision strings are turned into commits through
 * getRevCommit, which resolves the string and parses it as a commit. Most methods pass JGit's
 * checked exceptions on, while removeRemote and getRevCommitUnchecked wrap them in
 * WMRuntimeException.
 */
package com.sytetro.app.sync;

import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.File;
import com.sytetro.commons.util.WMIOUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.BundleWriter;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The git work on the workspace repository.
 */
public class GitRepoOperations {

    private static final Logger logger = LoggerFactory.getLogger(GitRepoOperations.class);

    private final Repository repository;
    /**
     * A porcelain view over the same repository, so commands run through git and direct repository
     * calls act on one shared state.
     */
    private final Git git;

    public GitRepoOperations(Repository repository) {
        this.repository = repository;
        this.git = Git.wrap(repository);
    }

    /**
     * Drops the whole remote section of that name, URL and refspecs together, and writes the
     * config file at once; a failed save surfaces as WMRuntimeException.
     */
    public void removeRemote(String name) {
        StoredConfig config = repository.getConfig();
        config.unsetSection("remote", name);
        try {
            config.save();
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }

    public String getHeadCommitId() throws IOException {
        return repository.resolve(Constants.HEAD).getName();
    }

    /**
     * Makes a lightweight tag, because annotation is off, on the commit the id resolves to; with
     * force true an existing tag of that name is moved to it.
     */
    public void createTag(String name, String commitId, boolean force) throws GitAPIException {
        git.tag().setName(name).setObjectId(getRevCommitUnchecked(commitId)).setAnnotated(false).setForceUpdate(force).call();
    }

    /**
     * Moves HEAD's branch to the commit, keeping the index and the working tree.
     */
    public void softReset(String commitId) throws GitAPIException {
        git.reset().setMode(ResetCommand.ResetType.SOFT).setRef(commitId).call();
    }

    /**
     * Moves HEAD's branch to rev and overwrites the index and the tracked files of the working
     * tree to match it, so uncommitted edits to tracked files are lost.
     */
    public void hardReset(String rev) throws GitAPIException {
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef(rev).call();
    }

    /**
     * The commit that the revision names, tags peeled.
     */
    public RevCommit getRevCommit(String rev) throws IOException {
        // The walk serves only this one parse and is closed on return; the returned commit keeps
        // its parsed tree and parent ids.
        try (RevWalk revWalk = new RevWalk(repository)) {
            return revWalk.parseCommit(repository.resolve(rev));
        }
    }

    /**
     * Gives the root tree in the RevTree form that mergeCommitTrees takes for its head and base.
     */
    public RevTree getRevTree(String rev) throws IOException {
        return getRevCommit(rev).getTree();
    }

    /**
     * Normalizes any revision, such as a branch, a tag or a short id, to the full commit id,
     * failing unchecked.
     */
    public String getCommitId(String rev) {
        return getRevCommitUnchecked(rev).getName();
    }

    /**
     * Fetches the bundle's branch, so that FETCH_HEAD names its tip.
     */
    public void fetchBundle(String bundleUri) throws GitAPIException {
        // The forced refspec copies each branch of the bundle under refs/wm/bundle/ and replaces
        // what an earlier fetch left there, so the workspace's own branches are not written.
        git.fetch().setRemote(bundleUri).setRefSpecs(new RefSpec("+refs/heads/*:refs/wm/bundle/*")).call();
    }

    /**
     * Stages every change of the working tree: new, modified and deleted files.
     */
    public void stageUncommittedChanges() throws GitAPIException {
        // Picks up new and modified files under the root.
        git.add().addFilepattern(".").call();
        // With setUpdate(true) the add also records deletions of tracked files, which the plain
        // add leaves in the index; both passes are needed to mirror the working tree.
        git.add().addFilepattern(".").setUpdate(true).call();
    }

    /**
     * Stages every change and writes the index as a tree.
     */
    public ObjectId stageAndWriteTree() throws GitAPIException, IOException {
        stageUncommittedChanges();
        // The tree is built from the index that the adds just wrote, not from the working tree.
        DirCache dirCache = repository.readDirCache();
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            ObjectId treeId = dirCache.writeTree(inserter);
            // flush makes the inserted tree objects readable in the repository before the id is
            // handed back.
            inserter.flush();
            return treeId;
        }
    }

    /**
     * Three-way merges the local tree into the checked-out head over the base, into the index and
     * the working tree. Conflicting files get conflict markers and stay unmerged in the index.
     */
    public void mergeCommitTrees(RevTree headTree, ObjectId localTree, RevTree baseTree) throws IOException {
        // The RESOLVE strategy yields a ResolveMerger, and the cast is needed for the working-tree
        // and failing-path calls.
        ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(repository);
        // With a working-tree iterator, the merger writes merged and conflicted files to disk and
        // checks those files for local edits.
        merger.setWorkingTreeIterator(new FileTreeIterator(repository));
        merger.setBase(baseTree);
        // merge returns false when any path conflicts; conflicts alone are logged, not thrown.
        boolean merged = merger.merge(headTree, localTree);
        // getFailingPaths is non-null only when the merger could not apply a path, for example a
        // working-tree file in the way; that aborts as an IOException, unlike a content conflict.
        if (merger.getFailingPaths() != null) {
            throw new IOException("Merge failed on " + merger.getFailingPaths());
        }
        logger.info("Merged local changes, unmerged paths {}", merged ? "none" : merger.getUnmergedPaths());
    }

    public Status getStatus() throws GitAPIException {
        return git.status().call();
    }

    /**
     * Commits the index with the one parent and points the ref at the commit.
     */
    public ObjectId createCommit(RevCommit parent, String ref) throws IOException {
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            CommitBuilder commitBuilder = new CommitBuilder();
            // The tree is whatever the index holds now, so callers stage first; writeTree needs an
            // index with no unmerged paths.
            commitBuilder.setTreeId(repository.readDirCache().writeTree(inserter));
            commitBuilder.setParentId(parent);
            // Author and committer both come from the repository's user config, stamped with the
            // current time.
            PersonIdent person = new PersonIdent(repository);
            commitBuilder.setAuthor(person);
            commitBuilder.setCommitter(person);
            commitBuilder.setMessage("Local workspace changes");
            ObjectId commitId = inserter.insert(commitBuilder);
            inserter.flush();
            RefUpdate refUpdate = repository.updateRef(ref);
            refUpdate.setNewObjectId(commitId);
            // forceUpdate creates the ref if it is missing and moves it even when the new commit
            // does not descend from its old target.
            refUpdate.forceUpdate();
            return commitId;
        }
    }

    /**
     * Writes a bundle of HEAD's branch, with the base as its prerequisite, into a temporary file.
     */
    public File getBundleChanges(RevCommit base) throws IOException {
        BundleWriter bundleWriter = new BundleWriter(repository);
        // Names HEAD's commit under the full branch name that HEAD points to.
        bundleWriter.include(repository.getFullBranch(), repository.resolve(Constants.HEAD));
        // Marks base as a commit the receiver already has, so the bundle carries only the commits
        // after it.
        bundleWriter.assume(base);
        // The caller receives this temporary file and is left to delete it.
        File bundleFile = WMIOUtils.createTempFile("localChanges", ".bundle");
        try (OutputStream outputStream = new java.io.FileOutputStream(WMIOUtils.getJavaIOFile(bundleFile))) {
            bundleWriter.writeBundle(NullProgressMonitor.INSTANCE, outputStream);
        }
        return bundleFile;
    }

    /**
     * Serves createTag and getCommitId, whose signatures declare no IOException.
     */
    private RevCommit getRevCommitUnchecked(String rev) {
        try {
            return getRevCommit(rev);
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
    }
}
