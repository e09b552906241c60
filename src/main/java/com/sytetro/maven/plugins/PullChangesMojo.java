/*
 * Pulls server-side workspace changes into the Git repository in the directory Maven was run from.
 * execute delegates to pullServerChanges. That method reads the sync config, stops if the
 * repository has conflicts, asks the pull endpoint for a PullResponse and downloads the bundle
 * named by its file id into a temp file. applyServerChanges then fetches that bundle and either
 * hard-resets onto it or merges the local edits over it. updateTagsAndSoftReset moves the
 * "studio-last-known" tag and records both commit ids in the shared config Properties, which the
 * download callback writes back only after the apply has finished.
 */
package com.sytetro.maven.plugins;

import com.sytetro.app.sync.GitRepoOperations;
import com.sytetro.app.sync.GitUtils;
import com.sytetro.app.sync.ValidationFailureException;
import com.sytetro.app.sync.httpClient.HttpClientConnectionFactory;
import com.sytetro.app.sync.model.PullResponse;
import com.sytetro.commons.MessageResource;
import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.core.web.rest.ErrorResponsesUtil;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.io.local.LocalFile;
import com.sytetro.commons.io.local.LocalFolder;
import com.sytetro.commons.util.WMIOUtils;
import com.sytetro.plugin.commons.AuthUtil;
import com.sytetro.plugin.commons.LogUtil;
import com.sytetro.plugin.commons.StudioClientUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.HttpTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Mojo(name = "pull", requiresProject = false)
public class PullChangesMojo extends AbstractMojo {

    /**
     * Name prefix for the temp file the downloaded bundle is written to; createTempFile adds the
     * ".bundle" suffix.
     */
    private static final String SERVER_CHANGES_BUNDLE = "serverChanges";
    private static final Logger logger = LoggerFactory.getLogger(PullChangesMojo.class);

    static {
        // Runs once when the class loads, so every JGit HTTP transport in this JVM uses
        // HttpClientConnectionFactory; PushChangesMojo and SyncChangesMojo set the same factory.
        logger.info("Setting the HttpTransport connection factory to com.sytetro.app.sync.httpClient.HttpClientConnectionFactory");
        HttpTransport.setConnectionFactory(new HttpClientConnectionFactory());
    }

    /**
     * A ValidationFailureException is logged by message only, and anything else with its stack
     * trace; both are rethrown unchecked as WMRuntimeException, so MojoExecutionException is never
     * actually thrown here.
     */
    @Override
    public void execute() throws MojoExecutionException {
        try {

            pullServerChanges();

        } catch (ValidationFailureException e) {
            logger.error(e.getMessage());
            throw new WMRuntimeException(e);
        } catch (Exception e) {
            logger.error("Execution failed", e);
            throw new WMRuntimeException(e);
        }
    }

