/*
 * Keeps a capped list of automatic measurement items, each a channel index plus a measurement
 * type, and fills in their results from the native measurement library. measureAll first pushes
 * each referenced channel's samples, sample interval, full scale and level to the native side. It
 * then reads one raw result per item and turns it into display text according to the item's type.
 * saveItems and restoreItems keep a second list of copies, so the item set can be swapped out and
 * later brought back. Two single-shot helpers compute peak-to-peak and wave center directly from a
 * channel's current samples.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.FrequencyFormatter;
import com.garnovo.ht6000api.format.TimeFormatter;
import com.garnovo.ht6000api.format.VoltsScale;
import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.AutomeasureItem;
import com.garnovo.ht6000api.ht6000.AutomeasureType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Automatic measurement.
 */
public final class AutoMeasure
{
  private GarnovoDevice device = null;
  private int channelIndex = 0;
  private int handle = 0;
  /**
   * A copy-on-write list lets measureAll iterate over a snapshot while items are added or removed,
   * without a ConcurrentModificationException.
   */
  private List items = new CopyOnWriteArrayList();
  private List savedItems = new CopyOnWriteArrayList();
  private int bitDepth, maxCode, minCode;

  /**
   * Gets the measurement items.
   *
   * @return Measurement items.
   */
  final List getItems()
  {
    return this.items;
  }

  public final void setChannelIndex(int channelIndex)
  {
    this.channelIndex = channelIndex;
  }

  /**
   * Measures peak-to-peak value of a wave array.
   *
   * @param channelIndex Index of the channel.
   * @return -1 on error, otherwise Vpp code.
   */
  final int measureVpp(int channelIndex)
  {
    // Any index outside the device's channel array gives -1 instead of an exception; otherwise the
    // native call sees only the first getValidLength() samples.
    if (channelIndex < 0) return -1;
    if (channelIndex > device.getChannels().length - 1) return -1;

    Channel ch = device.getChannels()[channelIndex];
    return GarnovoNative.ht_measure_calc_vpp(ch.getSamples(), ch.getValidLength());
  }

  /**
   * Measures the wave center of a wave array.
   *
   * @return -1 on error, otherwise wave center code.
   */
  final int measureCenter(int channelIndex)
  {
    // Same bounds rule as measureVpp: an index outside the channel array gives -1.
    if (channelIndex < 0) return -1;
    if (channelIndex > device.getChannels().length - 1) return -1;

    Channel ch = device.getChannels()[channelIndex];
    return GarnovoNative.ht_measure_calc_wave_center(ch.getSamples(), ch.getValidLength());
  }

  static int readPeriodCount(int channelIndex){
    // Reads the native PeriodCount result slot for this channel and truncates the double to an
    // int.
    return (int) GarnovoNative.ht_automeasure_result(channelIndex, AutomeasureType.PeriodCount.ordinal());
  }

  /**
   * Initializes the measurement library for 8 bit samples.
   *
   * @param handle      The handle of device.
   */
  AutoMeasure(GarnovoDevice device, int handle, int bitDepth, int maxCode, int zeroVoltCode)
  {
    this.device = device;
    this.handle = handle;

    this.bitDepth = 8;
    this.maxCode = 256-1;
    this.minCode = 0;

    // The native library is set up for this handle with 8-bit sample codes spanning 0 to 0xff,
    // matching the fields assigned just above.
    GarnovoNative.ht_measure_init(handle, 8, 0xff, 0);
  }

  static void updateMeasureChannel(Channel channel, int channelIndex, double timePerSample)
  {
    // Full scale is derived from volts/division and probe attenuation, and it is passed to the
    // native side together with the samples, valid length, sample interval and channel level.
    double fullScale = VoltsScale.getFullScale(channel.getVoltsPerDivision(), channel.getAttenuationFactor());

    GarnovoNative.ht_measure_update_channel(
            channelIndex,
        channel.getSamples(),
        channel.getValidLength(),
        timePerSample,
        fullScale, channel.getLevel());
  }

  /**
   * Adds the item to the measurement list.
   */
  public final void addItem(AutomeasureItem item)
  {
    if (item == null) return;
    // When the list already holds the maximum, the oldest item at index 0 is dropped first, so the
    // list behaves as a fixed-size queue; adding the same channel and type twice keeps both
    // entries.
    if (this.items.size() == GarnovoSdk.MAX_AUTO_MEASURE_NUMBER)
    {
      items.remove(0);
    }
    this.items.add(item);
  }

  /**
   * Adds a measurement of the given type on the current channel.
   */
  final void addMeasurement(AutomeasureType type)
  {
    // Uses the channel chosen by setChannelIndex at the time of the call; a later channel change
    // does not move existing items.
    addItem(new AutomeasureItem(channelIndex, type));
  }

  /**
   * Gets current channel index for automeasurements.
   *
   * @return Channel index.
   */
  public final int getChannelIndex()
  {
    return this.channelIndex;
  }

  public final void clearItems()
  {
    this.items.clear();
  }

