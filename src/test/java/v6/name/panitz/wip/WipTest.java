/*
 * Checks the wip compiler end to end: each test gets a fresh temporary directory, writes source
 * there and starts WipParser in a child JVM whose printed value is compared. assertAllGive also
 * links the emitted main.s into a native program and runs the Test class against the Main.class
 * written to that directory, so the three back ends must print the same value. compile and
 * runNative both go through run, which starts each process and checks its exit code. Other tests
 * parse in process and inspect the tree through eval, eval1 and toString.
 */
package v6.name.panitz.wip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import v6.name.panitz.wip.Tree.*;

/**
 * Runs the compiler's start on programs in a temporary directory, then the native program built
 * from its main.s and the Test class against its Main.class.
 */
class WipTest {
    /**
     * The java binary of the JVM running the tests, so child processes use the same runtime.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Made absolute because child processes run in dir, where a relative target/classes would not
     * resolve.
     */
    static final Path CLASSES = Path.of("target", "classes").toAbsolutePath();

    @TempDir
    Path dir;

    /** Runs a command in dir, checks its exit code and returns its output, stderr included. */
    String run(int exit, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a child that fills the pipe cannot block.
        // Trimming drops the trailing newline, so "13" compares equal.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(exit, process.waitFor(), out);
        return out;
    }

    /** The README's start command on source. */
    String compile(int exit, String source) throws Exception {
        Files.writeString(dir.resolve("prog.wip"), source);
        // The child gets the test's own class path to find WipParser, and the relative prog.wip
        // resolves because run starts it in dir.
        return run(exit, JAVA, "-cp", System.getProperty("java.class.path"),
                "v6.name.panitz.wip.WipParser", "prog.wip");
    }

    /** Links main.s with run.c and runs it; on a machine that is not x86-64 under qemu. */
    String runNative() throws Exception {
        // Static linking means the binary needs no x86-64 shared libraries when it runs under
        // qemu.
        run(0, "x86_64-linux-gnu-gcc", "-static", "-o", "main", "main.s",
                Path.of("src", "main", "c", "run.c").toAbsolutePath().toString());
        return System.getProperty("os.arch").equals("amd64") ? run(0, "./main")
                : run(0, "qemu-x86_64", "./main");
    }

    /** Eval's value from the start, the native program's and Main.start()'s through Test. */
    void assertAllGive(String value, String source) throws Exception {
        assertEquals(value, compile(0, source));
        assertEquals(value, runNative());
        // dir comes first on the class path, so Test loads the freshly written Main. The ':'
        // separator assumes a Unix-like system.
        assertEquals(value, run(0, JAVA, "-cp", dir + ":" + CLASSES, "Test"));
    }

    static Program parse(String source) throws ParseException {
        return new WipParser(new StringReader(source)).program();
    }

    @Test
    void startWritesMainClassAndMainSAndAllBackEndsGiveEvalsValue() throws Exception {
        // square(3) is 9, and 9 + 4 gives 13.
        assertAllGive("13", "int square(int n) = n * n;\nsquare(3) + 4");
        assertTrue(Files.exists(dir.resolve("Main.class")));
        assertTrue(Files.exists(dir.resolve("main.s")));
    }

    @Test
    void buildsSampleRunsInTestAndMT() throws Exception {
        // Without dir on the class path, Test and MT resolve only against target/classes.
        assertEquals("30", run(0, JAVA, "-cp", CLASSES.toString(), "Test"));
        assertEquals("Pair(17, 4)", run(0, JAVA, "-cp", CLASSES.toString(), "MT"));
    }

    @Test
    void dataValuesFieldsAndDataResultsGiveOneValueInEveryBackEnd() throws Exception {
        // 17 + 4 * 10 = 57, plus 6 from twin(5).y, plus 2 * 1000, plus 7 * 10000, gives 72063.
        assertAllGive("72063", "data Pair(int x, int y);\n"
                + "data Box(Pair p, int n);\n"
                + "Pair twin(int a) = Pair(a, a + 1);\n"
                + "int sum(Pair p) = p.x + p.y * 10;\n"
                + "Box wrap(Pair p) = Box(p, 7);\n"
                + "sum(Pair(17, 4)) + twin(5).y + wrap(Pair(1, 2)).p.y * 1000 + wrap(twin(2)).n * 10000");
        // A null parent stops delegation to the application class path, so Pair and Box come only
        // from dir.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null)) {
            Class<?> pair = loader.loadClass("Pair");
            Object box = loader.loadClass("Box").getConstructor(pair, int.class)
                    .newInstance(pair.getConstructor(int.class, int.class).newInstance(1, 2), 7);
            assertEquals("Box(Pair(1, 2), 7)", box.toString());
        }
    }

    @Test
    void timesBindsTighterThanPlusAndBothAssociateLeft() throws Exception {
        // Parsed as (1 + ((2 * 3) * 4)) + 5, which is 1 + 24 + 5 = 30.
        Tree main = parse("1 + 2 * 3 * 4 + 5").main;
        assertEquals(30, main.eval());
        assertEquals(30, main.eval1());
        assertEquals("OpExpr [lhs=OpExpr [lhs=IntLiteral [n=1], op=add, rhs=OpExpr [lhs=OpExpr "
                + "[lhs=IntLiteral [n=2], op=mult, rhs=IntLiteral [n=3]], op=mult, rhs=IntLiteral "
                + "[n=4]]], op=add, rhs=IntLiteral [n=5]]",
                main.toString());
    }

    @Test
    void argumentsBindByPositionNestedCallsRestoreParametersAndLaterFunctionsAreCalled()
            throws Exception {
        // f(2, 1) gives 2000 + g(2, 1) = 200, then 10 with f's b back to 1, then 2. That is 2212,
        // plus 1 gives 2213. g is defined after f.
        assertAllGive("2213", "int f(int a, int b) = a * 1000 + g(a, b) + b * 10 + a;\n"
                + "int g(int b, int a) = b * 100;\n"
                + "f(2, 1) + (1)");
    }

    @Test
    void errorsAreOneMessageAndANonZeroExit() throws Exception {
        // Column 19 is the ';' that follows the dangling '+'.
        String syntax = compile(1, "int f(int a) = a +;\nf(1)");
        assertTrue(syntax.contains("line 1, column 19"), syntax);
        assertEquals("unkown function name: g", compile(1, "int f(int a) = g(a);\nf(1)"));
        assertEquals("unknown field z at line 2, column 12.",
                compile(1, "data Pair(int x, int y);\nPair(1, 2).z"));
        String missing = run(1, JAVA, "-cp", System.getProperty("java.class.path"),
                "v6.name.panitz.wip.WipParser", "none.wip");
        assertTrue(missing.startsWith("none.wip"), missing);
        // Neither message may contain stack-trace text.
        assertFalse((syntax + missing).contains("Exception"));
    }
}