    private void pullServerChanges() {
        // An empty path made absolute resolves to the JVM working directory, so the goal acts on
        // whatever folder it was started in; the mojo declares no project requirement.
        File currentWorkingDirectory = new File("");
        Folder projectFolder = new LocalFolder(currentWorkingDirectory.getAbsolutePath());
        Properties configProperties = StudioClientUtil.getConfigProperties(projectFolder);
        // Null config means sync was never initialized in this folder, and nothing else is
        // attempted.
        if (configProperties == null) {
            throw new ValidationFailureException(MessageResource.create("com.sytetro.studio.workspace.sync.is.not.initialized"));
        }
        // Created before the try, so the finally block deletes it however the goal ends.
        com.sytetro.commons.io.File serverChangesBundle = WMIOUtils.createTempFile(SERVER_CHANGES_BUNDLE, ".bundle");
        try (Git git = Git.open(WMIOUtils.getJavaIOFile(projectFolder))) {
            // Checked before any network call; returning here still passes through the finally
            // block, which deletes the temp file and may log out.
            if (GitUtils.hasConflicts(git)) {
                LogUtil.userStdoutError("Project is in conflicted state, please resolve the conflicts and perform git add operation");
                return;
            }
            String authCookie = AuthUtil.getAuthCookie(configProperties);
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("Cookie", authCookie);
            // The body is null, so the request carries only the cookie header.
            HttpEntity requestEntity = new HttpEntity(null, httpHeaders);
            PullResponse pullResponse = getPullResult(restTemplate, requestEntity, projectFolder);

            String latestRemoteBaseCommitId = pullResponse.getRemoteBaseCommitId();
            logger.info("Latest RemoteBase Commit Id is {}", latestRemoteBaseCommitId);

            // StrSubstitutor fills ${baseUrl} from the config properties and the file id is
            // appended, giving "<baseUrl>/file-service/<fileId>".
            String fileServerUrl = StrSubstitutor.replace("${baseUrl}/file-service/", configProperties) + pullResponse.getFileId();
            logger.debug("Getting data from the fileService with fileId as {}", pullResponse.getFileId());
            // The download, the apply and the config update all run inside the response callback.
            new RestTemplate().execute(fileServerUrl, HttpMethod.GET, request -> request.getHeaders().add("Cookie", authCookie), response -> {
                InputStream is = response.getBody();
                try {
                    // Only statuses that reach the callback are checked here, so this catches
                    // non-200 replies that the default error handler lets through.
                    if (response.getStatusCode() != HttpStatus.OK) {
                        LogUtil.userStdoutWarn(response.getStatusCode() + " - " + response.getBody());
                        throw new WMRuntimeException(MessageResource.create("com.sytetro.studio.failed.to.get.workspace.changes"));
                    }
                    // Spring reports -1 when no Content-Length header is present; the value is
                    // passed to the counting stream together with the body.
                    long contentLength = response.getHeaders().getContentLength();
                    serverChangesBundle.getContent().write(StudioClientUtil.getCountingInputStream(is, contentLength));
                    LogUtil.userStdout("Download complete");
                    applyServerChanges(git, serverChangesBundle, configProperties, latestRemoteBaseCommitId);
                    // Saved only after applyServerChanges returns, so a failed apply leaves the
                    // stored commit ids unchanged.
                    StudioClientUtil.updateConfigProperties(projectFolder, configProperties);
                } catch (GitAPIException e) {
                    // The extractor callback may throw only IOException, so the checked JGit
                    // exception is wrapped.
                    throw new WMRuntimeException(e);
                }
                return null;
            });
        } catch (HttpStatusCodeException e) {
            // Covers HTTP errors from both the pull call and the download, and turns the server's
            // error body into the message.
            throw new WMRuntimeException(ErrorResponsesUtil.getErrorMessage(e.getResponseBodyAsString()), e);
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        } finally {
            // Runs on every exit, including a failed download, whose error is thrown before the
            // callback runs.
            WMIOUtils.deleteResourceSilently(serverChangesBundle);
            // Runs on every exit, including the early conflict return.
            if ("USERNAME_PASSWORD".equals(StudioClientUtil.getAuthType(projectFolder))) {
                AuthUtil.logOut(projectFolder);
            }
        }
    }

    /**
     * Fetches the pull metadata (remote base commit id and bundle file id) with the cookie-only
     * request built by the caller.
     */
    private PullResponse getPullResult(RestTemplate restTemplate, HttpEntity requestEntity, Folder projectFolder) {
        String pullURL = StudioClientUtil.getPullUrl(projectFolder);
        LogUtil.userStdout("Pulling workspace changes ...");
        logger.debug("Making a call to {}", pullURL);
        ResponseEntity<PullResponse> pullResponse = restTemplate.exchange(pullURL, HttpMethod.GET, requestEntity, PullResponse.class);
        return pullResponse.getBody();
    }

