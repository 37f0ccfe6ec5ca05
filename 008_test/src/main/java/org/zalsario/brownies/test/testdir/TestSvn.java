/*
 * Rebuilds the local test Subversion repository by running three shell commands in order in the
 * Svn test directory, and gives tests a session for that repository's URL and account.
 */
package org.zalsario.brownies.test.testdir;

import org.zalsario.brownies.core.exec.Exec;
import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.svn.SvnSession;
import org.zalsario.brownies.test.TestConst;

public class TestSvn {

    public final static String URL = "svn://localhost/Test";
    public final static String USERNAME = "test";
    public final static String PASSWORD = "test";
    final static String TEST_SVN_DIR = PathTools.getPath(TestConst.TEST_DIR, "Svn");

    public static SvnSession getSvnSession() {
        return new SvnSession(URL, USERNAME, PASSWORD);
    }

    public static void main(String[] args) {
        new TestSvn().run();
    }

    public void run() {
        // One Exec is reused for all three commands; it keeps the directory, shell mode and output
        // printing, and only the argument line changes. The order matters: installDist runs first,
        // then the repository is deleted and recreated.
        Exec exec = new Exec().setDirectory(TEST_SVN_DIR).setUseShell(true).setPrintOutput(true);
        exec.setArgLine("gradle installDist").execute();
        exec.setArgLine("delete_repo_test.bat").execute();
        exec.setArgLine("create_repo_test.bat").execute();
    }

}
