package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.UnitFormatter;
import com.garnovo.ht6000api.format.VoltageFormatter;
import com.garnovo.ht6000api.format.VoltsScale;
import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import java.io.UnsupportedEncodingException;

/**
 * The utility class for numeric math.
 */
public class SignalMath
{
  double voltageScale, voltageOffset;
  int sampleOffset,level;
  short[] shortSamples;
  float[] floatSamples;
  private boolean enabled;

  //region Numeric math

  /**
   * clamps the value to specified range.
   *
   * @return returns clamped value.
   */
  public static float clamp(float value, float min, float max) {
    return Math.min(Math.max(value, min), max);
  }

  /**
   * Remap the value in the original range to the new range.
   */
  public static float remap(float value, float min1,float max1, float min2,float max2)
  {
    // When min1 equals max1 the division gives Infinity or NaN in float; no exception is thrown.
    return min2 + (value - min1) / (max1 - min1) * (max2 - min2);
  }

  /**
   * Maps the value in the range [a1, a2] to the range 0-255.
   */
  public static int toByte(float value, double a1, double a2, int b1, int b2){
    // Only a1 and a2 are used; b1 and b2 have no effect and the output is always scaled to 0..255.
    // Example: 2.5 in [0,5] gives 128.
    return (int) Math.round((value-a1)/(a2-a1)*(0xff-0x00)+0x00);
  }

  /**
   * Remap the value in the original range to the new range.
   */
  public static int mapToInt(float value, float min1,float max1, int min2,int max2)
  {
    // Math.round of a float returns an int, so results clamp at the int range instead of wrapping.
    return Math.round(min2 + (value - min1) / (max1 - min1) * (max2 - min2));
  }

  //endregion

  //region Formatting

  /**
   * Formats a value as current for current probe attenuations, otherwise as voltage.
   */
  public static String formatAttenuated(double dvalue, AttenuationFactor channelAtten,int decimals)
  {
    // The six current-probe attenuations are shown in amperes; all others are formatted as volts.
    if (channelAtten == AttenuationFactor.X10A_CC65 ||
        channelAtten == AttenuationFactor.X100A_CC65 ||
        channelAtten == AttenuationFactor.X100A_CC650 ||
        channelAtten == AttenuationFactor.X1000A_CC650 ||
        channelAtten == AttenuationFactor.X100A_CC1100 ||
        channelAtten == AttenuationFactor.X1000A_CC1100
    )
    {
      return UnitFormatter.formatCurrent(dvalue,decimals);
    } else
    {
      return VoltageFormatter.formatVoltage(dvalue,decimals);
    }
  }

  /**
   * Formats the scale of a volts/division setting for the given attenuation.
   */
  public static String formatVoltsPerDivision(VoltsPerDivision voltsPerDivision, AttenuationFactor channelAtten)
  {
    double fullScale = VoltsScale.getFullScale(voltsPerDivision, channelAtten);
    return formatAttenuated(fullScale, channelAtten,0);
  }

  /**
   * Decodes the string from the UTF-16 byte array
   * with little endian.
   *
   * @param bytes The byte array to decode from.
   * @return Returns the decoded string.
   */
  public static String decodeUtf16(byte[] bytes)
  {
    String decoded=null;
    try
    {
      decoded = new String(bytes, "UTF-16LE");
    } catch (UnsupportedEncodingException e)
    {
      // On failure the exception is printed and null is returned.
      e.printStackTrace();
    }

    return decoded;
  }

  /**
   * Convert the ADC values of a channel to voltage.
   *
   * @param adcValues       Waveform samples to convert.
   * @param voltsPerDiv     Volts/division of the channel which the samples are from.
   * @param channelAtten    Attenuation of the channel which the samples are from.
   * @param channelOffset   ADC offset of the channel which the samples are from.
   * @return the waveform samples as voltage values.
   */
  public static float[] toVolts(short[] adcValues,
                                VoltsPerDivision voltsPerDiv,
                                AttenuationFactor channelAtten,
                                int channelOffset)
  {
    if (adcValues == null)
    {
      return null;
    }
    // Empty input gives null, the same as null input, not an empty array.
    if (adcValues.length <= 0)
    {
      return null;
    }
    float[] result = new float[adcValues.length];
    for (int i = 0; i < adcValues.length; i++)
    {
      short adcValue = adcValues[i];
      // One ADC code equals fullScale/31 volts relative to channelOffset. Example: fullScale 3.1,
      // offset 128, code 138 gives 1.0.
      double volts = (adcValue - channelOffset)
          * (VoltsScale.getFullScale(voltsPerDiv, channelAtten) / 31.0);
      result[i] = (float) volts;
    }
    return result;
  }
  //endregion

  public final void setEnabled(boolean enabled){
    this.enabled = enabled;
  }

  public final boolean isEnabled(){
    return this.enabled;
  }
}
