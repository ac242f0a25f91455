/*
 * Collects diagnostics for one Linux process: it runs ps to find the process and its descendants,
 * adds the process's threads from its /proc task directory, and passes each pid string to
 * ProcMaps, ProcStatus and ProcStat, writing their data to a "<pid>.procdata" file. All the work
 * runs inside the constructor in a fixed order, because summary() reads the status and stat tables
 * that the earlier loop fills. The summary prints one row per pid, with signal masks flagged,
 * labelled and decoded into signal names. Report text goes through output(), and progress messages
 * go to stderr through console().
 */
package com.ibm.jvm.linux;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//==================================================================================================================================
// procdata - Class to pull key details out of the Linux /proc filesystem
//==================================================================================================================================

public class procdata
  {
  /**
   * Holds the matched processes in ps order, followed by one "pid/task/<name>" entry per entry of
   * the task directory; both tables below are keyed by these strings.
   */
  String                         pids[] ;
  Hashtable                      status ;
  Hashtable                      stat ;
  ProcMaps                       maps ;
  /**
   * Only a suffix at first: the constructor prepends the pid, so pid 1234 writes to
   * "1234.procdata" in the working directory.
   */
  String                         outFile = ".procdata" ;  // file to write the output to
  /**
   * Cleared when the file cannot be opened, which makes output() print to stdout instead.
   */
  boolean                        outFileOK = true ;       // flag to determine whether outFile is usable
  BufferedWriter                 outWriter ;              // output stream for outFile

  public procdata(String pid)
    {
    // Write banner to stdout and output stream

    String banner = "procdata looking at process " + pid ;
    String hrule  = "=====================================================================================" ;

    console("") ;
    console(banner) ;
    // Underlines the banner to its own length, so the banner (29 characters plus the pid) must not
    // be longer than hrule's 85 characters.
    console(hrule.substring(0,banner.length())) ;
    console("") ;

    outFile = pid+outFile ;
    console("Creating file: "+outFile) ;
    console("") ;

    // The false argument truncates any file left by an earlier run for the same pid.
    try {outWriter = new BufferedWriter(new FileWriter(outFile,false));}
    catch(IOException e)
      {
      console("IOEception whilst opening "+outFile+" - will output to console instead") ;
      outFileOK = false ;
      }

    output("") ;
    output(banner) ;
    output(hrule.substring(0,banner.length())) ;
    output("") ;

    //------------------------------------------------------------------------------------------------------------------------------
    // Look at the ps data to identify the process and all its threads
    //------------------------------------------------------------------------------------------------------------------------------

    status = new Hashtable(); // ProcStatus objects keyed by pid
    stat   = new Hashtable(); // ProcStat objects keyed by pid

    // Three ps spellings are tried in turn, and a fallback runs only when the previous form
    // printed nothing on stdout. If ps cannot be started at all, issueCommand exits instead of
    // returning an empty list.
    String cmd = "ps -emfH --cols 500" ;
    Vector pslines = issueCommand(cmd) ;
    if (pslines.size() == 0) 
      {cmd = "ps -ef H --cols 500" ; pslines = issueCommand(cmd) ;}
    if (pslines.size() == 0) 
      {cmd = "ps -efH --cols 500"  ; pslines = issueCommand(cmd) ;}
    if (pslines.size() == 0) 
      {console(""); console("ps command failed"); System.exit(-1);}

    Vector      instances  = new Vector() ; // the process and all its descendants
    String      line ;
    PSLine      psinfo ;

    PSLine      cominfo ;
    String      thisPid ;

    // The first ps line is the column header, so it is copied to the report as is and the loop
    // starts at index 1.
    output((String)pslines.elementAt(0)) ;

    for (int psidx = 1; psidx < pslines.size(); psidx++)
      {
      psinfo = new PSLine((String)pslines.elementAt(psidx));
      if (psidx > 1 && psinfo.getPID().equals(new PSLine((String)pslines.elementAt(psidx-1)).getPID())) continue ; // ps -ef H: one line per thread

      //======================================================================================================================
      // Is this process what we are looking for?
      //======================================================================================================================

      if (psinfo.getPID().equals(pid)) instances.addElement(psinfo);

      //======================================================================================================================
      // Maybe it is a child of one of the instances we have found?
      // Note that this does not take into account reused pids, eg you have a parent of 15030 and its child exits, and a new
      // process is started with pid 15030, then we catch both of them because they both match on the ppid
      //======================================================================================================================

      Enumeration instanceEnum = instances.elements() ;
      String thisInstance ;
      // A line is added when its PPID matches any process already collected, so a descendant is
      // caught only if its parent's line came earlier in the listing.
      while (instanceEnum.hasMoreElements())
        {
        cominfo      = (PSLine) instanceEnum.nextElement() ;
        thisInstance = cominfo.getPID() ;
        if (psinfo.getPPID().equals(thisInstance)) {instances.addElement(psinfo);}
        }
      }

    //------------------------------------------------------------------------------------------------------------------------------
    // List the matching processes and record their pids
    //------------------------------------------------------------------------------------------------------------------------------

    pids         = new String[instances.size()] ;
    // Starts at -1 because the pre-increment below fills slot 0 first.
    int idx = -1 ;
    Enumeration  instanceEnum = instances.elements() ;
    while (instanceEnum.hasMoreElements())
      {
      cominfo      = (PSLine) instanceEnum.nextElement() ;
      thisPid      = cominfo.getPID() ;
      line         = cominfo.getLine() ;
      pids[++idx]  = thisPid ;
      output(line) ;
      }

    //------------------------------------------------------------------------------------------------------------------------------
    // Add the child threads
    //------------------------------------------------------------------------------------------------------------------------------

    String tasks = "/proc/"+pid+"/task/" ;
    File   tasksFile = new File(tasks) ;
    if (tasksFile != null)
      {
      File[] tasksContents = tasksFile.listFiles() ;
      // listFiles returns null when the task directory does not exist or cannot be read, and then
      // only the ps matches are kept.
      if (tasksContents != null)
        {
        String procs[] = pids ;
        pids = new String[procs.length+tasksContents.length] ;
        System.arraycopy(procs,0,pids,0,procs.length) ;
        // Entries are built as "<pid>/task/<name>", for example "1234/task/1240", which is a path
        // relative to the /proc entry of the main pid.
        for (int tidx = 0; tidx < tasksContents.length; tidx++) pids[procs.length+tidx] = pid + "/task/" + tasksContents[tidx].getName();
        }
      }

    //------------------------------------------------------------------------------------------------------------------------------
    // Read the memorymap files
    //------------------------------------------------------------------------------------------------------------------------------

    output("") ;
    // Memory maps are read once for the main pid only, not for each thread or child.
    maps = new ProcMaps(pid) ;
    output(maps.getData()) ;
    output("") ;

    //------------------------------------------------------------------------------------------------------------------------------
    // Read the status and stat files
    //------------------------------------------------------------------------------------------------------------------------------
    
    console("Reading /proc/pid/stat and /proc/pid/status") ;
    for (int sidx = 0; sidx < pids.length; sidx++)
      {
      status.put(pids[sidx],new ProcStatus(pids[sidx])) ;
      // Only the status data goes into the report here; the stat objects are kept just for the
      // summary columns.
      output(((ProcStatus)status.get(pids[sidx])).getData()) ;
      stat.put(pids[sidx],new ProcStat(pids[sidx])) ;
      }

    //------------------------------------------------------------------------------------------------------------------------------
    // Summarize the data
    //------------------------------------------------------------------------------------------------------------------------------
    
    summary() ;
    console("Complete - output stored in: "+outFile) ;
    }

  //==========================================================================================================================
  // Method to run a System command and return the output to the caller
  //==========================================================================================================================
  
  private Vector issueCommand(String command)
    {
    // Each stdout line is trimmed before it is stored, so leading spaces that ps uses for
    // alignment are lost.
    Vector results = new Vector() ;
    try
      {
      Process task = Runtime.getRuntime().exec(command) ;
      BufferedReader reader ;
      String         line   ;
      try
        {
        // Stdout is read to its end before waitFor(), so a large ps listing cannot fill the pipe
        // and stall the child process.
        reader = new BufferedReader(new InputStreamReader(task.getInputStream()));
        while((line=reader.readLine()) != null) results.addElement(line.trim());
        }
      catch(Exception e) {console("issueCommand() inputstream failed, exception = "+e); System.exit(-1);}
      try
        {
        reader = new BufferedReader(new InputStreamReader(task.getErrorStream())) ;
        // Only the first stderr line is read, and its content is thrown away.
        if((line=reader.readLine()) != null) {}
        }
      catch(Exception e) {console("issueCommand stderr failed, exception = "+e); System.exit(-1);}      
      task.waitFor() ;
      }
    catch(Exception e) {console("issueCommand() failed, exception = "+e); System.exit(-1);}
    return results ;
    }

 private void summary()
   {
   console("Creating summary") ;
   // The header uses the same widths as the data rows below (6, 6, 14, three of 18, three of 20),
   // so the columns line up.
   output(new StringBuffer()
   .append("  pid")
   .append(summaryField("PPid", false, false, 0, 6))
   .append(summaryField("State", false, false, 0, 14))
   .append(summaryField("SigPnd", false, false, 0, 18))
   .append(summaryField("SigBlk", false, false, 0, 18))
   .append(summaryField("SigIgn", false, false, 0, 18))
   .append(summaryField("startstack", false, false, 0, 20))
   .append(summaryField("kstkesp", false, false, 0, 20))
   .append(summaryField("kstkeip", false, false, 0, 20))
   .toString());
   for (int sidx = 0; sidx < pids.length; sidx++)
     {
     ProcStatus psobj = (ProcStatus)status.get(pids[sidx]);
     ProcStat   stobj = (ProcStat)stat.get(pids[sidx]);

     String SigPnd        = psobj.get("SigPnd");
     String SigBlk        = psobj.get("SigBlk");
     String SigIgn        = psobj.get("SigIgn");
     String maskDecode    = "";
     String blkLabel      = "";

     // The mask is compared as 16 hex characters. A non-zero mask gets a "*" prefix in the table
     // and is also echoed to stderr with its pid.
     if (!SigPnd.equals("0000000000000000"))
       {
       maskDecode  = maskDecode+" Pnd:"+decodeSigmask(SigPnd);
       SigPnd      = "*"+SigPnd ;
       console("==> "+pids[sidx]+" Pnd "+SigPnd) ;
       }
     
     if (!SigBlk.equals("0000000000000000"))
       {
       maskDecode = maskDecode+" Blk:"+decodeSigmask(SigBlk);
       // Known blocked-mask patterns get a text label. Any other non-zero pattern is starred and
       // echoed like a pending signal.
       if      (SigBlk.equals("fffffffefffbfeef")) blkLabel = "Pthread_manager";
       else if (SigBlk.equals("0000000000000200")) blkLabel = "in pthread wait (eg condvar wait)";
       else if (SigBlk.equals("0000000080000000")) blkLabel = "in interruptible I/O" ;
       else if (SigBlk.equals("0000000080000200")) blkLabel = "normal running";
       else if (SigBlk.equals("fffffffffe41f207")) blkLabel = "suspended thread" ;
       else if (SigBlk.equals("fffffffffe41fa07")) blkLabel = "GCing thread" ;
       else {SigBlk = "*"+SigBlk ; console("==> "+pids[sidx]+" Blk "+SigBlk) ;}
       }

     output(new StringBuffer()
       .append(summaryField(pids[sidx],                   false, false, 0, 6))
       .append(summaryField(psobj.get("PPid"),            false, false, 0, 6))
       .append(summaryField(psobj.get("State"),           false, false, 0, 14))     
       .append(summaryField(SigPnd,                       false, false, 0, 18))
       .append(summaryField(SigBlk,                       false, false, 0, 18))
       .append(summaryField(SigIgn,                       false, false, 0, 18))
       .append(summaryField(stobj.get("startstack"),      true,  true,  8, 20))
       .append(summaryField(stobj.get("kstkesp"),         true,  true,  8, 20))
       .append(summaryField(stobj.get("kstkeip"),         true,  true,  8, 20))
       .append(maskDecode).append(" ").append(blkLabel)
       .toString());
     }
   }
 
 //================================================================================================================================
 // Method to format the output information for printing purpose
 //================================================================================================================================
 
 private String summaryField(String data, boolean hex, boolean zerox, int pad, int cols)
   {
   // Right-aligns data in cols columns. With hex set, "4096" becomes "1000" and pad 8 makes
   // "00001000"; zerox gives "0x00001000", which is then padded to 20 with leading spaces.
   String result = data ;
   if (hex)
     {
     long value ;

     // In hex mode a non-numeric value returns null instead of a formatted field.
     try   {value = Long.parseLong(result);}
     catch (NumberFormatException e) {return null;}

     result = Long.toHexString(value);
     }
   // Zero padding happens only when pad exceeds the length, and is limited to the 27 zeros in the
   // literal.
   if (pad > result.length())
     {
     result = "000000000000000000000000000"+result ;
     result = result.substring(result.length()-pad) ;
     }
   if (zerox) result = "0x"+result ;
   result = "                                      "+result ;
   // The 38 leading spaces bound cols. A value longer than cols keeps only its rightmost cols
   // characters.
   return (result.substring(result.length()-cols)) ;
   }

 //================================================================================================================================
 // Method to convert a hex string to a long, returning 0 on any non-hex character
 //================================================================================================================================
 
 private long getlongFromHexString(String str)
   {
   long mypowered  = 1 ;
   long num_val    = 0 ;
   char ch[]       = str.toUpperCase().toCharArray() ;
   // Walks from the last character, and the place value grows by 16 each step. For "1F": F adds
   // 15×1, then 1 adds 1×16, giving 31. An empty string gives 0.
   for (int i = ch.length; i > 0 ; i--)
     {
     switch (ch[i-1])
       {
       case '0': num_val += 0L*mypowered; break ;
       case '1': num_val += 1L*mypowered; break ;
       case '2': num_val += 2L*mypowered; break ;
       case '3': num_val += 3L*mypowered; break ;
       case '4': num_val += 4L*mypowered; break ;
       case '5': num_val += 5L*mypowered; break ;
       case '6': num_val += 6L*mypowered; break ;
       case '7': num_val += 7L*mypowered; break ;
       case '8': num_val += 8L*mypowered; break ;
       case '9': num_val += 9L*mypowered; break ;
       case 'A': num_val += 10L*mypowered; break ;
       case 'B': num_val += 11L*mypowered; break ;
       case 'C': num_val += 12L*mypowered; break ;
       case 'D': num_val += 13L*mypowered; break ;
       case 'E': num_val += 14L*mypowered; break ;
       case 'F': num_val += 15L*mypowered; break ;
       // Any non-hex character makes the whole result 0, even if it comes after valid digits.
       default : return 0 ; //number format error
       }
       mypowered *= 16 ;
     }
   return num_val ;
   }
 
 /**
  * Adds up the hex digit values of the string, so 16 digits give between 0 and 240;
  * "0000000080000200" gives 8+2 = 10. Characters that are not hex digits add nothing.
  */
 private int checksum(String ival)
   {
   char digit ;
   int sum = 0 ;
   for (int i = 0; i < ival.length(); i++)
     {
     digit = ival.substring(i,i+1).toUpperCase().toCharArray()[0] ;
     switch (digit)
       {
       case '0': break ;
       case '1': sum++; break ;
       case '2': sum += 2 ; break ;
       case '3': sum += 3 ; break ;
       case '4': sum += 4 ; break ;
       case '5': sum += 5 ; break ;
       case '6': sum += 6 ; break ;
       case '7': sum += 7 ; break ;
       case '8': sum += 8 ; break ;
       case '9': sum += 9 ; break ;
       case 'A': sum += 10 ; break ;
       case 'B': sum += 11 ; break ;
       case 'C': sum += 12 ; break ;
       case 'D': sum += 13 ; break ;
       case 'E': sum += 14 ; break ;
       case 'F': sum += 15 ;
       }
     }
   return sum;
   }

 private String decodeSigmask(String sigmask)
   {
   // A mostly clear mask lists the signals that are set ("+"),
   // a mostly set mask lists the signals that are clear ("-")

   String sign ;
   boolean easyMode ;
   // A digit sum of 112 or less is treated as mostly clear and lists the set bits; a higher sum
   // lists the clear bits with a "-" prefix.
   if (checksum(sigmask) <= 112) {easyMode = true ; sign = "+" ; }
   else                          {easyMode = false; sign = "-" ; }
   String sigdesc[] =
    {"UNUSED","HUP","INT","QUIT","ILL","TRAP","ABRT","BUS","FPE","KILL",
     "USR1","SEGV","USR2","PIPE","ALRM","TERM","STKFLT","CHLD","CONT",
     "STOP","TSTP","TTIN","TTOU","URG","XCPU","XFSZ","VTALRM","PROF",
     "WINCH","IO","PWR","UNUSED","Sig32","Sig33","Sig34","Sig35","Sig36",
     "Sig37","Sig38","Sig39","Sig40","Sig41","Sig42","Sig43","Sig44",
     "Sig45","Sig46","Sig47","Sig48","Sig49","Sig50","Sig51","Sig52",
     "Sig53","Sig54","Sig55","Sig56","Sig57","Sig58","Sig59","Sig60",
     "Sig61","Sig62","Sig63","Sig64"
     };
   String result = "" ;
   long maskValue = getlongFromHexString(sigmask) ;
   long nextmask = 1 ;
   // Bit i-1 maps to sigdesc[i]. For "0000000080000200", bit 9 gives i=10 (USR1) and bit 31 gives
   // i=32 (Sig32), so the result is " +USR1 +Sig32 ".
   for (int i = 1; i < 65; i++)
   {
   if ((maskValue & nextmask) == nextmask)
   {if (easyMode) result = result+" "+sign+sigdesc[i];}
   else if (!easyMode)          result = result+" "+sign+sigdesc[i];
   // After the last test nextmask overflows, but the loop ends at i=64 before it is used again.
   nextmask = nextmask*2 ;
   }
   return result + " " ;
   }
 
  public static void main(String[] args)
    {
    // Exactly one argument is used, the pid; any further arguments are ignored.
    if (args.length < 1)
      {
      System.out.println("format is procdata pid");
      System.exit(-1);
      }

    new procdata(args[0]) ;
    }

 //================================================================================================================================
 // Write the message to the output file, or to stdout if the file is unusable
 //================================================================================================================================
 
  private void output(String data)
    {
    if (outFileOK)
      try 
        {
        // Flushing after each line means the file keeps everything written so far even if a later
        // step calls System.exit.
        outWriter.write(data +"\n") ;
        outWriter.flush() ;
        }
      catch (IOException e) {console ("output to "+outFile+" received IOException") ;}
    else System.out.println(data) ;
    }

 //================================================================================================================================
 // Write the message to stderr only
 //================================================================================================================================
 
  private void console(String data)
    {
    // Progress uses stderr, so it does not mix with report lines that fall back to stdout.
    System.err.println(data);
    }
  }
