/*
 * Turns an XML multiple-choice test into LaTeX and grades answer sheets against it, with the mode
 * chosen by a flag in main. Printable copies are shuffled by a Random seeded with a per-copy
 * number printed in the page header. evaluate and histogram rebuild the same copy from that number
 * through copyTest, so the answer letters on a score line match what the student saw. Several
 * static fields are shared: count numbers questions and must be reset before each walk, scores
 * holds the unread rest of one student's answer string, and testMap links each copied answer back
 * to its source element. analyze instead passes the answer count of each question to sim, which
 * estimates a guessing probability.
 */
import edu.cornell.lassp.houle.RngPack.Ranecu;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Multiple {

  /**
   * Heading word printed before each question number. generate, latex and histo replace it with
   * the root's "question" attribute when present, and the replacement stays for later calls.
   */
  static String questionstring = "Question";

  /**
   * Swaps each position with one drawn from the whole array. The only randomness comes from r, so
   * the same seed and the same array length give the same order; copyTest relies on this.
   */
  static void permute (Object[] a, Random r) {
    int l = a.length;
    for (int i = 0, j; i < l; i++) {
      j = r.nextInt (l);
      Object k = a[i];
      a[i] = a[j];
      a[j] = k;
    }
  }

  /**
   * The copy keeps only the text and the "true" flag, and r is not used. Each copy is recorded in
   * testMap against its source, so tallies made on copies can be moved back to the original
   * answers.
   */
  static Element copyAnswer (Element e, Random r) {
    Element x = new Element ("answer");
    testMap.put (x, e);
    x.addContent (e.getText());
    if (e.getAttribute ("true") != null) x.setAttribute ("true", "true");
    return x;
  }

  static void copyAnswers (Element x, List a, Random r) {
    Object[] b = a.toArray();
    permute (b, r);
    for (int i = 0; i < b.length; i++) x.addContent (copyAnswer ((Element) b[i], r));
  }

  /**
   * Keeps the "ignore" mark so that scoreQuestion can skip the question on the copy; answers are
   * shuffled within the question.
   */
  static Element copyQuestion (Element e, Random r) {
    Element x = new Element ("question");
    if (e.getAttribute ("ignore") != null) x.setAttribute ("ignore", "ignore");
    Element y = new Element ("what");
    y.addContent (e.getChildText ("what"));
    x.addContent (y);
    copyAnswers (x, e.getChildren ("answer"), r);
    return x;
  }

  static void copyQuestions (Element x, List a, Random r) {
    Object[] b = a.toArray();
    permute (b, r);
    for (int i = 0; i < b.length; i++) x.addContent (copyQuestion ((Element) b[i], r));
  }

  static Element copyGroup (Element e, Random r) {
    Element x = new Element ("group");
    Element y = new Element ("example");
    y.addContent (e.getChildText ("example"));
    x.addContent (y);
    copyQuestions (x, e.getChildren ("question"), r);
    return x;
  }

  static void copyGroups (Element x, List a, Random r) {
    Object[] b = a.toArray();
    permute (b, r);
    for (int i = 0; i < b.length; i++) x.addContent (copyGroup ((Element) b[i], r));
  }

  /**
   * Builds a shuffled copy of the whole test from seed. Random draws follow a fixed walk: group
   * order first, then each group's question order, then each question's answer order. Adding,
   * removing or reordering source elements therefore changes every copy rebuilt from an existing
   * seed.
   */
  static Element copyTest (Element e, int seed) {
    // A fresh map for each copy, so testMap only holds the copy built most recently.
    testMap = new HashMap();
    Random r = new Random (seed);
    Element x = new Element ("test");
    String q = e.getAttributeValue ("question");
		if (q != null) {
			x.setAttribute ("question", q);
			System.out.println ("copyTest q = " + q);
		}
    Element y = new Element ("preamble");
    y.addContent (e.getChildText ("preamble"));
    x.addContent (y);
    y = new Element ("frontpage");
    y.addContent (e.getChildText ("frontpage"));
    x.addContent (y);
    copyGroups (x, e.getChildren ("group"), r);
    if (e.getChildText ("backpage") != null) {
      y = new Element ("backpage");
      y.addContent (e.getChildText ("backpage"));
      x.addContent (y);
    }
    return x;
  }

  /**
   * One tabular row: an italic letter, an empty tick box and the answer text.
   */
  static void writeAnswer (char c, Element e, FileWriter f) throws IOException {
    f.write (" \\textit{" + c + "}" +
"&\\framebox[4mm]{\\rule{0mm}{2mm}} &\n");
    f.write (e.getTextNormalize());
    f.write ("\\\\\n");
  }

  /**
   * Row for the result sheet. The "n" attribute holds how many students chose this answer, and a
   * missing "n" counts as 0. A bar for all students is 40 mm, scaled by integer division: n=3 of
   * students=12 gives 40*3/12 = 10 mm. With n=0 the first column stays empty.
   */
  static void histoAnswer (char c, Element e, FileWriter f) throws IOException {
    String ns = e.getAttributeValue ("n");
    if (ns == null) ns = "0";
    int n = Integer.parseInt (ns), w = 0;
    if (n > 0 && students > 0) {
      w = 40 * n / students;
      f.write (ns);
      f.write (" \\rule{" + w + "mm}{4mm}~");
    }
    f.write ("&\\textit{" + c + "}" +
"&\\framebox[4mm]{\\rule{0mm}{2mm}");
    // True answers get an x in their box, so the key shows next to the tallies.
    if (e.getAttribute ("true") != null) f.write ("\\textbf{\\textsf{x}}");
    f.write("} &\n");
    f.write (e.getTextNormalize());
    f.write ("\\\\\n");
  }

  static void writeAnswers (List a, FileWriter f) throws IOException {
    // Letters start at 'a' in the current answer order; these are the letters score strings use,
    // and nextAnswers maps them back by subtracting 'a'.
    char c = 'a';
    Element e;
    for (Iterator it = a.iterator(); it.hasNext();) {
      e = (Element) it.next();
      writeAnswer (c, e, f);
      c++;
    }
  }

  static void histoAnswers (List a, FileWriter f) throws IOException {
    char c = 'a';
    Element e;
    for (Iterator it = a.iterator(); it.hasNext();) {
      e = (Element) it.next();
      histoAnswer (c, e, f);
      c++;
    }
  }

  /**
   * Running question number across all groups. It is reset before each walk and, when scoring,
   * compared with the number read from the score string.
   */
  static int count = 0;

  static void writeQuestion (Element e, FileWriter f) throws IOException {
    count++;
		// The minipage keeps the heading, text and answers of one question on the same page.
		f.write ("\\noindent\n\\begin{minipage}{\\textwidth}");
    f.write ("\\vspace*{2mm}\n" +
"\\noindent\\hspace*{-5cm}\\rule{30cm}{1pt}\n");
    f.write ("{\\textbf{" + questionstring + " " + count + "}}\n\n");
    f.write ("\\noindent\n");
    f.write (e.getChildText ("what").trim());
    f.write ("\n\\vspace{12pt}\n\n" +
"\\begin{tabular}{l@{\\hspace*{1pt}}l@{~~}p{16cm}}\n");
    writeAnswers (e.getChildren ("answer"), f);
    f.write ("\\end{tabular}\n\n");
		f.write ("\\end{minipage}\n\n");
  }

  static void histoQuestion (Element e, FileWriter f) throws IOException {
    count++;
		f.write ("\\noindent\n\\begin{minipage}{\\textwidth}");
    f.write ("\\vspace*{2mm}\n" +
"\\noindent\\hspace*{-5cm}\\rule{30cm}{1pt}\n");
    f.write ("{\\textbf{" + questionstring + " " + count + "}}\n\n");
    f.write ("\\noindent\n");
    f.write (e.getChildText ("what").trim());
    f.write ("\n\\vspace{12pt}\n\n" +
"\\begin{tabular}{r@{\\hspace*{1pt}}l@{\\hspace*{1pt}}l@{~~}p{16cm}}\n");
    histoAnswers (e.getChildren ("answer"), f);
    f.write ("\\end{tabular}\n\n");
		f.write ("\\end{minipage}\n\n");
  }

  static void writeQuestions (List a, FileWriter f) throws IOException {
    Element e;
    for (Iterator it = a.iterator(); it.hasNext();) {
      e = (Element) it.next();
      writeQuestion (e, f);
    }
  }

  static void histoQuestions (List a, FileWriter f) throws IOException {
    Element e;
    for (Iterator it = a.iterator(); it.hasNext();) {
      e = (Element) it.next();
      histoQuestion (e, f);
    }
  }

  static void writeGroup (Element e, FileWriter f) throws IOException {
    String example = e.getChildText ("example");
    // The example block is written only for non-empty text; the questions follow either way.
    if (example != null && example.length() > 0) {
			f.write ("\\noindent\n\\begin{minipage}{\\textwidth}");
      f.write ("\n\n" +
"\\noindent\n\\hspace*{-5cm}\\rule{30cm}{1pt}\n");
      f.write ("{\\textbf{Example}}\n\n");
      f.write ("\\noindent\n");
      f.write (example);
			f.write ("\\end{minipage}\n\n");
    }
    writeQuestions (e.getChildren ("question"), f);
  }

  static void histoGroup (Element e, FileWriter f) throws IOException {
    String example = e.getChildText ("example");
    if (example != null && example.length() > 0) {
			f.write ("\\noindent\n\\begin{minipage}{\\textwidth}");
      f.write ("\n\n" +
"\\noindent\n\\hspace*{-5cm}\\rule{30cm}{1pt}\n");
      f.write ("{\\textbf{Example}}\n\n");
      f.write ("\\noindent\n");
      f.write (example);
			f.write ("\\end{minipage}\n\n");
    }
    histoQuestions (e.getChildren ("question"), f);
  }

  static void writeGroups (List a, FileWriter f) throws IOException {
    Element e;
    for (Iterator it = a.iterator(); it.hasNext();) {
      e = (Element) it.next();
      writeGroup (e, f);
    }
  }

  static void histoGroups (List a, FileWriter f) throws IOException {
    Element e;
    for (Iterator it = a.iterator(); it.hasNext();) {
      e = (Element) it.next();
      histoGroup (e, f);
    }
  }

  static void writeTest (Element e, FileWriter f) throws IOException {
    f.write (e.getChildText ("frontpage"));
    f.write ("\n" +
"\\newpage\n");
    // Reset here so that every copy numbers its questions from 1.
    count = 0;
    writeGroups (e.getChildren ("group"), f);  
    if (e.getChildText ("backpage") != null) 
      f.write (e.getChildText ("backpage"));
  }

  static void histoTest (Element e, FileWriter f) throws IOException {
    f.write (e.getChildText ("frontpage"));
    f.write ("\n" +
"\\newpage\n");
    count = 0;
    histoGroups (e.getChildren ("group"), f);  
    if (e.getChildText ("backpage") != null) 
      f.write (e.getChildText ("backpage"));
  }

  /**
   * Writes c copies into one LaTeX file. The twoside class together with \cleardoublepage after
   * each copy starts every copy on a right-hand page.
   */
  static void generate (Element x, String fn, int c) throws IOException {
    String s = x.getAttributeValue ("question");
    if (s != null) questionstring = s;
    FileWriter f = new FileWriter (fn);
    f.write ("\\documentclass[twoside]{article}\n");
    f.write ("\\usepackage[latin1]{inputenc}\n");
    f.write ("\\usepackage{a4wide}\n");
    f.write (x.getChildText ("preamble") + "\n");
    f.write ("\\setlength{\\textwidth}{18cm}\n" +
"\\hoffset -1.5cm\n");
    f.write ("\\begin{document}\n");
    f.write ("\\pagestyle{myheadings}\n" +
"\\renewcommand{\\thepage}{}\n" +
"\\large\n");
    int i, n;
    for (i = 0; i < c; i++) {
      // Seed for this copy, in 1000..9999, from an unseeded Random; two copies can draw the same
      // seed and then share the same order.
      n = new Random().nextInt (9000) + 1000;
      // The seed goes in the running head; it is the number to put in the score file so that
      // evaluate and histogram can rebuild this copy.
      f.write("\\markright{" + n + "}\n");
      writeTest (copyTest (x, n), f);
      f.write ("\\cleardoublepage\n");
    }
    f.write ("\\end{document}\n");
    f.close();
  }

  static void latex (Element x, String fn) throws IOException {
    String s = x.getAttributeValue ("question");
    if (s != null) questionstring = s;
    FileWriter f = new FileWriter (fn);
    f.write ("\\documentclass{article}\n");
    f.write ("\\usepackage[latin1]{inputenc}\n");
    f.write ("\\usepackage{a4wide}\n");
    f.write (x.getChildText ("preamble") + "\n");
    f.write ("\\setlength{\\textwidth}{18cm}\n" +
"\\hoffset -1.5cm\n");
    f.write ("\\begin{document}\n");
    f.write ("\\pagestyle{myheadings}\n" +
"\\renewcommand{\\thepage}{}\n" +
"\\large\n");
    // Writes the source order unshuffled, so its letters match the document and not any generated
    // copy.
    writeTest (x, f);
    f.write ("\\newpage\n");
    f.write ("\\end{document}\n");
    f.close();
  }

  /**
   * Like latex but with tally bars; it expects the "n" attributes set by histogram.
   */
  static void histo (Element x, String fn) throws IOException {
    String s = x.getAttributeValue ("question");
    if (s != null) questionstring = s;
    FileWriter f = new FileWriter (fn);
    f.write ("\\documentclass{article}\n");
    f.write ("\\usepackage[latin1]{inputenc}\n");
    f.write ("\\usepackage{a4wide}\n");
    f.write (x.getChildText ("preamble") + "\n");
    f.write ("\\setlength{\\textwidth}{18cm}\n" +
"\\hoffset -1.5cm\n");
    f.write ("\\begin{document}\n");
    f.write ("\\pagestyle{myheadings}\n" +
"\\renewcommand{\\thepage}{}\n" +
"\\large\n");
    histoTest (x, f);
    f.write ("\\newpage\n");
    f.write ("\\end{document}\n");
    f.close();
  }

  /**
   * Reads one line up to '\n' and trims it, so a trailing '\r' is dropped. Returns null only when
   * the stream is already at its end. A blank line gives an empty string, whose missing tokens
   * then make evaluate and histogram exit with a read error.
   */
  static String readString (FileReader t) throws IOException {
    StringBuffer s = new StringBuffer();
    int i = t.read();
    if (i == -1) return null;
    while (i != -1 && i != '\n') {
       s.append ((char) i);
       i = t.read();
    }
    return s.toString().trim();
  }

  /**
   * Unread rest of one student's answers, such as "1a2bc3-": question 1 chose a, question 2 chose
   * b and c, question 3 was left blank. nextQuestion and nextAnswers consume it from the front and
   * must alternate.
   */
  static String scores = "";

  /**
   * Takes the leading digits as the question number; if there are none, the empty string fails to
   * parse and the exception ends in an error exit.
   */
  static int nextQuestion() {
    int i = 0;
    while (i < scores.length() && Character.isDigit (scores.charAt (i))) i++;
    String q = scores.substring (0, i);
    scores = scores.substring (i);
    return new Integer (q).intValue();
  }

  /**
   * A '-' means no answer and is consumed on its own. Otherwise every character up to the next
   * digit becomes an index counted from 'a': "bc3-" yields {1, 2} and leaves "3-".
   */
  static int[] nextAnswers() {
    int i = 0, j;
    if (scores.charAt (0) == '-') {
       scores = scores.substring (1, scores.length());
       return new int[0];
    }
    while (i < scores.length() && !Character.isDigit (scores.charAt (i))) i++;
    int[] as = new int[i];
    j = 0;
    while (j < scores.length() && !Character.isDigit (scores.charAt (j))) {
       as[j] = scores.charAt (j) - 'a';
       j++;
    }
    scores = scores.substring (j, scores.length());
    return as;
  }

  /**
   * score sums the points earned. base sums the best possible, ln of the answer count for each
   * scored question, so score/base is the fraction of the maximum.
   */
  static double score = 0.0;
  static double base = 0.0;
  static int ignored = 0;

  static void scoreQuestion (Element e) {
    int q = nextQuestion();
    int[] as = nextAnswers();
    count++;
    // count is advanced before this test so later questions keep their numbers; an ignored
    // question is neither checked against q nor added to base.
    if (e.getAttribute ("ignore") != null) {
      System.out.println ("Ignoring question " + count);
      ignored++;
      return;
    }
    Object[] es = e.getChildren ("answer").toArray();
    boolean b;
    // A mismatch means the score string skipped or repeated a question, or the seed rebuilt a
    // different copy.
    if (q != count) {
      System.out.println ("Errors in score file");
      System.exit(1);
    }
    base += Math.log (es.length);
    // Choosing nothing or every answer earns 0 but still counts in base.
    if (as.length == 0 || as.length == es.length) return;
    try {
      b = false;
      // es is the shuffled copy's answer list, so letter indices point into the order the student
      // saw. A letter past the last answer throws and is caught below.
      for (int i = 0; i < as.length; i++)
        if (((Element) es[as[i]]).getAttribute ("true") != null) b = true;
      if (!b) System.out.println ("Question " + count + " is wrong!");
      // With N answers and m marked, a hit earns ln(N/m) and a miss loses m/(N-m) times that. With
      // one true answer, random marking hits with chance m/N, so the expected gain is zero: N=4,
      // m=1 gives +1.386 or -0.462 with chances 1/4 and 3/4.
      if (b) score += Math.log ((double) es.length / as.length);
      else score -= ((double) as.length / (es.length - as.length)) * Math.log ((double) es.length / as.length);
    }
    catch (Exception exc) {
      System.out.println ("Errors in score file");
      exc.printStackTrace();
      System.exit(1);
    }
  }

  static void scoreGroup (Element e) {
    Element e0;
    for (Iterator it = e.getChildren ("question").iterator(); it.hasNext();) {
      e0 = (Element) it.next();
      scoreQuestion (e0);
    }
  }

  static void scoreTest (Element e) {
    Element e0;
    for (Iterator it = e.getChildren ("group").iterator(); it.hasNext();) {
      e0 = (Element) it.next();
      scoreGroup (e0);
    }
  }

  /**
   * Right-aligns to width 3 for the report; 100 and above all print as "100".
   */
  static String pad3 (int i) {
    if (i < 10) return "  " + i;
    else if (i < 100) return " " + i;
    else return "100";
  }

  /**
   * Number of students in each 5-point band at index p/5, so 0-4 % lands at 0 and exactly 100 % at
   * 20.
   */
  static int[] curve;

  static void evaluate (Element x, String fn) {
    FileReader t;
    try {
      t = new FileReader (fn);
    }
    catch (Exception e) {
      System.out.println ("Couldn't read score file");
      e.printStackTrace();
      System.exit(1);
      return;
    }
    try {
      String name, line;
      int seed, p;
      StringTokenizer st;
      curve = new int[21];
      for (int i = 0; i < 21; i++) curve[i] = 0;
      while ((line = readString (t)) != null) {
        st = new StringTokenizer (line);
        name = st.nextToken();
        seed = new Integer (st.nextToken()).intValue();
        scores = st.nextToken();
        // Per-student totals are reset before that student's copy is rebuilt from the seed on the
        // same line.
        count = 0; ignored = 0; score = 0.0; base = 0.0;
        scoreTest (copyTest (x, seed));
        // Negative totals are clamped, so the percentage never drops below 0.
        if (score < 0.0) score = 0.0;
        // Example: score 2.0 of base 3.0 rounds to 67 % and is counted in band 13. A question adds
        // at most ln N to score and exactly ln N to base, so p stays at most 100.
        p = (int) Math.round (100.0 * (score / base));
        curve[p / 5]++;
				System.out.println (name + ": " + pad3 (p) + "%" +
"\n------------------------------");
      }
      for (int i = 0; i < 21; i++) {
        System.out.print (pad3 (i * 5) + " ");
        for (int j = 0; j < curve[i]; j++) System.out.print ("*");
        System.out.println (curve[i]);
      }
      t.close();
    }
    catch (Exception e) {
      System.out.println ("Couldn't read score file");
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Maps each answer element of the latest copyTest result to the source answer it was copied
   * from.
   */
  static HashMap testMap = null;
  /**
   * Number of score lines read by histogram; histoAnswer divides by it to scale the bars.
   */
  static int students = 0;

  /**
   * Unlike scoreQuestion, this also tallies ignored questions. Each chosen letter is resolved on
   * the shuffled copy and then through testMap to the source answer, whose "n" is incremented.
   * Tallies from all students thus collect on the one source document.
   */
  static void scoreHistoQuestion (Element e) {
    int q = nextQuestion();
    int[] as = nextAnswers();
    count++;
    Object[] es = e.getChildren ("answer").toArray();
    if (q != count) {
      System.out.println ("Errors in score file");
      System.exit(1);
    }
    if (as.length == 0) return;
    try {
      for (int i = 0; i < as.length; i++) {
        Element a = (Element) testMap.get (es[as[i]]);
        String ns = a.getAttributeValue ("n");
        if (ns == null) ns = "0";
        ns = String.valueOf (Integer.parseInt (ns) + 1);
        a.setAttribute ("n", ns);
      }
    }
    catch (Exception exc) {
      System.out.println ("Errors in score file");
      exc.printStackTrace();
      System.exit(1);
    }
  }

  static void scoreHistoGroup (Element e) {
    Element e0;
    for (Iterator it = e.getChildren ("question").iterator(); it.hasNext();) {
      e0 = (Element) it.next();
      scoreHistoQuestion (e0);
    }
  }

  static void scoreHistoTest (Element e) {
    Element e0;
    for (Iterator it = e.getChildren ("group").iterator(); it.hasNext();) {
      e0 = (Element) it.next();
      scoreHistoGroup (e0);
    }
  }

  /**
   * Reads every line first, so all "n" tallies and the student count are complete before histo
   * writes the result sheet to latexFn.
   */
  static void histogram (Element x, String scoreFn, String latexFn) {
    FileReader t;
    try {
      t = new FileReader (scoreFn);
    }
    catch (Exception e) {
      System.out.println ("Couldn't read score file");
      e.printStackTrace();
      System.exit(1);
      return;
    }
    try {
      String name, line;
      int seed;
      StringTokenizer st;
      students = 0;
      while ((line = readString (t)) != null) {
        st = new StringTokenizer (line);
        name = st.nextToken();
        seed = new Integer (st.nextToken()).intValue();
        scores = st.nextToken();
        count = 0;
        students++;
        scoreHistoTest (copyTest (x, seed));
      }
      t.close();
      histo (x, latexFn);
    }
    catch (Exception e) {
      System.out.println ("Couldn't read score file");
      e.printStackTrace();
      System.exit (1);
    }
  }

  public static final int SIMULATION_BOUND = 1000;
  public static final int TRIAL_BOUND = 1000000;
  public static final double ADJUSTMENT_TERM = 0.002;

  /**
   * Estimates a tail probability for random guessing over n questions, where k[i] is the answer
   * count of question i. m, the sum of 1/k[i], is the expected number of hits for one uniform pick
   * per question. Returns 1.0 for inconsistent arguments or when any question has fewer than 2
   * answers.
   */
  public static double sim (int n, int[] k, double lo, double hi) {
    if ((n <= 0) || (k.length != n) || (lo < 0.0) || (hi > 1.0) || (hi < lo))
       {
      return 1.0;
    }
    // Sorts the caller's array in place into ascending order, so the smallest answer counts, which
    // are easiest to guess, come first and the loop below drops questions from the end.
    Arrays.sort (k);
    int i, j;
    if (k[0] < 2) return 1.0;
    double m = 0.0;
    for (i = 0; i < n; i++)
       m += 1.0 / k[i];
    i = 0;
    double p = 0.0;
    // Adds 1 - 1/k for questions taken from the largest answer count down until the sum reaches lo
    // times n - m, then steps i back by one. Example: k = {4,4,4,4}, lo = hi = 0.5 gives m = 1 and
    // a target of 1.5. The sums are 0.75, then 1.5, so i ends at 1, l = 3 and t = ceil(0.5 + 2 -
    // 1) = 2: the chance of at least 2 hits among 3 four-answer questions.
    while (p < lo * (n - m)) {
      i++;
      p += 1.0 - 1.0 / k[n - i];
    }
    i--;
    int l = n - i,
        t = (int) Math.ceil (m * (1.0 - hi) + n * hi - i);
    // For large n there is no simulation: the result is the smaller of a Hoeffding bound and a
    // Chernoff bound on at least t hits among the l kept questions, with expected hit count p0 and
    // relative excess q.
    if (n > SIMULATION_BOUND) {
      double p0 = 0.0,
             q;
      for (j = 0; j < l; j++)
         p0 += 1.0 / k[j];
      q = (t - p0) / p0;
      return Math.min (Math.exp (-2.0 * (t - p0) * (t - p0) / l),
                       Math.exp (p0 * (q -
                        (1.0 + q) * Math.log (1.0 + q))));
    }
    Ranecu r = new Ranecu();
    int s,
        v = 0;
    // Otherwise a Monte Carlo estimate: each of 1,000,000 trials draws one uniform number per kept
    // question, counts a hit when it falls below 1/k[j], and records trials that reach t.
    for (i = 0; i < TRIAL_BOUND; i++) {
      s = 0;
      for (j = 0; j < l; j++) {
        if (r.raw() < 1.0 / k[j]) s++;
      }
      if (s >= t) v++;
    }
    // ADJUSTMENT_TERM is added to the estimated fraction, so the result is never below 0.002.
    return (double) v / TRIAL_BOUND + ADJUSTMENT_TERM;
  }

  /**
   * Only counts; the total sizes the array that analyze passes to sim.
   */
  static void countGroup (Element e) {
    for (Iterator it = e.getChildren ("question").iterator(); it.hasNext();)
       {
      it.next();
      count++;
    }
  }

  static void countTest (Element x) {
    Element y;
    for (Iterator it = x.getChildren ("group").iterator(); it.hasNext();) {
      y = (Element) it.next();
      countGroup (y);
    }
  }

  /**
   * Answer counts per question in document order, filled through inx by profileQuestion after
   * countTest has sized the array.
   */
  static int[] k;
  static int inx = 0;

  static void profileQuestion (Element e) {
    k[inx] = e.getChildren ("answer").size();
    inx++;
  }

  static void profileGroup (Element e) {
    for (Iterator it = e.getChildren ("question").iterator(); it.hasNext();) {
      profileQuestion ((Element) it.next());
    }
  }

  static void profileTest (Element x) {
    for (Iterator it = x.getChildren ("group").iterator(); it.hasNext();) {
      profileGroup ((Element) it.next());
    }
  }

  static void analyze (Element x) {
    count = 0;
    countTest (x);
    k = new int[count];
    inx = 0;
    profileTest (x);
    // The two fractions are passed to sim as lo and hi.
    System.out.println ("Percentile = " + sim (count, k, 0.495, 0.575));
  }

  static void usage() {
    System.out.println ("Usage:");
    System.out.println ("java Multiple -latex <testfile> <outfile>");
    System.out.println ("java Multiple -generate <testfile> <outfile> <copies>");
    System.out.println ("java Multiple -evaluate <testfile> <scorefile>");
    System.out.println ("java Multiple -histogram <testfile> <scorefile> <outfile>");
    System.out.println ("java Multiple -analyze <testfile>");
    System.exit(0);
  }

  /**
   * args[1] is the test file in every mode. With only a mode flag given, reading it fails and the
   * program exits with the read error before the mode is checked.
   */
  public static void main (String[] args) {
    Document doc = null;
    // usage exits, so nothing below runs for no arguments or -help.
    if (args.length == 0 || args[0].equals ("-help")) usage();
    try {
      File source = new File (args[1]);
      SAXBuilder b = new SAXBuilder();
      // no external entities in test documents
      b.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      b.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
      doc = b.build (source);
    }
    catch (Exception e) {
      System.out.println ("Couldn't read the test document");
      e.printStackTrace();
      System.exit(1);
    }
    // An unknown flag reaches usage only after the test file has been parsed.
    if (args[0].equals ("-generate")) {
      try {
        generate (doc.getRootElement(), args[2], new Integer (args[3]).intValue());
      }
      catch (IOException e) {
        System.out.println ("Couldn't write the LaTeX document");
        e.printStackTrace();
        System.exit(1);
      }
    }
    else if (args[0].equals ("-latex")) {
      try {
        latex (doc.getRootElement(), args[2]);
      }
      catch (IOException e) {
        System.out.println ("Couldn't write the LaTeX document");
        e.printStackTrace();
        System.exit(1);
      }
    }
    else if (args[0].equals ("-evaluate")) {
      evaluate (doc.getRootElement(), args[2]);
    }
    else if (args[0].equals ("-histogram")) {
      histogram (doc.getRootElement(), args[2], args[3]);
    }
    else if (args[0].equals ("-analyze")) {
      analyze (doc.getRootElement());
    }
    else usage();
  }
}
