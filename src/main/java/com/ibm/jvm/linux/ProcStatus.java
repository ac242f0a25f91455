package com.ibm.jvm.linux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

//==================================================================================================================================
// ProcStatus - Class to hold the fields of /proc/pid/status, where pid is a process or pid/task/tid a thread
//==================================================================================================================================

public class ProcStatus
  {
  String                         data ;                   // the text of the file, or why it could not be read
  Hashtable                      fields = new Hashtable() ; // "Name: value" lines, values trimmed, keyed by name

  public ProcStatus(String pid)
    {
    String file = "/proc/"+pid+"/status" ;
    try
      {
      data = new String(Files.readAllBytes(Paths.get(file)));
      String lines[] = data.split("\n") ;
      for (int lidx = 0; lidx < lines.length; lidx++)
        {
        int colon = lines[lidx].indexOf(':') ;
        // Only the first colon splits, so values may hold colons; lines with no colon, or starting
        // with one, are skipped.
        if (colon > 0) fields.put(lines[lidx].substring(0,colon),lines[lidx].substring(colon+1).trim()) ;
        }
      }
    catch (IOException e) {data = "Unable to read "+file+" - "+e.getClass().getSimpleName() ;}
    }

  public String getData() {return data ;}

  public String get(String name)
    {
    String value = (String)fields.get(name) ;
    // An absent field, or a file that could not be read, gives "" rather than null.
    return (value == null) ? "" : value ;
    }
  }
