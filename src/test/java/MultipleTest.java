/*
 * The tests drive the Multiple command-line tool through its modes: LaTeX output, seeded copies,
 * score evaluation, answer histograms, guessing analysis, help and error exits. Before each test
 * the same four-question document is written into a temporary directory and parsed into x. Modes
 * that return normally run in this JVM with System.out captured. Modes that end with System.exit
 * run in a child JVM, and its exit code prefixes the output. Score lines are built from copyTest,
 * so their letters match the answer order of the copy a seed produces.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipleTest {

  // Four questions of four answers in two groups; the last is ignored. No answer "?1" is true, so
  // choosing it is a miss that lands on the source's first answer.
  static final String TEST = """
      <test question="Task"><preamble>%c
      \\relax</preamble><frontpage>Front</frontpage>
      <group><example>Ex</example>
      <question><what>Q1</what><answer>a1</answer><answer true="true">a2</answer><answer>a3</answer><answer>a4</answer></question>
      <question><what>Q2</what><answer>b1</answer><answer true="true">b2</answer><answer>b3</answer><answer>b4</answer></question>
      </group><group><example/>
      <question><what>Q3</what><answer>c1</answer><answer>c2</answer><answer true="true">c3</answer><answer>c4</answer></question>
      <question ignore="ignore"><what>Q4</what><answer>d1</answer><answer>d2</answer><answer>d3</answer><answer true="true">d4</answer></question>
      </group></test>
      """;

  /**
   * JUnit injects a fresh directory for each test method, so files written through write never
   * carry over between tests.
   */
  @TempDir Path dir;
  String test;
  Element x;

  @BeforeEach
  void readTest() throws Exception {
    // test holds the document's path for the command lines, while x holds its parsed root, which
    // line and the generate test copy from.
    test = write ("test.xml", TEST);
    x = new SAXBuilder().build (new File (test)).getRootElement();
  }

  String write (String name, String text) throws Exception {
    return Files.writeString (dir.resolve (name), text).toString();
  }

  String read (String fn) throws Exception {
    return Files.readString (Path.of (fn));
  }

  /** Runs a job in this JVM and returns what it printed. */
  static String main (String... args) {
    // The old stream is restored in finally, so a throw from Multiple.main cannot leave later
    // tests printing into b.
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Autoflush pushes each println into b before it is read.
    System.setOut (new PrintStream (b, true));
    try {
      Multiple.main (args);
    }
    finally {
      System.setOut (old);
    }
    return b.toString();
  }

  /** Runs a job in a child JVM, since it ends with System.exit; returns exit code and output. */
  static String child (String... args) throws Exception {
    // The child uses this JVM's own java binary and class path, so it runs the same compiled
    // Multiple.
    List<String> cmd = new ArrayList<>(List.of (Path.of (System.getProperty ("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty ("java.class.path"), "Multiple"));
    cmd.addAll (List.of (args));
    // Standard error is merged into the output, so error messages can be checked in the one
    // string.
    Process p = new ProcessBuilder (cmd).redirectErrorStream (true).start();
    // All output is read before waitFor, so a child with a lot to print cannot block on a full
    // pipe.
    String out = new String (p.getInputStream().readAllBytes());
    // A failing run gives, for example, "1 Couldn't read score file" followed by the rest of the
    // output.
    return p.waitFor() + " " + out;
  }

  /** A score line for the copy of seed: every true answer, or every answer "?1". */
  String line (String name, int seed, boolean right) {
    StringBuilder s = new StringBuilder (name + " " + seed + " ");
    int n = 0;
    for (Object g : Multiple.copyTest (x, seed).getChildren ("group"))
      for (Object q : ((Element) g).getChildren ("question")) {
        // Question numbers run on across groups, so the second group's first question continues
        // the count.
        s.append (++n);
        List as = ((Element) q).getChildren ("answer");
        for (int i = 0; i < as.size(); i++) {
          Element a = (Element) as.get (i);
          // Each question has exactly one answer whose text ends in "1", so a wrong line picks one
          // letter per question.
          if (right ? a.getAttribute ("true") != null : a.getText().endsWith ("1")) s.append ((char) ('a' + i));
        }
      }
    return s.append ('\n').toString();
  }

  @Test
  void latexWritesTheTestInDocumentOrder() throws Exception {
    String out = dir.resolve ("out.tex").toString();
    main ("-latex", test, out);
    String tex = read (out);
    // at advances to each match, so every string must occur at or after the previous one; a result
    // of -1 also fails i >= at.
    int at = 0;
    for (String s : new String[] {"Task 1", "Q1", "a1", "a2", "a3", "a4", "Task 2", "Q2", "Task 3", "Q3", "Task 4", "Q4"}) {
      int i = tex.indexOf (s, at);
      assertTrue (i >= at, s + " out of order");
      at = i;
    }
    // The a2 row sits under letter b with an empty box, because a2 is the second answer of Q1.
    assertTrue (tex.contains (" \\textit{b}&\\framebox[4mm]{\\rule{0mm}{2mm}} &\na2\\\\\n"));
  }

  @Test
  void generateWritesEachCopyUnderTheSeedThatRebuildsIt() throws Exception {
    String out = dir.resolve ("out.tex").toString(), copy = dir.resolve ("copy.tex").toString();
    main ("-generate", test, out, "3");
    String tex = read (out);
    // Each copy follows a line of the form \markright{seed}, and m.end() marks where that copy's
    // text begins.
    Matcher m = Pattern.compile ("\\\\markright\\{(\\d+)\\}\n").matcher (tex);
    int copies = 0;
    while (m.find()) {
      copies++;
      int seed = Integer.parseInt (m.group (1));
      assertTrue (seed >= 1000 && seed <= 9999);
      FileWriter f = new FileWriter (copy);
      Multiple.writeTest (Multiple.copyTest (x, seed), f);
      f.close();
      // The text after the marker must begin with what writeTest produces for copyTest(x, seed),
      // which shows the seed alone rebuilds that copy.
      assertTrue (tex.startsWith (read (copy), m.end()), "copy " + seed);
    }
    assertEquals (3, copies);
  }

  @Test
  void evaluatePrintsPercentagesAndCurve() throws Exception {
    // The all-wrong student's negative score is clamped to 0.
    String scores = write ("scores", line ("Anna", 1234, true) + line ("Ben", 5678, false));
    String out = main ("-evaluate", test, scores);
    // Anna marked every true answer, so she gets full marks.
    assertTrue (out.contains ("Anna: 100%"), out);
    assertTrue (out.contains ("Ben:   0%"), out);
    // The curve prints one line per 5 percent step; only the 0 bucket holds a student, namely Ben.
    assertTrue (out.contains ("\n  0 *1\n  5 0\n"), out);
    // Anna is the only student in the 100 bucket.
    assertTrue (out.contains ("\n 95 0\n100 *1\n"), out);
  }

  @Test
  void histogramCountsChoicesOnTheSourceAnswers() throws Exception {
    String scores = write ("scores", line ("Anna", 1234, true) + line ("Ben", 5678, true) + line ("Cleo", 4321, false));
    String out = dir.resolve ("out.tex").toString();
    main ("-histogram", test, scores, out);
    String tex = read (out);
    // The preamble, including its %c line, is copied into the histogram unchanged.
    assertTrue (tex.contains ("%c\n\\relax\n"), tex);
    // 40 * 2 / 3 = 26 mm and 40 * 1 / 3 = 13 mm; the ignored question is counted too.
    assertTrue (tex.contains ("2 \\rule{26mm}{4mm}~&\\textit{b}&\\framebox[4mm]{\\rule{0mm}{2mm}\\textbf{\\textsf{x}}} &\na2\\\\"));
    // Only Cleo chose d1, the "?1" answer of the ignored question.
    assertTrue (tex.contains ("1 \\rule{13mm}{4mm}~&\\textit{a}&\\framebox[4mm]{\\rule{0mm}{2mm}} &\nd1\\\\"));
    // Nobody chose a3, so its row starts with "&" and carries no count or bar.
    assertTrue (tex.contains ("\n&\\textit{c}&\\framebox[4mm]{\\rule{0mm}{2mm}} &\na3\\\\"));
  }

  @Test
  void analyzePrintsTheBinomialTail() {
    // n = k = 4: one question is dropped, and 2 hits of 3 are needed, 10/64 by guessing.
    String out = main ("-analyze", test).trim();
    assertTrue (out.startsWith ("Percentile = "), out);
    // Thirteen is the length of the "Percentile = " prefix.
    double p = Double.parseDouble (out.substring (13));
    assertEquals (10.0 / 64 + Multiple.ADJUSTMENT_TERM, p, 0.002);
  }

  @Test
  void helpPrintsTheUsage() throws Exception {
    // Both -help and an empty argument list must print the usage and exit with 0.
    for (String[] args : new String[][] {{"-help"}, {}}) {
      String out = child (args);
      assertTrue (out.startsWith ("0 Usage:\n"), out);
      assertTrue (out.contains ("java Multiple -analyze <testfile>\n"), out);
    }
  }

  @Test
  void scoreQuestionRules() throws Exception {
    // q is Q3, whose true answer is c3, and ignored is Q4 from the second group.
    List qs = ((Element) x.getChildren ("group").get (1)).getChildren ("question");
    Element q = (Element) qs.get (0), ignored = (Element) qs.get (1);
    // Each scoreQuestion call consumes one number and its letters from scores, so an empty string
    // afterwards shows all seven entries were read in order.
    Multiple.scores = "1c2a3-4abcd5c6c7bc";
    // These statics persist between tests and must be reset before scoring.
    Multiple.count = 0; Multiple.ignored = 0; Multiple.score = 0.0; Multiple.base = 0.0;
    for (Element e : new Element[] {q, q, q, q, ignored, q, q}) Multiple.scoreQuestion (e);
    // hit of 1 of 4: ln 4; miss of 1: -ln 4 / 3; none and all: 0; hit of 2 of 4: ln 2.
    double l4 = Math.log (4);
    assertEquals (2 * l4 - l4 / 3 + Math.log (2), Multiple.score, 1e-9);
    // base grows by ln 4 for each of the six questions that are not ignored.
    assertEquals (6 * l4, Multiple.base, 1e-9);
    assertEquals (1, Multiple.ignored);
    assertEquals ("", Multiple.scores);
  }

  @Test
  void scoreFileAndTestDocumentErrorsExit1() throws Exception {
    // outOfStep begins at question 2 rather than 1, and missing gives no answers at all.
    String outOfStep = write ("a", "Anna 1234 2b1c3d4a\n"), missing = write ("b", "Anna 1234\n");
    exits1 ("Errors in score file", "-evaluate", test, outOfStep);
    exits1 ("Couldn't read score file", "-evaluate", test, missing);
    exits1 ("Couldn't read score file", "-histogram", test, dir.resolve ("none").toString(), "o.tex");
    exits1 ("Couldn't read the test document", "-analyze", dir.resolve ("none.xml").toString());
  }

  static void exits1 (String message, String... args) throws Exception {
    String out = child (args);
    assertTrue (out.startsWith ("1 ") && out.contains (message + "\n"), out);
  }

  @Test
  void simRejectsBadArgumentsAndBoundsLargeTests() {
    // Each of these calls returns 1.0: no questions, the third argument above the fourth, and a
    // question with a single answer.
    assertEquals (1.0, Multiple.sim (0, new int[0], 0.4, 0.5));
    assertEquals (1.0, Multiple.sim (2, new int[] {4, 4}, 0.5, 0.4));
    assertEquals (1.0, Multiple.sim (2, new int[] {4, 1}, 0.4, 0.5));
    // One question more than SIMULATION_BOUND triggers the large-test path.
    int[] k = new int[Multiple.SIMULATION_BOUND + 1];
    java.util.Arrays.fill (k, 4);
    // The trials never give less than ADJUSTMENT_TERM; the bound does.
    double p = Multiple.sim (k.length, k, 0.495, 0.575);
    assertTrue (p > 0.0 && p < Multiple.ADJUSTMENT_TERM, "" + p);
  }
}
