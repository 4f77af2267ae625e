/*
 * Reports the aac and m4a extensions, and each create call returns a new AacDecoder built with
 * null.
 */
package app.trim.list;

public class AacDecoderFactory implements Decoder.DecoderFactory {

  @Override
  public String[] getSupportedExtensions() {
    return new String[]{"aac", "m4a"};
  }

  @Override
  public Decoder create() {
    return new AacDecoder(null);
  }
}
