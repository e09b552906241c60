/*
 * Implements a Maven goal that can run without a project and replaces the git repository in the
 * current directory with a project downloaded from a remote host. Once the user confirms, it asks
 * for the host and lets the user pick one of their non-archived projects. It then copies the
 * folder to a temporary backup, downloads a zipped bare repository and clones it over the emptied
 * folder. Next it adds a pre-commit hook, removes the remotes, tags and resets the repository and
 * writes configuration under .git/wm. One Properties object carries baseUrl, projectId,
 * RemoteBaseCommitId and the tagged commit between the steps, so the calls must run in this order.
 */
package com.sytetro.maven.plugins;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytetro.app.sync.GitRepoOperations;
import com.sytetro.app.sync.ValidationFailureException;
import com.sytetro.app.sync.httpClient.HttpClientConnectionFactory;
import com.sytetro.app.sync.model.InitResponse;
import com.sytetro.commons.AccessDeniedException;
import com.sytetro.commons.MessageResource;
import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.io.Resource;
import com.sytetro.commons.io.local.LocalFolder;
import com.sytetro.commons.util.WMIOUtils;
import com.sytetro.commons.zip.ZipArchive;
import com.sytetro.plugin.commons.AuthUtil;
import com.sytetro.plugin.commons.LogUtil;
import com.sytetro.plugin.commons.StudioClientUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.HttpTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Mojo(name = "init",
        requiresProject = false)
public class GitInitMojo extends AbstractMojo {

    /**
     * Used only as the prefix of the temporary zip file that receives the downloaded repository.
     */
    private static final String PROJECT_GIT_FOLDER = "projectGit";
    /**
     * These keys name fields of each project map parsed from the project-list JSON, and are read
     * when filtering, sorting, displaying and selecting.
     */
    private static final String DISPLAY_NAME = "displayName";
    private static final String BRANCH_NAME = "vcsBranch";
    private static final String STUDIO_PROJECT_ID = "studioProjectId";
    private static final String PLATFORM_VERSION = "platformVersion";
    private static final String STATUS_ARCHIVED = "ARCHIVED";
    private static final String STATUS = "status";
    private static final Logger logger = LoggerFactory.getLogger(GitInitMojo.class);

    static {
        logger.info("Setting the HttpTransport connection factory to com.sytetro.app.sync.httpClient.HttpClientConnectionFactory");
        HttpTransport.setConnectionFactory(new HttpClientConnectionFactory());
    }

    /**
     * Converts failures into Maven's terms: a denied account is logged in full and then raised as
     * a MojoExecutionException with an empty message. Any other exception is logged and rethrown
     * unchecked.
     */
    public void execute() throws MojoExecutionException {
        try {
            initializeWorkspace();
        } catch (AccessDeniedException e) {
            logger.error("\nYou are not authorized to use workspace collaboration plugin. Please contact your administrator.\n\n");
            throw new MojoExecutionException("");
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw new WMRuntimeException(e);
        }
    }

