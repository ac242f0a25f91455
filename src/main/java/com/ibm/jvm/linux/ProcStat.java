package com.ibm.jvm.linux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

//==================================================================================================================================
// ProcStat - Class to hold the fields of /proc/pid/stat, named as in proc(5)
//==================================================================================================================================

public class ProcStat
  {
  // The fields after "pid (comm)", up to the last one procdata reads
  static final String            names[] = {"state","ppid","pgrp","session","tty_nr","tpgid","flags","minflt","cminflt",
                                            "majflt","cmajflt","utime","stime","cutime","cstime","priority","nice",
                                            "num_threads","itrealvalue","starttime","vsize","rss","rsslim","startcode",
                                            "endcode","startstack","kstkesp","kstkeip"} ;
  Hashtable                      fields = new Hashtable() ; // field values keyed by name

  public ProcStat(String pid)
    {
    try
      {
      String data     = new String(Files.readAllBytes(Paths.get("/proc/"+pid+"/stat")));
      // Splitting after the last ')' keeps the fields in place whatever comm holds: "12 (a) b) S 1
      // ..." gives state "S" and ppid "1". The trim drops the trailing newline.
      String values[] = data.substring(data.lastIndexOf(')')+1).trim().split(" ") ; // comm may hold spaces and ')'
      // Stops at the shorter of the two, so a shorter stat line leaves the later names unset.
      for (int fidx = 0; fidx < names.length && fidx < values.length; fidx++) fields.put(names[fidx],values[fidx]) ;
      }
    catch (IOException e) {}                                // a thread that ended meanwhile: no fields
    }

  /**
   * Null for a field not read, and for every field when the file could not be read.
   */
  public String get(String name) {return (String)fields.get(name) ;}
  }
