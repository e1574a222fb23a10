// Stand-in for the outside CS connector: replacement written for this project.
package sse.ngts.connector.cs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of the link. Kind 'Q' (request: seq, RID, set id, isix, resubmit number, name,
 * payload), 'A' (answer: seq, RID, completion code, payload) or 'U' (unsolicited: RID, payload).
 */
public class CsFrame {
  public static final short RID_LOGIN = 1;
  public static final short RID_LOGOUT = 2;
  public static final short RID_CHGPWD = 3;
  public static final short RID_EXCHDATE = 4;
  public static final short RID_REFDATA = 5;
  public static final short RID_SCHEDULE = 6;
  public static final short RID_TCRECOVER = 7;
  public static final short MSG_HEARTBEAT = 90;
  public static final short MSG_KICKOUT = 91;
  public static final short MSG_TRDCNF = 92;
  public static final short MSG_TCDONE = 93;

  public char kind;
  public int seq;
  public short rid;
  public short setId;
  public short isix;
  public long resubmitNo;
  public String name = "";
  public int complCode;
  public byte[] data = new byte[0];

  public static CsFrame read(DataInputStream in) throws IOException {
    CsFrame f = new CsFrame();
    f.kind = (char) in.readByte();
    if (f.kind != 'U') {
      f.seq = in.readInt();
    }
    f.rid = in.readShort();
    if (f.kind == 'Q') {
      f.setId = in.readShort();
      f.isix = in.readShort();
      f.resubmitNo = in.readLong();
      f.name = in.readUTF();
    } else if (f.kind == 'A') {
      f.complCode = in.readInt();
    }
    f.data = new byte[in.readInt()];
    in.readFully(f.data);
    return f;
  }

  public void write(DataOutputStream out) throws IOException {
    synchronized (out) {
      out.writeByte(kind);
      if (kind != 'U') {
        out.writeInt(seq);
      }
      out.writeShort(rid);
      if (kind == 'Q') {
        out.writeShort(setId);
        out.writeShort(isix);
        out.writeLong(resubmitNo);
        out.writeUTF(name);
      } else if (kind == 'A') {
        out.writeInt(complCode);
      }
      out.writeInt(data.length);
      out.write(data);
      out.flush();
    }
  }
}
