/*
 * Pushes local edits from the Git repository in the directory Maven was run from up to the server
 * workspace. pushServerChanges reads the sync config, stops on conflicts and asks the repo-status
 * endpoint for the last pulled commit id. It continues only when that id equals the
 * RemoteBaseCommitId stored by the last pull. It commits the staged working state against the
 * "studio-last-known" tag, bundles the commits since that tag and POSTs the bundle as multipart
 * form data. After an OK reply it moves the tag to the new commit and soft-resets HEAD to the
 * remote base; the finally block logs out and deletes the bundle.
 */
package com.sytetro.maven.plugins;

import com.sytetro.app.sync.GitRepoOperations;
import com.sytetro.app.sync.GitUtils;
import com.sytetro.app.sync.ValidationFailureException;
import com.sytetro.app.sync.httpClient.HttpClientConnectionFactory;
import com.sytetro.app.sync.model.RepoStatusResponse;
import com.sytetro.commons.MessageResource;
import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.io.local.LocalFolder;
import com.sytetro.commons.util.WMIOUtils;
import com.sytetro.plugin.commons.AuthUtil;
import com.sytetro.plugin.commons.LogUtil;
import com.sytetro.plugin.commons.StudioClientUtil;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.HttpTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Mojo(name = "push", requiresProject = false)
public class PushChangesMojo extends AbstractMojo {

    private static final Logger logger = LoggerFactory.getLogger(PushChangesMojo.class);

    static {
        // Runs once at class load and points JGit's HTTP transport at HttpClientConnectionFactory.
        logger.info("Setting the HttpTransport connection factory to com.sytetro.app.sync.httpClient.HttpClientConnectionFactory");
        HttpTransport.setConnectionFactory(new HttpClientConnectionFactory());
    }