    /**
     * Does all the work only on a "y" answer; blank input defaults to "n", and any other answer
     * returns without changes. The finally block still logs out password-based sessions, whether
     * the user declines or a step throws.
     */
    private void initializeWorkspace() throws IOException, GitAPIException {
        Folder projectFolder = null;
        try {
            // Resolves the empty path against the process's working directory, so the goal acts on
            // wherever Maven was launched.
            final File currentWorkingDirectory = new File(StringUtils.EMPTY).getAbsoluteFile();
            projectFolder = new LocalFolder(currentWorkingDirectory);
            Folder projectGitFolder = projectFolder.getFolder(".git");
            String msg;
            if (projectGitFolder.exists()) {
                msg = "\nProject already initialized. Reinitializing will discard your local changes and updated with the latest Studio changes.\n"
                        + "Would you like to proceed (y/n) [n]? ";
            } else {
                msg = "\nInitializing the application workspace.... \nYour local changes will be discarded and updated with the latest Studio changes.\n"
                        + "Are you sure want to proceed (y/n) [n]? ";
            }
            String startGitInit = LogUtil.userStdin(msg);
            if (StringUtils.isBlank(startGitInit)) {
                startGitInit = "n";
            }
            if (startGitInit.equalsIgnoreCase("y")) {
                // The old .git folder is removed before any network step, so a later failure
                // leaves the folder without its previous repository.
                projectGitFolder.delete();
                Properties configProperties = buildConfigProperties();
                String authCookie = AuthUtil.getAuthCookie(configProperties);
                // Must run before getBareFile, because it stores the projectId that the download
                // URL substitutes.
                fetchProjectDetails(authCookie, configProperties);
                Folder projectBackupFolder = getBackUpFolder(projectFolder);
                LogUtil.userStdout("Backing up the local project at - {}", WMIOUtils.getJavaIOFile(projectBackupFolder).getAbsolutePath());
                // The backup goes to a temp folder named after the project folder, taken before
                // recreateProjectFromBare deletes everything in the project folder.
                projectFolder.copyContentsTo(projectBackupFolder);
                com.sytetro.commons.io.File gitBareFile = getBareFile(authCookie, configProperties);
                recreateProjectFromBare(gitBareFile, projectFolder);
                // The hook is written into the freshly cloned .git, since the clone replaces the
                // folder that was deleted earlier.
                createPreCommitHook(projectGitFolder);
                try (Git gitRepo = Git.open(currentWorkingDirectory)) {
                    GitRepoOperations gitRepoOperations = new GitRepoOperations(gitRepo.getRepository());
                    // The clone points its origin at the temporary unzip folder, which
                    // recreateProjectFromBare has already deleted, so every remote is dropped.
                    gitRepo.getRepository().getRemoteNames().forEach(gitRepoOperations::removeRemote);
                    logger.info("Removing all the remotes");
                    String headCommitId = gitRepoOperations.getHeadCommitId();
                    gitRepoOperations.createTag("studio-last-known", headCommitId, true);

                    // The tagged head commit is also kept in the properties that createWmFolder
                    // persists, so later goals can read it without the tag.
                    configProperties.put("studio-last-known", headCommitId);
                    logger.info("Updating StudioLastKnown to {}", headCommitId);

                    // Uses the RemoteBaseCommitId that getBareFile stored from the server's
                    // response; the checkout of all paths that follows rewrites working-tree files
                    // from the index.
                    gitRepoOperations.softReset(configProperties.getProperty("RemoteBaseCommitId"));
                    CheckoutCommand checkoutCommand = gitRepo.checkout();
                    checkoutCommand.setAllPaths(true);
                    checkoutCommand.call();
                    createWmFolder(projectFolder, configProperties);
                    // Runs after the configuration is written and also removes untracked
                    // directories, not just files, from the working tree.
                    gitRepo.clean().setCleanDirectories(true).call();
                    LogUtil.userStdout("Project Initialized successfully!!!");
                }
            }
        } finally {
            // Only the USERNAME_PASSWORD auth type triggers a logout; projectFolder is null only
            // if creating the LocalFolder failed.
            if (projectFolder != null && "USERNAME_PASSWORD".equals(StudioClientUtil.getAuthType(projectFolder))) {
                AuthUtil.logOut(projectFolder);
            }
        }
    }

    /**
     * The folder name is reused as the temp-folder name, e.g. a project in /work/app is backed up
     * to a temp folder named after "app".
     */
    private Folder getBackUpFolder(Folder projectFolder) {
        String backupFolderName = WMIOUtils.getJavaIOFile(projectFolder).getName();
        return WMIOUtils.createTempFolder(backupFolderName);
    }

    private Properties buildConfigProperties() {
        String baseUrl = getHostUrl();
        Properties configProperties = new Properties();
        configProperties.put("baseUrl", baseUrl);
        return configProperties;
    }