    /**
     * Compares the fetched commit, the commit tagged "studio-last-known" and the current working
     * state to choose among three outcomes: no server change, a plain hard reset, or a three-way
     * merge of local edits over the server state.
     */
    private void applyServerChanges(Git git, com.sytetro.commons.io.File serverChangesBundleFile, Properties configProperties, String latestRemoteBaseCommitId) throws IOException, GitAPIException {
        GitRepoOperations gitRepoOperations = new GitRepoOperations(git.getRepository());
        // Captured before the fetch, because updateTagsAndSoftReset later moves this tag.
        RevCommit commitBeforeOperation = gitRepoOperations.getRevCommit("studio-last-known");
        logger.info("CommitId before applying server changes {}", commitBeforeOperation);

        // The cast requires the temp file to be a LocalFile; its file URI is used as the fetch
        // source.
        gitRepoOperations.fetchBundle(((LocalFile) serverChangesBundleFile).getLocalFile().toURI().toString());

        // FETCH_HEAD equal to the tagged commit means the server has nothing new; the index, tree,
        // tag and HEAD are left untouched.
        if (gitRepoOperations.getRevCommit(Constants.FETCH_HEAD).equals(gitRepoOperations.getRevCommit("studio-last-known"))) {
            LogUtil.userStdout("No New Changes From Server");
            return;
        }
        gitRepoOperations.stageUncommittedChanges();
        // Staging everything and writing the index as a tree captures the full current working
        // state for comparison.
        ObjectId treeId = gitRepoOperations.stageAndWriteTree();

        // A tree equal to the last-known commit's tree means there are no local edits, so the
        // server state can replace the working tree outright.
        if (treeId.equals(commitBeforeOperation.getTree())) {
            logger.info("No Local changes to apply on top of server changes, performing hard reset");
            gitRepoOperations.hardReset(Constants.FETCH_HEAD);
            updateTagsAndSoftReset(gitRepoOperations, configProperties, latestRemoteBaseCommitId);
            return;
        }

        // HEAD moves back to the pre-fetch commit and the index is kept; the tree written next
        // holds the local edits.
        gitRepoOperations.softReset(commitBeforeOperation.getName());
        ObjectId localChangesTreeId = gitRepoOperations.stageAndWriteTree();
        logger.info("Local changes had been added to the tree {}", localChangesTreeId);

        // This discards the working tree; the local edits now survive only as localChangesTreeId
        // until mergeCommitTrees restores them.
        gitRepoOperations.hardReset(Constants.FETCH_HEAD);
        LogUtil.userStdout("Applying commits bundle");

        String localRemoteBaseCommitId = configProperties.getProperty("RemoteBaseCommitId");
        // When the server's base differs from the stored one, the merge base becomes the stored
        // RemoteBaseCommitId commit instead of the tagged one; for example, stored A and server B
        // gives A's tree as the base.
        if (!latestRemoteBaseCommitId.equals(localRemoteBaseCommitId)) {
            logger.debug("Latest RemoteBaseCommitId was not matching with the Local RemoteBaseCommitId \n so updating the CommitId before applying server changes as {}", localRemoteBaseCommitId);
            commitBeforeOperation = gitRepoOperations.getRevCommit(localRemoteBaseCommitId);
        }

        // The arguments are the HEAD tree (the server state after the reset), the local-edits tree
        // and the chosen base tree.
        gitRepoOperations.mergeCommitTrees(gitRepoOperations.getRevTree(Constants.HEAD), localChangesTreeId, commitBeforeOperation.getTree());
        updateTagsAndSoftReset(gitRepoOperations, configProperties, latestRemoteBaseCommitId);
        // The tag and reset have already happened, so conflicts are only reported and the pull
        // still counts as applied.
        Status status = gitRepoOperations.getStatus();
        if (!status.getConflicting().isEmpty()) {
            LogUtil.userStdoutWarn("Pulling changes resulted in conflicted states in these files {} fix these conflicts", status.getConflicting());
        }
    }

    /**
     * The tag is forced onto the fetched commit, then a soft reset points HEAD at the remote base
     * while keeping the index and working tree; both ids are put into the config in memory, and
     * the caller persists them.
     */
    private void updateTagsAndSoftReset(GitRepoOperations gitRepoOperations, Properties configProperties, String latestRemoteBaseCommitId) throws GitAPIException {

        String studioLastKnownCommitId = gitRepoOperations.getCommitId(Constants.FETCH_HEAD);
        gitRepoOperations.createTag("studio-last-known", studioLastKnownCommitId, true);
        gitRepoOperations.softReset(latestRemoteBaseCommitId);
        configProperties.put("RemoteBaseCommitId", latestRemoteBaseCommitId);
        configProperties.put("studio-last-known", studioLastKnownCommitId);
    }
}
