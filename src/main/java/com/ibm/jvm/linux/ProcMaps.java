package com.ibm.jvm.linux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

//==================================================================================================================================
// ProcMaps - Class to hold the memory map of a process, from /proc/pid/maps
//==================================================================================================================================

public class ProcMaps
  {
  String                         data ;                   // the text of the file, or why it could not be read

  public ProcMaps(String pid)
    {
    String file = "/proc/"+pid+"/maps" ;
    // On failure data holds a message instead, so getData never returns null and callers get text
    // either way, with no way to tell the two apart.
    try   {data = new String(Files.readAllBytes(Paths.get(file)));}
    catch (IOException e) {data = "Unable to read "+file+" - "+e.getClass().getSimpleName() ;}
    }

  public String getData() {return data ;}
  }