    /**
     * Loops until it gets a URL that passes isValidUrl; a URISyntaxException is swallowed and the
     * prompt starts over. A blank entry breaks out of the do-while with the default host, so it
     * skips the reachability check.
     */
    private String getHostUrl() {
        String baseUrl = null;
        for (; ; ) {
            try {
                do {
                    baseUrl = LogUtil.userStdin("\nEnter Studio host [https://www.wavemakeronline.com]: ");
                    if (StringUtils.isBlank(baseUrl)) {
                        baseUrl = "https://www.wavemakeronline.com";
                        break;
                    }
                    URI uri = new URI(baseUrl);
                    // "host:port" parses as an opaque URI whose scheme is the host.
                    if (uri.getScheme() == null || uri.isOpaque()) {
                        for (; ; ) {
                            try {
                                int schemeChoice = Integer.parseInt(
                                        LogUtil.userStdin("\nMissing protocol in Studio host URL. Please select a protocol to use. \n\t1.http \n\t2.https\n"
                                                + "Enter your choice (1/2) : "));
                                if (schemeChoice == 1) {
                                    baseUrl = "http://" + baseUrl;
                                    break;
                                } else if (schemeChoice == 2) {
                                    baseUrl = "https://" + baseUrl;
                                    break;
                                } else {
                                    LogUtil.userStdout("Invalid choice, select a valid option\n");
                                }
                            } catch (NumberFormatException e) {
                                LogUtil.userStdout("Invalid choice, select a valid option\n");
                            }
                        }
                    }
                    if (baseUrl.endsWith("/")) {
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    }
                } while (!isValidUrl(baseUrl));
                return baseUrl;
            } catch (URISyntaxException e) {
                //do nothing
            }
        }
    }

