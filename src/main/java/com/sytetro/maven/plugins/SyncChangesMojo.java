/*
 * An interactive goal that chains a pull and a push on the directory Maven was run from. After
 * confirming that the sync config exists, it asks two yes/no questions on standard input and, for
 * each "y", creates and runs a new PullChangesMojo and then a new PushChangesMojo.
 */
package com.sytetro.maven.plugins;

import com.sytetro.app.sync.ValidationFailureException;
import com.sytetro.app.sync.httpClient.HttpClientConnectionFactory;
import com.sytetro.commons.MessageResource;
import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.Folder;
import com.sytetro.commons.io.local.LocalFolder;
import com.sytetro.plugin.commons.LogUtil;
import com.sytetro.plugin.commons.StudioClientUtil;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.eclipse.jgit.transport.HttpTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "sync")
public class SyncChangesMojo extends AbstractMojo {

    private static final Logger logger = LoggerFactory.getLogger(SyncChangesMojo.class);

    static {
        // Loading this class sets the same JGit connection factory as the pull and push mojos.
        logger.info("Setting the HttpTransport connection factory to com.sytetro.app.sync.httpClient.HttpClientConnectionFactory");
        HttpTransport.setConnectionFactory(new HttpClientConnectionFactory());
    }

    /**
     * Exceptions from the chained mojos arrive already wrapped as WMRuntimeException and are
     * wrapped once more here.
     */
    @Override
    public void execute() throws MojoExecutionException {
        try {
            doExecute();

        } catch (ValidationFailureException e) {
            logger.error(e.getMessage());
            throw new WMRuntimeException(e);
        } catch (Exception e) {
            logger.error("Execution failed", e);
            throw new WMRuntimeException(e);
        }
    }

    private void doExecute() throws MojoExecutionException {
        // Checked before prompting, so an uninitialized folder fails without asking anything.
        if (!isInitialized()) {
            LogUtil.userStdoutWarn("\n\nWorkspace Sync is not initialized. Please use 'init' goal before using goal '<push/pull/sync>'\n");
            throw new ValidationFailureException(MessageResource.create("com.sytetro.studio.workspace.sync.is.not.initialized"));
        }
        String pullWorkSpaceChanges = LogUtil.userStdin("Get changes from workspace(y/n)? ");
        // Matching ignores case, so "Y" also runs the pull; any other answer skips it.
        if (pullWorkSpaceChanges.equalsIgnoreCase("y")) {
            PullChangesMojo pullChangesMojo = new PullChangesMojo();
            // A failing pull throws out of doExecute, so the push question is never shown.
            pullChangesMojo.execute();
        }

        String pushLocalChanges = LogUtil.userStdin("Would you like to push your changes to workspace(y/n)? ");
        // The push question is asked even when the pull was declined; PushChangesMojo itself
        // rejects the push if the stored remote base is out of date.
        if (pushLocalChanges.equalsIgnoreCase("y")) {
            PushChangesMojo pushChangesMojo = new PushChangesMojo();
            pushChangesMojo.execute();
        }
    }

    private boolean isInitialized() {
        // Resolves the working directory the same way the pull and push goals do, then checks only
        // that the config can be read.
        File currentWorkingDirectory = (new File("")).getAbsoluteFile();
        Folder projectFolder = new LocalFolder(currentWorkingDirectory);
        return StudioClientUtil.getConfigProperties(projectFolder) != null;
    }
}
