/*
 * A growable byte buffer used in two ways. Built with a size, it reserves four header bytes,
 * appends varints and length-prefixed UTF-8 strings, and getData fills in the total length as a
 * big-endian header. Built from a received payload, it reads the same encodings from position 0
 * onward, throwing on any read past the end.
 */
package dranozo.sdk.streamconnection;

import dranozo.sdk.GCException;
import dranozo.sdk.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import lombok.SneakyThrows;

@SuppressWarnings("WeakerAccess")
public class GCMessage {
  private static Log log = new Log("GCMessage");
  private int pos;
  private byte[] data;

  GCMessage(int size){
    data = new byte[size];
    pos = 4;
  }

  /**
   * When full, the array grows to pos plus its length, doubling it.
   */
  private void setByte(long v){
    if(pos>= data.length){
      byte[] newData = new byte[pos+data.length];
      System.arraycopy(data,0,newData,0,pos);
      data = newData;
    }
    data[pos++] = (byte)(v&0xFF);
  }

  /**
   * Writes pos, header included, into the first four bytes, then trims the array to that length;
   * 10 payload bytes give pos 14 and header 00 00 00 0E.
   */
  byte[] getData(){
    int nPos = pos;
    pos = 0;
    int len = nPos;
    while(pos<4){
      setByte((len&0xFF000000)>>24);
      len <<= 8;
    }
    pos = nPos;

    if(nPos != data.length) {
      data = Arrays.copyOfRange(data,0, nPos);
    }
    return data;
  }

  @SneakyThrows
  byte[] readBytes(){
    int length = (int)readInt();
    if(pos+length>data.length)
      throw new GCException("Unexpected EOF while reading bytes of length "+length+" from buffer at "+pos+" (Total of "+data.length+" bytes available)", null);
    byte[] rc = new byte[length];
    System.arraycopy(data,pos,rc,0,length);
    pos += length;
    return rc;
  }

  @SneakyThrows
  long readInt() {
    int i=0;
    long rc = 0;
    while (true) {
      if (pos + 1 > data.length) {
        throw new GCException("Unexpected EOF while reading byte " + i + " of int from buffer at " + pos + " (Total of " + data.length + " bytes available)", null);
      }
      long next = (data[pos++]&0xFF);
      if (next < 128) {
        if (i > 9 || i == 9 && next > 1) {
          throw new GCException("Overflow in var-length int", null);
        }
        return (rc | next << (7 * i));
      }
      rc |= (next & 0x7F) << (7 * i++);
    }
  }

  @SneakyThrows
  String readString(){
    long length = readInt();
    if(pos+length>data.length)
      throw new GCException("Unexpected EOF while reading String of length "+length+" from buffer at "+pos+" (Total of "+data.length+" bytes available)", null);
    String rc = "";
    try {
      rc = new String(data, pos, (int)length, "UTF-8");
    }catch(UnsupportedEncodingException e){
      throw new GCException("Unable to decode string of length "+length+" from buffer at "+pos+" (Total of "+data.length+" bytes available)", e);
    }
    pos+=length;
    return rc;
  }

  int size() {
    return pos;
  }

  /**
   * The unsigned shift makes negatives end after ten bytes: -1 becomes nine FF bytes and then 01.
   */
  public void writeInt(long v){
    while(v<0 || v>=128){
      setByte(0x80 | v);
      v >>>= 7;
    }
    setByte(v);
  }

  /**
   * The byte length, not the character count, precedes the UTF-8 bytes.
   */
  public void writeString(String v){
    try {
      byte[] bytes = v.getBytes("UTF-8");
      writeInt(bytes.length);
      for (byte c : bytes)
        setByte(c);
    }catch(UnsupportedEncodingException e){
      log.info("Unable to encode string '"+v+"' as UTF-8");
    }
  }

  GCMessage(byte[] data) {
    this.data = data;
    this.pos = 0;
  }
}