    /**
     * Both branches rethrow as unchecked WMRuntimeException; validation failures are logged
     * without a stack trace.
     */
    @Override
    public void execute() throws MojoExecutionException {
        try {
            pushServerChanges();
        } catch (ValidationFailureException e) {
            logger.error(e.getMessage());
            throw new WMRuntimeException(e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new WMRuntimeException(e);
        }
    }

    private void pushServerChanges() {
        File currentWorkingDirectory = new File("");
        Folder projectFolder = new LocalFolder(currentWorkingDirectory.getAbsolutePath());
        Properties configProperties = StudioClientUtil.getConfigProperties(projectFolder);
        if (configProperties == null) {
            throw new ValidationFailureException(MessageResource.create("com.sytetro.studio.workspace.sync.is.not.initialized"));
        }
        // Stays null on every path that returns or fails before the bundle is built.
        com.sytetro.commons.io.File bundleChangesFile = null;

        try (Git git = Git.open(WMIOUtils.getJavaIOFile(projectFolder))) {
            if (GitUtils.hasConflicts(git)) {
                LogUtil.userStdoutError("Project is in conflicted state, please resolve the conflicts and perform git add operation");
                return;
            }
            GitRepoOperations gitRepoOperations = new GitRepoOperations(git.getRepository());

            RevCommit studioLastKnownCommit = gitRepoOperations.getRevCommit("studio-last-known");
            logger.info("Studio last known commit is {}", studioLastKnownCommit.getName());
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("Cookie", AuthUtil.getAuthCookie(configProperties));
            ResponseEntity<RepoStatusResponse> response = restTemplate.exchange(StudioClientUtil.getVcsRepoStatus(projectFolder), HttpMethod.GET,
                    new HttpEntity(null, httpHeaders), RepoStatusResponse.class);
            // An empty status body throws NullPointerException, which reaches the generic catch in
            // execute.
            String lastPulledCommitIdInStudio = Objects.requireNonNull(response.getBody()).getLastPulledCommitId();
            logger.info("Latest pulled commit id in studio is {}", lastPulledCommitIdInStudio);

            String lastKnownPulledCommitIdInStudio = configProperties.getProperty("RemoteBaseCommitId");
            logger.info("Latest known pulled commit id in studio is {}", lastKnownPulledCommitIdInStudio);
            //Compare localRemoteBaseCommitId and lastPulledCommitId
            if (Objects.equals(lastKnownPulledCommitIdInStudio, lastPulledCommitIdInStudio)) {
                gitRepoOperations.stageUncommittedChanges();
                ObjectId commit = gitRepoOperations.createCommit(studioLastKnownCommit, Constants.HEAD);
                // A commit tree equal to the tagged tree means nothing changed since the last
                // sync; the new commit is left untagged and nothing is sent.
                if (gitRepoOperations.getRevTree(commit.getName()).equals(studioLastKnownCommit.getTree())) {
                    LogUtil.userStdout("No new local changes made to push");
                    return;
                }
                MultiValueMap<String, Object> multiValueMap = new LinkedMultiValueMap<>();
                // Assigned to the outer variable so the finally block deletes it.
                bundleChangesFile = gitRepoOperations.getBundleChanges(studioLastKnownCommit);
                multiValueMap.add("bundleFile", new FileSystemResource(WMIOUtils.getJavaIOFile(bundleChangesFile)));
                // The multipart content type is set on the same headers object that carries the
                // auth cookie; the status GET has already been sent.
                httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
                HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(multiValueMap, httpHeaders);
                LogUtil.userStdout("Pushing local changes to workspace ...");
                // With the default error handler, 4xx and 5xx replies throw
                // HttpStatusCodeException, which the multi-catch wraps.
                ResponseEntity<Boolean> responseEntity = restTemplate.exchange(StudioClientUtil.getPushUrl(projectFolder), HttpMethod.POST,
                        requestEntity, boolean.class);

                if (responseEntity.getStatusCode() != HttpStatus.OK) {
                    LogUtil.userStdoutWarn("Failed to push local changes to workspace!!, ServerRespone- {}", responseEntity.getStatusCode());
                    throw new WMRuntimeException(MessageResource.create("com.sytetro.studio.failed.to.push.local.changes"));
                }

                // The tag moves only after an OK reply, so a failed push leaves it in place and
                // the next push bundles the same range again.
                gitRepoOperations.createTag("studio-last-known", commit.getName(), true);
                // HEAD returns to the remote base while the index and working tree keep the pushed
                // state; the config properties are not updated here.
                gitRepoOperations.softReset(lastKnownPulledCommitIdInStudio);

                LogUtil.userStdout("Pushed local changes to workspace!!, ServerResponse- {}", responseEntity.getStatusCode());
                // True means a clean apply on the server; false or a missing body is reported as a
                // conflict.
                if (Boolean.TRUE.equals(responseEntity.getBody())) {
                    LogUtil.userStdout("Successfully pushed the changes");
                } else {
                    LogUtil.userStdoutWarn("Pushed changes resulted in conflicted state, visit studio to fix the conflicts");
                }
            } else {
                logger.info("Mismatch in localRemoteBaseCommitId:{} and lastPulledCommitIdInStudio:{}", lastKnownPulledCommitIdInStudio, lastPulledCommitIdInStudio);
                LogUtil.userStdoutError("Perform pull operation before pushing");
                // ValidationFailureException is not in the multi-catch below, so it reaches
                // execute unwrapped and is logged by message only.
                throw new ValidationFailureException(MessageResource.create("Perform pull operation before pushing"));
            }
        } catch (HttpStatusCodeException | IOException | GitAPIException e) {
            throw new WMRuntimeException(e);
        } finally {
            // Logout runs on every exit, including the early returns.
            if ("USERNAME_PASSWORD".equals(StudioClientUtil.getAuthType(projectFolder))){
                AuthUtil.logOut(projectFolder);
            }
            WMIOUtils.deleteResourceSilently(bundleChangesFile);
        }
    }
}