    /**
     * Probes the host's about endpoint with an unauthenticated GET; only a 200 counts as valid. A
     * connection failure warns the user only when the host name cannot be resolved; other access
     * errors return false silently.
     */
    private boolean isValidUrl(String baseUrl) {
        String url = MessageFormat.format("{0}/studio/services/studio/about", baseUrl);
        RestTemplate restTemplate = new RestTemplate();
        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, HttpEntity.EMPTY, String.class);
            if (!HttpStatus.OK.equals(responseEntity.getStatusCode())) {
                return false;
            }
        } catch (ResourceAccessException e) {
            if (e.getCause() instanceof UnknownHostException) {
                LogUtil.userStdoutWarn("\nInvalid Studio host url : \"{}\", Please enter a valid Studio Host url.", baseUrl);
            }
            return false;
        } catch (HttpStatusCodeException e) {
            // A 4xx or 5xx answer asks for the host again, like any other status but 200.
            return false;
        }
        return true;
    }

    /**
     * Makes two requests. The first returns the base commit id and a file id, and the second
     * streams that file from the file service into a temp zip. It needs baseUrl and projectId in
     * configProperties and adds RemoteBaseCommitId for the later reset.
     */
    private com.sytetro.commons.io.File getBareFile(String authCookie, Properties configProperties) {
        String gitBareUrl = StrSubstitutor.replace("${baseUrl}/studio/services/projects/${projectId}/vcs/gitBare", configProperties);
        com.sytetro.commons.io.File projectGitZipFile = WMIOUtils.createTempFile(PROJECT_GIT_FOLDER, ".zip");
        LogUtil.userStdout("Downloading the project from studio workspace ...", WMIOUtils.getJavaIOFile(projectGitZipFile).getAbsolutePath());
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("Cookie", authCookie);
            HttpEntity httpEntity = new HttpEntity(httpHeaders);
            ResponseEntity<InitResponse> responseEntity = new RestTemplate()
                    .exchange(gitBareUrl, HttpMethod.GET, httpEntity, InitResponse.class);
            InitResponse initResponse = responseEntity.getBody();
            // Stored before the download, so it is in configProperties even if the file transfer
            // then fails.
            configProperties.put("RemoteBaseCommitId", initResponse.getRemoteBaseCommitId());

            String fileServerUrl = StrSubstitutor.replace("${baseUrl}/file-service/", configProperties) + initResponse.getFileId();


            new RestTemplate().execute(fileServerUrl, HttpMethod.GET, request -> request.getHeaders().add("Cookie", authCookie),
                    response -> {
                        InputStream is = response.getBody();
                        if (response.getStatusCode() == HttpStatus.OK) {
                            // Spring reports -1 when the response has no Content-Length header;
                            // the value is passed along unchanged.
                            long contentLength = response.getHeaders().getContentLength();
                            projectGitZipFile.getContent()
                                    .write(StudioClientUtil.getCountingInputStream(is, contentLength));
                            LogUtil.userStdout("Download complete");
                        } else {
                            // On a non-200 status the body is logged and a WMRuntimeException
                            // aborts the init; returning null is enough because the callback
                            // writes the file itself.
                            logger.error("Server Response: {}", WMIOUtils.toString(is));
                            throw new WMRuntimeException(MessageResource.create("com.sytetro.studio.failed.to.fetch.the.project.from.workspace"),
                                    response.getStatusCode());
                        }
                        return null;
                    });
        } catch (HttpClientErrorException e) {
            // A 403 becomes AccessDeniedException, which execute reports as lack of authorization.
            // Any other client error stops init before the project folder is emptied.
            if (e.getStatusCode() == HttpStatus.FORBIDDEN) {
                throw new AccessDeniedException();
            }
            throw e;
        }

        return projectGitZipFile;
    }

    @SuppressWarnings("unchecked")
    private void fetchProjectDetails(String authCookie, Properties configProperties) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Cookie", authCookie);
        HttpEntity httpEntity = new HttpEntity(httpHeaders);
        RestTemplate restTemplate = new RestTemplate();
        List<Map<String, Object>> userProjects = getUserProjects(configProperties, restTemplate, httpEntity);

        userProjects = userProjects.stream().filter(project -> !project.get(STATUS).equals(STATUS_ARCHIVED)).collect(Collectors.toList());
        // This check runs after archived projects are filtered out, so there is a project to choose.
        if (userProjects.isEmpty()) {
            System.out.println("No projects for the account");
            throw new ValidationFailureException(MessageResource.create("com.sytetro.studio.no.projects.for.account"));
        }
        userProjects.sort((project1, project2) -> ((String) project1.get(DISPLAY_NAME)).compareToIgnoreCase((String) project2.get(DISPLAY_NAME)));
        displayProjects(userProjects);
        for (; ; ) {
            try {
                StringBuilder stringBuilder = new StringBuilder("\nEnter project number from range ").append("(1-").append(userProjects.size()).append("):");
                int projectNumber = Integer.parseInt(LogUtil.userStdin(stringBuilder.toString()));
                if (projectNumber <= 0 || projectNumber > userProjects.size()) {
                    LogUtil.userStdout("Invalid choice, select a valid option\n");
                } else {
                    Map<String, Object> projectObject = userProjects.get(projectNumber - 1);
                    String continueFetching = LogUtil.userStdin("\nContinue Fetching the project " + projectObject.get(DISPLAY_NAME) + "(y/n)[y]:");
                    // Only a blank answer or a lowercase "y" confirms; "Y", "n" or anything else
                    // goes back to the project-number prompt.
                    if (StringUtils.isBlank(continueFetching) || StringUtils.equals(continueFetching, "y")) {
                        LogUtil.userStdout("Fetching the project {} from {}", projectObject.get(DISPLAY_NAME), configProperties.getProperty("baseUrl"));
                        String projectId = (String) projectObject.get(STUDIO_PROJECT_ID);
                        configProperties.put("projectId", projectId);
                        return;
                    }
                }
            } catch (NumberFormatException e) {
                LogUtil.userStdout("Invalid choice, select a valid option\n");
            }
        }
    }

    /**
     * Requests both MAIN and BRANCH entries, so one project can appear once per branch. The JSON
     * array is parsed into a list of maps, and an HTTP error status is logged with its body and
     * wrapped.
     */
    private List<Map<String, Object>> getUserProjects(Properties configProperties, RestTemplate restTemplate, HttpEntity httpEntity) {
        List<Map<String, Object>> userProjects = null;
        try {
            String projectsListUrl = StrSubstitutor.replace("${baseUrl}/edn-services/rest/users/projects/list?branchTypes=MAIN,BRANCH", configProperties);
            ResponseEntity<String> responseEntity = restTemplate.exchange(projectsListUrl, HttpMethod.GET, httpEntity, String.class);
            String projectsInfo = responseEntity.getBody();

            ObjectMapper mapper = new ObjectMapper();
            userProjects = mapper.readValue(projectsInfo, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (HttpStatusCodeException e) {
            logger.error(e.getResponseBodyAsString());
            throw new WMRuntimeException(MessageResource.create("com.sytetro.studio.error.fetching.user.projectId.info"), e);
        } catch (IOException e) {
            throw new WMRuntimeException(e);
        }
        return userProjects;
    }

    /**
     * Numbers each line from 1 in list order, which matches the index the selection prompt later
     * uses, e.g. "1) Shop (main) - 10.0 (abc)".
     */
    private void displayProjects(List<Map<String, Object>> userProjects) {
        int counter = 1;
        LogUtil.userStdout("\n    User projects: ");
        for (Map<String, Object> project : userProjects) {
            String projectName = (String) project.get(DISPLAY_NAME);
            String branchName = (String) project.get(BRANCH_NAME);
            String projectId = (String) project.get(STUDIO_PROJECT_ID);
            String platformVersion = (String) project.get(PLATFORM_VERSION);
            LogUtil.userStdout("    {}) {} ({}) - {} ({})", counter, projectName, branchName, platformVersion, projectId);
            counter++;
        }
    }

    /**
     * Deleting before creating leaves .git/wm empty, so no config from an earlier init survives
     * before the new properties are written.
     */
    private void createWmFolder(Folder projectFolder, Properties configProperties) {
        Folder projectGitFolder = projectFolder.getFolder(".git");
        Folder wMFolder = projectGitFolder.getFolder("wm");
        wMFolder.delete();
        wMFolder.createIfMissing();
        StudioClientUtil.setConfigProperties(projectFolder, configProperties);
    }

    /**
     * Unpacks the downloaded zip into a temp folder, deletes every resource in the project folder
     * and clones the unpacked repository into it through a file URI. The finally block removes the
     * temp folder and the zip whether or not the clone worked.
     */
    private void recreateProjectFromBare(com.sytetro.commons.io.File gitBareFile, Folder projectFolder) {
        Folder unzipFolder = null;
        InputStream inputStream = null;
        try {
            inputStream = gitBareFile.getContent().asInputStream();
            unzipFolder = WMIOUtils.createTempFolder();
            ZipArchive.unpack(inputStream, unzipFolder);
            projectFolder.createIfMissing();
            // The folder must be emptied because the clone targets the project folder directly,
            // and a clone into a non-empty directory fails.
            for (Resource resource : projectFolder.find()) {
                resource.delete();
            }
            try {
                Git.cloneRepository()
                        .setURI(WMIOUtils.getJavaIOFile(unzipFolder).toURI().toString())
                        .setDirectory(WMIOUtils.getJavaIOFile(projectFolder))
                        .call().close();
                logger.info("Successfully recreated project from Studio Workspace");
            } catch (GitAPIException e) {
                throw new RuntimeException(e);
            }
        } finally {
            WMIOUtils.deleteResourceSilently(unzipFolder);
            WMIOUtils.closeSilently(inputStream);
            WMIOUtils.deleteResourceSilently(gitBareFile);
        }
    }

    /**
     * Writes a shell pre-commit hook that prints a message and exits with status 2, so git refuses
     * local commits. It is marked executable for all users.
     */
    private void createPreCommitHook(Folder projectGitFolder) throws IOException {
        Writer fileWriter = null;
        try {
            Folder hooksFolder = projectGitFolder.getFolder("hooks");
            hooksFolder.createIfMissing();
            com.sytetro.commons.io.File preCommitHook = hooksFolder.getFile("pre-commit");
            preCommitHook.createIfMissing();
            fileWriter = preCommitHook.getContent().asWriter();
            fileWriter.write("#!/bin/sh\n echo \"Creating new commit is prohibited. Please push your changes to workspace.\" \n exit 2");
            WMIOUtils.getJavaIOFile(preCommitHook).setExecutable(true, false);
        } finally {
            WMIOUtils.closeSilently(fileWriter);
        }
    }

}
