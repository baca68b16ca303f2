/*
 * End-to-end tests that launch the main classes Synthesize, SmvMinimizer and SMTSynthesis as
 * separate Java processes and check the files and console text they leave. Each test writes its
 * .part and .ltl inputs with write, calls run or runWithStatus, and then inspects results with
 * read. The child shares the test's classpath and runs in the temporary folder, so the relative
 * paths in its -D options resolve there.
 */
package alraTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts each program as the README does, in a temporary folder, with the translator stand-ins on
 * PATH (set for the tests in pom.xml).
 */
public class JobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Response spec: every request r is eventually granted by g.
	 */
	private static final String RESPONSE = "G(r -> F g)";

	/**
	 * Two-client arbiter: each request is eventually granted, and the two grants never hold
	 * together.
	 */
	private static final String ARBITER = "G (r1 -> F g1) & G (r2 -> F g2) & G !(g1 & g2)";

	/**
	 * Resolves against the temporary root, creates missing parent folders and ends the text with a
	 * newline.
	 */
	private Path write(String name, String text) throws Exception {
		Path path = tmp.getRoot().toPath().resolve(name);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, text + "\n");
	}

	/**
	 * Copies a file from the stubs folder, relative to the test's own working directory, into the
	 * temporary tree with its file attributes.
	 */
	private void copyStub(String stub, String name) throws Exception {
		Path target = tmp.getRoot().toPath().resolve(name);
		Files.createDirectories(target.getParent());
		Files.copy(Path.of("stubs", stub), target, StandardCopyOption.COPY_ATTRIBUTES);
	}

	private String read(String name) throws Exception {
		return Files.readString(tmp.getRoot().toPath().resolve(name));
	}

	private String run(String main, String... properties) throws Exception {
		return runWithStatus(0, main, properties);
	}

	/**
	 * The -D options go before the main class, so they become system properties of the child JVM
	 * rather than program arguments. Stderr is merged into stdout and read to the end before
	 * waitFor. On a wrong exit status, the whole output becomes the failure message.
	 */
	private String runWithStatus(int status, String main, String... properties) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(properties));
		command.add(main);
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, status, process.waitFor());
		return output;
	}

	private void responseSpec() throws Exception {
		write("spec.part", ".inputs r\n.outputs g");
		write("spec.ltl", RESPONSE);
	}

	@Test
	public void cnfHeaderCountsEveryClause() throws Exception {
		responseSpec();
		run("alraTix.Synthesize", "-Dalph=spec.part", "-Dltl=spec.ltl");

		List<String> cnf = Files.readAllLines(tmp.getRoot().toPath().resolve("spec.ltl.cnf"));
		String[] header = cnf.get(0).split(" ");
		assertEquals("p", header[0]);
		// DIMACS header "p cnf vars clauses": the fourth field must equal the number of lines
		// after the header, so each clause takes one line.
		assertEquals(cnf.size() - 1, Integer.parseInt(header[3]));
		String info = read("spec.ltl.info");
		assertTrue(info, info.startsWith("envvar r\nspec (" + RESPONSE + ")\n"));

		// An output directory that does not exist must end the run with status 1.
		runWithStatus(1, "alraTix.Synthesize", "-Dalph=spec.part", "-Dltl=spec.ltl", "-DoutputDirectory=missing/");
	}

	@Test
	public void strategySearchSetsBothGrants() throws Exception {
		write("arb.part", ".inputs r1 r2\n.outputs g1 g2");
		write("arb.ltl", ARBITER);
		String output = run("alraTix.Synthesize", "-Dalph=arb.part", "-Dltl=arb.ltl", "-Dmethod=strategy",
				"-Dv=1");

		assertTrue(output, output.contains("LTL formula in \"arb.ltl\" is realizable"));
		String model = read("arb.smv");
		// Each output must be defined in the DEFINE section as a condition on the controller
		// state.
		String define = model.substring(model.indexOf("DEFINE"));
		assertTrue(model, define.contains("\tg1 := state = "));
		assertTrue(model, define.contains("\tg2 := state = "));
		assertTrue(read("arb.ltl.smv.dot").startsWith("digraph"));

		write("off.part", ".inputs r\n.outputs g h");
		write("off.ltl", "G (r -> g) & G !h");
		run("alraTix.Synthesize", "-Dalph=off.part", "-Dltl=off.ltl", "-Dmethod=strategy");
		// An output that must always be false is written as the constant FALSE.
		assertTrue(read("off.smv").contains("\th := FALSE;\n"));
	}

	@Test
	public void minimizerReadsTheStrategyThatSynthesizeWrote() throws Exception {
		responseSpec();
		tmp.newFolder("out");
		run("alraTix.Synthesize", "-Dalph=spec.part", "-Dltl=spec.ltl", "-Dmethod=strategy",
				"-DoutputDirectory=out/");
		// Both runs use out/, so the minimizer finds spec.smv where Synthesize wrote it.
		run("alraTix.SmvMinimizer", "-Dalph=spec.part", "-Dltl=spec.ltl", "-DoutputDirectory=out/");

		String mini = read("out/spec.smv.mini");
		assertTrue(mini, mini.startsWith("initial state: "));
		assertTrue(mini, mini.contains(" -> "));
	}

	@Test
	public void smtBenchmarkDeclaresEveryControllerState() throws Exception {
		responseSpec();
		copyStub("customltl2tgba.py", "workspace/Synthesis/customltl2tgba.py");
		write("workspace/Synthesis/spec.ltl", RESPONSE);
		write("workspace/Synthesis/globals.ltl", "G (r | g)");
		// The child's user.home is the temporary root, under which workspace/Synthesis was just
		// filled.
		String home = "-Duser.home=" + tmp.getRoot();

		String output = run("alraTix.SMTSynthesis", home, "-Dalph=spec.part", "-Dltl=spec.ltl", "-DmodelSize=2",
				"-Dglobals=globals.ltl");
		// The globals formula G (r | g) prints as BDD cubes: with r as variable 0 and g as
		// variable 1, it reads r=0 and g=1, or r=1.
		assertTrue(output, output.startsWith("globals <0:0, 1:1><0:1>\n"));
		String smt = read("spec.smt");
		assertTrue(smt, smt.startsWith("(benchmark synthesis\n:logic QF_IDL\n"));
		// With modelSize=2 there are two controller states, s0 and s1, each declared as its own
		// predicate.
		assertTrue(smt, smt.contains(":extrapreds ((as0s0))") && smt.contains(":extrapreds ((as0s1))"));
		String info = read("info");
		// Letters are numbered like the signal lists, all-true first.
		assertTrue(info, info.contains("env 0 : r=1\n") && info.contains("env 1 : r=0\n"));
		assertTrue(info, info.contains("sys 0 : g=1\n") && info.contains("sys 1 : g=0\n"));

		output = run("alraTix.SMTSynthesis", home, "-Dalph=spec.part", "-Dltl=spec.ltl");
		// Without -Dglobals, the printed value is null.
		assertTrue(output, output.startsWith("globals null"));
	}

	@Test
	public void strategySearchThroughLily() throws Exception {
		responseSpec();
		copyStub("lily.pl", "lily/lily.pl");
		write("lily/spec.ltl", RESPONSE);
		write("lily/spec.part", ".inputs r\n.outputs g");
		// Copies of the spec files also sit under lily/, next to lily.pl, for the run with
		// useLily=1.
		run("alraTix.Synthesize", "-Dalph=spec.part", "-Dltl=spec.ltl", "-Dmethod=strategy", "-DuseLily=1");

		assertTrue(read("spec.smv").contains("\tg := state = "));
		assertTrue(read("spec.ltl.smv.dot").startsWith("digraph"));
	}
}
