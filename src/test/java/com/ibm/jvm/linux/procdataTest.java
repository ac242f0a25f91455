/*
 * Runs the procdata main class as a separate java, using this JVM's java.home and class path, with
 * a temporary folder as its working directory, against processes the tests start themselves. Each
 * child goes through start, which records it in children so that endChildren ends it and its
 * descendants after every test. procdata captures stdout, stderr and the pid.procdata report into
 * out, err and report, which the assertions then search, often one whole line at a time with
 * hasLine. The last test checks ProcStat directly.
 */
package com.ibm.jvm.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//==================================================================================================================================
// procdataTest - Runs the built procdata as a child java, in a temporary folder, on child processes the test starts
//==================================================================================================================================

public class procdataTest
  {
  /**
   * Each test gets a fresh folder, so a report written by one test is never read by another.
   */
  @Rule public TemporaryFolder   dir = new TemporaryFolder() ;
  Vector                         children = new Vector() ; // processes started by the test, ended after it
  String                         out, err, report ;        // what the last procdata run printed and wrote

  @After public void endChildren()
    {
    for (Enumeration e = children.elements(); e.hasMoreElements(); )
      {
      Process p = (Process)e.nextElement() ;
      // Descendants are found by parent pid, so they are ended before p; once p exits they are
      // reparented and p.descendants() would no longer find them.
      p.descendants().forEach(ProcessHandle::destroy) ;
      p.destroy() ;
      }
    }

  private Process start(String... command) throws Exception
    {
    Process p = new ProcessBuilder(command).start() ;
    children.addElement(p) ;
    return p ;
    }

  // Waits until the child perl prints its line, which it does once its signal mask is set
  private String perl(String... signals) throws Exception
    {
    // $|=1 unbuffers stdout so "set" reaches the pipe at once, and the four-argument select sleeps
    // 300 s so the process stays alive for procdata to read its mask.
    Vector command = new Vector(Arrays.asList("perl","-MPOSIX","-e",
      "sigprocmask(SIG_SETMASK, POSIX::SigSet->new(@ARGV)); $|=1; print qq(set\\n); select(undef, undef, undef, 300)")) ;
    command.addAll(Arrays.asList(signals)) ;
    Process p = start((String[])command.toArray(new String[0])) ;
    assertEquals("set",new BufferedReader(new InputStreamReader(p.getInputStream())).readLine()) ;
    return ""+p.pid() ;
    }

  private void waitForDescendants(Process p, int count) throws Exception
    {
    // Polls every 20 ms for at most 500 tries (about 10 s) and does not fail on timeout; a
    // shortfall shows up in the caller's assertions instead.
    for (int tries = 0; p.descendants().count() < count && tries < 500; tries++) Thread.sleep(20) ;
    }

  private int procdata(String... args) throws Exception
    {
    Vector command = new Vector(Arrays.asList(System.getProperty("java.home")+"/bin/java","-cp",
                                              System.getProperty("java.class.path"),"com.ibm.jvm.linux.procdata")) ;
    command.addAll(Arrays.asList(args)) ;
    File stdout = dir.newFile(), stderr = dir.newFile() ;
    // Output goes to files rather than pipes, so the child never stalls on a full pipe while this
    // thread waits.
    Process p = new ProcessBuilder((String[])command.toArray(new String[0])).directory(dir.getRoot())
                .redirectOutput(stdout).redirectError(stderr).start() ;
    boolean done = p.waitFor(60,TimeUnit.SECONDS) ;
    // The child is killed before the assertion fails, so a hung run leaves no stray java behind.
    if (!done) p.destroyForcibly() ;
    assertTrue("procdata did not complete within 60 s",done) ;
    out = new String(Files.readAllBytes(stdout.toPath())) ;
    err = new String(Files.readAllBytes(stderr.toPath())) ;
    // The report is looked for as pid.procdata in the working directory; with no arguments the
    // name is ".procdata", and a missing file gives an empty report rather than an exception.
    File file = new File(dir.getRoot(),(args.length > 0 ? args[0] : "")+".procdata") ;
    report = file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "" ;
    return p.exitValue() ;
    }

  private static boolean hasLine(String text, String regex)
    {
    // String.matches must match the whole line, so patterns use .* for the parts they ignore.
    return Arrays.stream(text.split("\n")).anyMatch(line -> line.matches(regex)) ;
    }

  //================================================================================================================================
  // The jobs
  //================================================================================================================================

  @Test public void reportsProcessDescendantsMapsStatusAndSummary() throws Exception
    {
    // The sh execs sleep 302, so p's pid becomes the sleep and the backgrounded two-thread perl is
    // its child.
    Process p = start("sh","-c","perl -Mthreads -e '$|=1; threads->create(sub {sleep 301}); print qq(set\\n); sleep 301' & exec sleep 302") ;
    assertEquals("set",new BufferedReader(new InputStreamReader(p.getInputStream())).readLine()) ; // the child has two threads
    String pid = ""+p.pid(), child = ""+p.children().findFirst().get().pid() ;
    // Index 27 of the space-split stat line is startstack (comm here is "sleep", with no spaces);
    // it is turned to hex to compare with procdata's 0x column.
    String startstack = Long.toHexString(Long.parseLong(Files.readString(new File("/proc/"+pid+"/stat").toPath()).split(" ")[27])) ;
    assertEquals(0,procdata(pid)) ;
    assertTrue(err.contains("procdata looking at process "+pid)) ;
    assertTrue(err.trim().endsWith("Complete - output stored in: "+pid+".procdata")) ;
    assertTrue(report.contains("procdata looking at process "+pid)) ;
    assertTrue(hasLine(report,"UID +PID +PPID .* CMD")) ;
    assertTrue(hasLine(report,"\\S+ +"+pid+" +\\d+ .* sleep 302")) ;
    assertEquals(1,Arrays.stream(report.split("\n")).filter(line -> line.matches("\\S+ +"+child+" +"+pid+" .* perl .*")).count()) ;
    assertTrue(hasLine(report,".* /usr/bin/sleep")) ;
    assertTrue(report.contains("Pid:\t"+pid+"\n")) ;
    assertTrue(report.contains("Pid:\t"+child+"\n")) ;
    assertTrue(hasLine(report," +pid +PPid +State +SigPnd +SigBlk +SigIgn +startstack +kstkesp +kstkeip")) ;
    assertTrue(hasLine(report," +"+child+" +"+pid+" +[A-Z] \\(\\w+\\) .*")) ;
    // The row whose PPid is this JVM is p itself; SigPnd is all zeros and startstack must equal
    // the value read above.
    assertTrue(hasLine(report," *\\S+ +"+ProcessHandle.current().pid()+" +[A-Z] \\(\\w+\\) +0{16} +\\*?[0-9a-f]{16} +[0-9a-f]{16}"
                              +" +0x0*"+startstack+"( +0x[0-9a-f]{8,16}){2} .*")) ;
    }

  @Test public void decodesAndFlagsSignalMasks() throws Exception
    {
    // Signal 3 (QUIT) is bit 3-1=2, so the mask is 0x4; the star and the err line mark a mask
    // procdata flags.
    String pid = perl("3") ;
    procdata(pid) ;
    assertTrue(err.contains("==> "+pid+"/task/"+pid+" Blk *0000000000000004")) ;
    assertTrue(hasLine(report,".* \\*0000000000000004 .* Blk: \\+QUIT .*")) ;

    // Blocking every signal but 32 and 33 still leaves KILL (9) and STOP (19) clear, since the
    // kernel refuses to block them: bits 8, 18, 31 and 32 are zero, giving fffffffe7ffbfeff.
    String[] allButSig32And33 = new String[62] ;
    for (int sig = 1, idx = 0; sig <= 64; sig++) if (sig != 32 && sig != 33) allButSig32And33[idx++] = ""+sig ;
    pid = perl(allButSig32And33) ;
    procdata(pid) ;
    assertTrue(err.contains("==> "+pid+"/task/"+pid+" Blk *fffffffe7ffbfeff")) ;
    assertTrue(report.contains(" Blk: -KILL -STOP -Sig32 -Sig33 ")) ;

    // Signal 10 (USR1) is bit 9, 0x200; this mask is annotated but not starred, so nothing goes to
    // err.
    pid = perl("10") ;
    procdata(pid) ;
    assertFalse(err.contains("Blk *")) ;
    assertTrue(hasLine(report,".* 0000000000000200 .* Blk: \\+USR1  in pthread wait \\(eg condvar wait\\)")) ;
    }

  @Test public void withoutPidPrintsUsage() throws Exception
    {
    assertTrue(procdata() != 0) ;
    assertEquals("format is procdata pid",out.trim()) ;
    }

  @Test public void writesToConsoleWhenFileCannotBeCreated() throws Exception
    {
    String pid = ""+start("sleep","303").pid() ;
    // A directory with the report's name makes the file impossible to create, forcing the console
    // fallback to stdout.
    new File(dir.getRoot(),pid+".procdata").mkdir() ;
    procdata(pid) ;
    assertTrue(err.contains("will output to console instead")) ;
    assertTrue(out.contains("procdata looking at process "+pid)) ;
    assertTrue(hasLine(out,"\\S+ +"+pid+" .* sleep 303")) ;
    assertTrue(hasLine(out," +pid +PPid +State .*")) ;
    }

  @Test public void completesForPidThatDoesNotExist() throws Exception
    {
    // This pid is above the kernel's largest pid limit (4194304), so no such process can exist;
    // the run must still exit 0 and end with the thread-table header and no rows.
    assertEquals(0,procdata("99999999")) ;
    assertFalse(err.contains("Exception")) ;
    assertTrue(err.trim().endsWith("Complete - output stored in: 99999999.procdata")) ;
    assertTrue(report.contains("Unable to read /proc/99999999/maps")) ;
    assertTrue(report.trim().matches("(?s).*\n +pid +PPid +State +SigPnd +SigBlk +SigIgn +startstack +kstkesp +kstkeip")) ;
    }

  // ps must print more than a pipe holds (64 KiB): 200 children, each with a ps line cut at 500 columns
  @Test public void completesWhenPsPrintsMoreThanAPipeHolds() throws Exception
    {
    String zeros = String.join("",java.util.Collections.nCopies(500,"0")) ;
    Process p = start("sh","-c","for i in $(seq 200); do sleep 300 "+zeros+" & done; wait") ;
    waitForDescendants(p,200) ;
    assertEquals(0,procdata(""+p.pid())) ;
    // Exactly 200 matching lines shows no ps output was lost or cut short.
    assertEquals(200,Arrays.stream(report.split("\n")).filter(line -> line.matches("\\S+ +\\d+ +"+p.pid()+" .* sleep 300 0+")).count()) ;
    }

  //================================================================================================================================
  // The parsing rules the jobs rest on
  //================================================================================================================================

  @Test public void procStatSplitsAfterLastParenthesisOfComm() throws Exception
    {
    // The process's comm becomes "odd) name (x", so splitting at the first ')' instead of the last
    // would shift every field.
    File link = new File(dir.getRoot(),"odd) name (x") ;
    Files.createSymbolicLink(link.toPath(),new File("/bin/sleep").toPath()) ;
    String pid = ""+start(link.getPath(),"300").pid() ;
    assertEquals(""+ProcessHandle.current().pid(),new ProcStat(pid).get("ppid")) ;
    assertTrue(new ProcStat(pid).get("startstack").matches("\\d+")) ;
    }
  }