  final void saveItems()
  {
    if (this.items == null) return;
    if (this.savedItems == null ) return;

    savedItems.clear();
    // New AutomeasureItem objects carry only the channel index and type, so saved entries hold no
    // results and do not see later result updates on the live items.
    for (AutomeasureItem item : (List<AutomeasureItem>) this.items)
    {
      AutomeasureItem newItem = new AutomeasureItem(item.channelIndex, item.automeasureType);
      this.savedItems.add(newItem);
    }
  }

  final void restoreItems()
  {
    if (this.items == null) return;
    if (this.savedItems == null ) return;

    // The live list is rebuilt from fresh copies, so the two lists never share item objects, even
    // after repeated restores.
    this.items.clear();
    for (AutomeasureItem item : (List<AutomeasureItem>) this.savedItems)
    {
      AutomeasureItem newItem = new AutomeasureItem(item.channelIndex, item.automeasureType);
      this.items.add(newItem);
    }
  }

  public final void measureAll()
  {
      //Update channel and other parameters
      List distinctChannels = new ArrayList();
      // Distinct channel indices are collected in first-seen order; items on channels 2, 0, 2 give
      // {2, 0}, so each channel is pushed to the native side only once.
      for (AutomeasureItem item : (List<AutomeasureItem>) this.items)
      {
        Integer channel = item.channelIndex;
        if (!distinctChannels.contains(channel))
        {
          distinctChannels.add(channel);
        }
      }
      int[] channels = null;
      if (distinctChannels.isEmpty())
      {
        channels = null;
      } else
      {
        channels = new int[distinctChannels.size()];
        int p = 0;
        for (; p < distinctChannels.size(); p++)
        {
          channels[p] = (Integer) distinctChannels.get(p);
        }
      }

      // With no items there is nothing to update or read, so the method returns before touching
      // the device.
      if (channels == null)
      {
        return;
      }

      for (int ch : channels)
      {
        // Out-of-range channels are skipped here, as in the result loop below.
        if (ch > device.getChannels().length - 1 || ch < 0)
          continue;
        updateMeasureChannel(device.getChannels()[ch], ch, device.getTimePerSample());
      }

      // texts and unscaled results
      for (AutomeasureItem item : (List<AutomeasureItem>) this.items)
      {
        // The raw result is stored before the range check, so an item on a channel index the
        // device lacks still gets dbResult but keeps its previous simpleResult.
        double dbResult = GarnovoNative.ht_automeasure_result(item.channelIndex, item.automeasureType.ordinal());
        item.dbResult = dbResult;

        if(item.channelIndex > device.getChannels().length -1 || item.channelIndex < 0)
          continue;

        Channel ch = device.getChannels()[item.channelIndex];
        AttenuationFactor attenuationFactor = ch.getAttenuationFactor();

        // The first pass picks a formatter by type: voltage-like values go through the
        // current-probe check, ratio types become whole percentages, timing types use time units
        // and Freq uses frequency units.
        switch (item.automeasureType)
        {
          case Vmax:
          case Vmin:
          case Vtop:
          case Vbase:
          case Vmid:
          case Vrms:
          case Vamp:
          case Vmean:
          case Vcmean:
          case Vpp:
            item.simpleResult = SignalMath.formatAttenuated(dbResult, attenuationFactor,2);
            break;
          case Vpre:
          case Vover:
          case PositiveDuty:
          case NegativeDuty:
            // A negative result means no valid value; otherwise the fraction is truncated to a
            // percentage, so 0.257 shows as 25%.
            item.simpleResult = dbResult < 0 ? "****" : String.format(Locale.ENGLISH, "%d%%", (int) (dbResult * 100));
            break;
          case Period:
          case RiseT:
          case FallT:
          case NegativePulseWidth:
          case PositivePulseWidth:
            item.simpleResult = TimeFormatter.formatTime(dbResult);
            break;
          case Freq:
            item.simpleResult = FrequencyFormatter.formatFrequency(dbResult);
            break;
          default:
            break;
        }

        // The second pass overrides the text for invalid results: negative values become ****, and
        // rise or fall times at or below zero are shown as less than one sample interval.
        switch (item.automeasureType)
        {
          case Vover:
          case Vpre:
            if (dbResult < 0)
            {
              item.simpleResult="****";
            }
          case Freq:
          case PositivePulseWidth:
          case Period:
          case NegativePulseWidth:
          case PositiveDuty:
          case NegativeDuty:
            if (dbResult < 0)
            {
              item.simpleResult="****";
            }
            break;
          case FallT:
          case RiseT:
            if (dbResult <= 0)
            {
              item.simpleResult = String.format("< %s",TimeFormatter.formatTime(device.getTimePerSample()));
            }
            break;
          case Vmax:
          case Vamp:
          case Vbase:
          case Vcmean:
          case Vmean:
          case Vmid:
          case Vmin:
          case Vpp:
          case Vrms:
          case Vtop:
            break;
        }
        // A disabled channel hides its text after both passes have run, though its dbResult is
        // still kept.
        if (!ch.isEnabled()) item.simpleResult = "****";
      }
  }
}
