/*
 * One method through which a component hands its named values to the dump.
 */
package sse.ngts.val2legacy.internalmonitor;

public interface InternalMonitorListener {
  DumpPiece outputDumpPiece();
}
