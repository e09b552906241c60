/*
 * End-to-end tests of the workspace goals, each of which runs mojos with the process working
 * directory as the workspace. They run against a stub HTTP server started once per class from
 * stubs/StudioServer.java on a free port, with its data in a sibling studio-data folder. Before
 * each test a bare repository is rebuilt and filled through a separate clone, studio-work, and the
 * workspace is emptied. Prompt answers are fed through System.in, one per line, and the
 * command-line git inspects the bare repository. Tests share the workspace and the server, so they
 * rely on newProject resetting both.
 */
package com.sytetro.maven.plugins;

import com.sytetro.app.sync.ValidationFailureException;
import com.sytetro.commons.WMRuntimeException;
import com.sytetro.commons.io.Resource;
import com.sytetro.commons.io.local.LocalFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.AbstractMojo;
import org.eclipse.jgit.api.Git;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each goal as Maven would, on the process working directory (surefire's workingDirectory),
 * against the Studio stand-in of stubs/ on a free local port, with answers given on System.in.
 */
public class WorkspaceSyncMojoTest {

    /**
     * The working directory is the workspace, and the other folders are its siblings, so emptying
     * the workspace never removes them.
     */
    private static final File WORKSPACE = new File("").getAbsoluteFile();
    /**
     * Holds the server's user file, project list and bare repository.
     */
    private static final File DATA = new File(WORKSPACE.getParentFile(), "studio-data");
    private static final File BARE = new File(DATA, "p1.git");
    /**
     * The clone through which server-side commits are made and pushed.
     */
    private static final File STUDIO = new File(WORKSPACE.getParentFile(), "studio-work");
    /**
     * The project list the server offers, rewritten before each test.
     */
    private static final File PROJECTS = new File(DATA, "projects.json");
    /**
     * The stub server's child process, destroyed after all tests.
     */
    private static Process server;
    private static String baseUrl;

    @BeforeClass
    public static void startStudio() throws Exception {
        DATA.mkdirs();
        // The credentials file the stub reads; login answers in the tests must match this user and
        // password.
        Files.writeString(new File(DATA, "users.properties").toPath(), "alice=secret\n");
        int port;
        // Binding port 0 picks a free port, and the socket is closed at once so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        baseUrl = "http://localhost:" + port;
        File stub = new File(System.getProperty("basedir"), "stubs/StudioServer.java");
        // Runs the stub as a single-file Java source program with the running JVM's java, passing
        // the port and the data folder; inheritIO puts its output in the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getPath(), String.valueOf(port), DATA.getPath())
                .inheritIO().start();
        // Polls the about endpoint up to 600 times, sleeping 100 ms only after a connection error,
        // so startup is given about a minute.
        for (int i = 0; i < 600; i++) {
            try {
                if (((HttpURLConnection) new URL(baseUrl + "/studio/services/studio/about").openConnection()).getResponseCode() == 200) {
                    return;
                }
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("The Studio stand-in did not start");
    }

    @AfterClass
    public static void stopStudio() {
        server.destroy();
    }

    /**
     * A new Studio project, its workspace branch a remote-base commit and a Studio commit over it,
     * and an empty workspace.
     */
    @Before
    public void newProject() throws Exception {
        // One active project, p1 on branch main; tests rewrite its status here to change what the
        // server offers.
        Files.writeString(PROJECTS.toPath(), "[{\"displayName\":\"Shop\",\"vcsBranch\":\"main\","
                + "\"studioProjectId\":\"p1\",\"platformVersion\":\"11.0\",\"status\":\"ACTIVE\"}]");
        new LocalFolder(BARE).delete();
        new LocalFolder(STUDIO).delete();
        // The workspace folder itself is kept, since it is the process working directory; only its
        // contents are deleted.
        for (Resource resource : new LocalFolder(WORKSPACE).find()) {
            resource.delete();
        }
        // The history built here is a commit adding a.txt tagged remote-base, then a commit adding
        // b.txt, so the branch head is one commit past remote-base.
        git(DATA, "init", "-q", "--bare", BARE.getPath());
        git(WORKSPACE.getParentFile(), "clone", "-q", BARE.getPath(), STUDIO.getPath());
        studioCommit("a.txt", "line1\nline2\nline3\n");
        git(BARE, "tag", "remote-base", "HEAD");
        studioCommit("b.txt", "studio\n");
    }

    @Test
    public void initRebuildsTheWorkspaceWithStudioChangesUncommitted() throws Exception {
        // own.txt shows whether init discards existing local files.
        write("own.txt", "mine");
        // A host that answers the about call with an error is asked for again.
        run(new GitInitMojo(), "y", baseUrl + "/none", baseUrl, "alice", "secret", "1", "y");
        // After init, HEAD is remote-base, studio-last-known is the server head, and b.txt from
        // the commit between them is staged as added, not committed.
        try (Git git = Git.open(WORKSPACE)) {
            assertEquals(git(BARE, "rev-parse", "remote-base"), git.getRepository().resolve("HEAD").getName());
            assertEquals(git(BARE, "rev-parse", "HEAD"), git.getRepository().resolve("studio-last-known").getName());
            assertEquals("[b.txt]", git.status().call().getAdded().toString());
        }
        Properties settings = settings();
        for (String key : new String[]{"baseUrl", "projectId", "RemoteBaseCommitId", "studio-last-known"}) {
            assertTrue(key, settings.containsKey(key));
        }
        // Init must install an executable pre-commit hook.
        assertTrue(new File(WORKSPACE, ".git/hooks/pre-commit").canExecute());
        assertFalse(new File(WORKSPACE, "own.txt").exists());
    }

    @Test
    public void initStopsWithTheWorkspaceKeptWhenStudioHasNoProjectToGive() throws Exception {
        write("own.txt", "mine");
        // The project stays listed, but its bare repository is gone, so the server has nothing to
        // give.
        new LocalFolder(BARE).delete();
        try {
            init();
            fail("initialized from a project Studio does not have");
        } catch (WMRuntimeException e) {
            // The local file survives the failed init.
            assertEquals("mine", read("own.txt"));
        }
        // Archiving the only project leaves none to choose, which must fail as a
        // ValidationFailureException wrapped in WMRuntimeException.
        Files.writeString(PROJECTS.toPath(), Files.readString(PROJECTS.toPath()).replace("ACTIVE", "ARCHIVED"));
        try {
            init();
            fail("offered a choice among archived projects");
        } catch (WMRuntimeException e) {
            assertTrue(e.getCause() instanceof ValidationFailureException);
        }
    }

    @Test
    public void pushSendsLocalChangesOnce() throws Exception {
        init();
        // Changes line2 of a tracked file and adds an untracked one, so both kinds of change must
        // reach the server.
        write("a.txt", "line1\nline2 local\nline3\n");
        write("c.txt", "new");
        run(new PushChangesMojo(), "alice", "secret");
        assertEquals("new", git(BARE, "show", "HEAD:c.txt"));
        // The git helper trims its output, hence no trailing newline in the expected text.
        assertEquals("line1\nline2 local\nline3", git(BARE, "show", "HEAD:a.txt"));
        String pushed = git(BARE, "rev-parse", "HEAD");
        // A second push with no new edits must leave the server head where the first push put it.
        run(new PushChangesMojo(), "alice", "secret");
        assertEquals(pushed, git(BARE, "rev-parse", "HEAD"));
    }

    @Test
    public void pushIsRefusedWhenStudiosRemoteBaseMoved() throws Exception {
        init();
        write("c.txt", "new");
        // Moving remote-base to the server head after init makes the workspace's recorded base
        // stale, so push must refuse and leave the bare repository unchanged.
        git(BARE, "tag", "-f", "remote-base", "HEAD");
        String studioHead = git(BARE, "rev-parse", "HEAD");
        try {
            run(new PushChangesMojo(), "alice", "secret");
            fail("pushed over a moved remote base");
        } catch (WMRuntimeException e) {
            assertTrue(e.getCause() instanceof ValidationFailureException);
        }
        assertEquals(studioHead, git(BARE, "rev-parse", "HEAD"));
    }

    @Test
    public void pullMergesStudioChangesWithLocalEdits() throws Exception {
        init();
        // A new server file and a local edit to line3 of a.txt do not overlap, so the merge is
        // clean.
        studioCommit("d.txt", "studio 2\n");
        write("a.txt", "line1\nline2\nline3 local\n");
        run(new PullChangesMojo(), "alice", "secret");
        assertEquals("studio 2\n", read("d.txt"));
        assertEquals("line1\nline2\nline3 local\n", read("a.txt"));
        // After the pull, studio-last-known records the server head.
        assertEquals(git(BARE, "rev-parse", "HEAD"), settings().getProperty("studio-last-known"));
    }

    @Test
    public void pullConflictLeavesMarkersAndStopsPush() throws Exception {
        init();
        // Both sides change line2 of a.txt, which makes a content conflict.
        studioCommit("a.txt", "line1\nline2 studio\nline3\n");
        write("a.txt", "line1\nline2 local\nline3\n");
        run(new PullChangesMojo(), "alice", "secret");
        assertTrue(read("a.txt").contains("<<<<<<<"));
        String studioHead = git(BARE, "rev-parse", "HEAD");
        // Runs push with no prompt answers; while the conflict remains, the server head must stay
        // unchanged.
        run(new PushChangesMojo());
        assertEquals(studioHead, git(BARE, "rev-parse", "HEAD"));
    }

    @Test
    public void syncPullsThenPushes() throws Exception {
        init();
        studioCommit("d.txt", "studio 2\n");
        write("c.txt", "new");
        // The answers come in two rounds of confirmation, user name and password.
        run(new SyncChangesMojo(), "y", "alice", "secret", "y", "alice", "secret");
        assertEquals("studio 2\n", read("d.txt"));
        assertEquals("new", git(BARE, "show", "HEAD:c.txt"));
    }

    @Test
    public void goalsNeedAnInitializedWorkspace() throws Exception {
        try {
            // newProject emptied the workspace, so there are no .git/wm settings here.
            run(new PullChangesMojo());
            fail("pulled into a workspace never initialized");
        } catch (WMRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not initialized for this folder"));
        }
    }

    private void init() throws Exception {
        // The same answers as the first init test, without the failing host.
        run(new GitInitMojo(), "y", baseUrl, "alice", "secret", "1", "y");
    }

    private static void run(AbstractMojo mojo, String... answers) throws Exception {
        // Each answer becomes one line, and a trailing newline completes the last;
        // LogUtil.userStdin reads only up to each newline, so each prompt consumes one answer.
        System.setIn(new ByteArrayInputStream((String.join("\n", answers) + "\n").getBytes(StandardCharsets.UTF_8)));
        mojo.execute();
    }

    private static void studioCommit(String name, String content) throws Exception {
        Files.writeString(new File(STUDIO, name).toPath(), content);
        git(STUDIO, "add", name);
        git(STUDIO, "commit", "-q", "-m", "Studio change of " + name);
        // Pushing to the bare repository puts each change on the server's branch.
        git(STUDIO, "push", "-q", "origin", "HEAD");
    }

    private static void write(String name, String content) throws IOException {
        Files.writeString(new File(WORKSPACE, name).toPath(), content);
    }

    private static String read(String name) throws IOException {
        return Files.readString(new File(WORKSPACE, name).toPath());
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        settings.load(Files.newInputStream(new File(WORKSPACE, ".git/wm/config.properties").toPath()));
        return settings;
    }

    private static String git(File folder, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        ProcessBuilder processBuilder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
        // Fixed author and committer identities let commits succeed without any user git config.
        processBuilder.environment().putAll(Map.of("GIT_AUTHOR_NAME", "Studio", "GIT_AUTHOR_EMAIL", "studio@localhost",
                "GIT_COMMITTER_NAME", "Studio", "GIT_COMMITTER_EMAIL", "studio@localhost"));
        Process process = processBuilder.start();
        // Output is read fully before waitFor, so a full pipe cannot stall git; it is trimmed, so
        // callers compare without a trailing newline.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A non-zero exit fails the test, with git's output as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
