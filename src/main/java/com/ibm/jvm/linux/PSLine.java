package com.ibm.jvm.linux;

//==================================================================================================================================
// PSLine - Class to hold one line of ps -ef output: UID PID PPID C STIME TTY [STAT] TIME CMD
//==================================================================================================================================

public class PSLine
  {
  String                         line ;                   // the line as ps printed it
  String                         cols[] ;                 // the first seven columns, then the rest of the line

  public PSLine(String line)
    {
    this.line = line ;
    // At most eight parts, so a CMD holding spaces stays whole in cols[7]; a line with leading
    // blanks would give an empty cols[0] and shift PID and PPID.
    cols      = line.split("\\s+",8) ;
    }

  public String getLine() {return line ;}
  public String getPID()  {return cols[1] ;}
  public String getPPID() {return cols[2] ;}
  }
