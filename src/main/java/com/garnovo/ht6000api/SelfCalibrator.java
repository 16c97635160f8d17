/*
 * Finds the channel-offset PWM values that put the ADC at codes 0 and 255, for each requested
 * channel and each pairing of three volts/division and three time base settings, and writes them
 * into the device's mathBuffer. start() needs indices from setChannelIndices. After that, each
 * step() call reads the channel's current samples and makes one move of a binary search over the
 * PWM range 10000 to 60000. For each setting, two searches find the PWM giving mean code 10 and
 * then mean code 245, and the two points are extrapolated to codes 0 and 255. After the last
 * setting of the last channel, the device returns to defaults, capture restarts and the end is
 * notified; stop() aborts in a similar way but does not restart capture.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

final class SelfCalibrator
{
  private GarnovoDevice device = null;
  private boolean running = false;

  private TimeBase[] timeBases = null;
  private VoltsPerDivision[] voltsPerDivs = null;
  private int[] channelIndices = null;

  private int channelCursor = 0;
  private int timeBaseIndex = 0, voltsIndex = 0;
  /**
   * True while searching for the code-10 point of the current setting, false while searching for
   * the code-245 point.
   */
  private boolean halfPhase=false;
  /**
   * Inclusive search bounds, plus the last midpoint that was computed.
   */
  private int pwmLow = 0, pwmHigh = 0, pwmMid = 0;
  /**
   * PWM found for code 10, held until the code-245 search of the same setting finishes.
   */
  private int lastPwm = 0;

  // Target ADC level of the current phase: 10 for the first phase, 245 for the second.
  private static int getTargetLevel(boolean firstPhase)
  {
    return firstPhase? 0x0A:0xF5;
  }

  private void resetPwmRange()
  {
    // Both phases search the same window, so the first midpoint tried is 35000.
    pwmLow = 10000;
    pwmHigh = 60000;
  }

  private void applyChannelSettings()
  {
    int chIdx = channelIndices[channelCursor];
    // Only the channel being calibrated stays enabled; callers follow this with
    // device.updateSettings().
    for (Channel ch : device.getChannels()) {
      ch.setEnabled(false);
    }
    Channel channel = device.getChannels()[chIdx];
    channel.setEnabled(true);
    channel.setVoltsPerDivision(voltsPerDivs[voltsIndex]);

    device.setTimeBase(timeBases[timeBaseIndex]);
  }

  final void setChannelIndices(int[] indices)
  {
    // An array longer than the channel count, or one holding an index past the last channel, is
    // ignored and the previous indices stay; an accepted array is kept by reference.
    if (indices.length > device.getChannels().length) return;
    for (int i: indices)
    {
      if (i>device.getChannels().length-1) return;
    }
    channelIndices = indices;
  }

  private void applyPwm()
  {
    int pwm = computePwmMid();
    int channelIndex = channelIndices[channelCursor];
    device.setChannelOffset(pwm, channelIndex);
  }

  private int computePwmMid()
  {
    // Computed as low plus half the span; the result is also cached in pwmMid.
    pwmMid = pwmLow + (pwmHigh - pwmLow) / 2;
    return pwmMid;
  }

  private final String tag="SelfCalibration";

  final boolean isRunning()
  {
    return running;
  }

  final void start()
  {
    if (channelIndices == null) return;
    if (channelIndices.length <=0) return;

    timeBaseIndex = 0;
    voltsIndex = 0;
    halfPhase=true;
    channelCursor = 0;

    resetPwmRange();

    // Defaults come first, then the first channel, volts/division and time base, and all of them
    // are pushed to the device before the first PWM is applied.
    device.loadDefaultSettings();
    applyChannelSettings();
    device.updateSettings();

    applyPwm();

    running = true;
  }

  final void step()
  {
    if (!running) return;

    Channel ch = device.getChannels()[channelIndices[channelCursor]];
    short[] samples = ch.getSamples();

    // Mean of the valid samples using integer division; a valid length of zero throws
    // ArithmeticException.
    int sum = 0;
    for (int i = 0; i < ch.getValidLength(); i++)
    {
      sum += samples[i];
    }
    int avg = sum / ch.getValidLength();
    String.format("当前折半范围：[%d,%d]，PWm：%d, avg：%d，目标值：%d, ========", pwmLow, pwmHigh, computePwmMid(), avg, getTargetLevel(halfPhase));

    int target = getTargetLevel(halfPhase);
    // The search continues while the mean misses the target and the window is non-empty; the code
    // treats a higher PWM as raising the mean, so a mean above target moves the upper bound below
    // the midpoint.
    if (avg != target && pwmHigh > pwmLow)
    {
      if (avg > target)
      {
        pwmHigh = computePwmMid() - 1;
      } else
      {
        pwmLow = computePwmMid() + 1;
      }
    } else
    {
      // A match or an exhausted window accepts the current midpoint: the first phase only records
      // it, and the second phase turns both points into stored results.
      if(halfPhase) lastPwm = computePwmMid();

      else {
        int pwm=computePwmMid();
        // Linear extrapolation from the two measured points (ADC 10 at lastPwm, ADC 245 at pwm) to
        // the offsets for ADC 0 and 255. Example: lastPwm 20000, pwm 40000 gives min about 19149 and
        // max about 41064.
        int min=SignalMath.mapToInt(0,getTargetLevel(true), getTargetLevel(false), lastPwm,pwm);
        int max=SignalMath.mapToInt(255,getTargetLevel(true), getTargetLevel(false), lastPwm,pwm);

        int timebaseOffset=0, voltDivOffset=0;
        TimeBase tb = timeBases[timeBaseIndex];
        VoltsPerDivision voltDiv = voltsPerDivs[voltsIndex];
        voltDivOffset = voltDiv.ordinal();

        // Time bases with ordinal up to 6 use slot pair 0, ordinal 7 uses pair 2, and later ones
        // use pair 4.
        if (tb.ordinal() <= 6) {
          timebaseOffset = 0;
        } else if (tb.ordinal() == 7) {
          timebaseOffset = 2;
        } else {
          timebaseOffset = 4;
        }
        int pos;
        if(!halfPhase) {
          // Each channel owns 144 entries and each volts/division ordinal 12; for example, channel
          // 1, volts ordinal 2 and time base ordinal 8 give 144 + 24 + 4 + 1 = 173, so min lands
          // at 172 and max at 173.
          pos = channelIndices[channelCursor]*12*12 + voltDivOffset*12 + timebaseOffset+1;
        }else {
          pos = channelIndices[channelCursor]*12*12 + voltDivOffset*12 + timebaseOffset;
        }
        device.mathBuffer[pos] = (short) max;
        device.mathBuffer[pos -1] = (short) min;

        String.format("找到零电平值 %d 对应的 PWM 值：%d，存储位置：%d，电压挡位：%s，时基：%s", 0x00, min,pos-1,voltsPerDivs[voltsIndex],timeBases[timeBaseIndex]);
        String.format("找到零电平值 %d 对应的 PWM 值：%d，存储位置：%d，电压挡位：%s，时基：%s", 0xFF, max,pos,voltsPerDivs[voltsIndex],timeBases[timeBaseIndex]);
      }

      VoltsPerDivision volts = voltsPerDivs[voltsIndex];
      VoltsPerDivision lastVolts = voltsPerDivs[voltsPerDivs.length-1];
      TimeBase timeBase = timeBases[timeBaseIndex];
      TimeBase lastTimeBase = timeBases[timeBases.length-1];
      // Advance order: volts/division first, then the time base with volts reset to the first
      // entry, then the next channel with both reset; every new setting starts again in the
      // code-10 phase.
      boolean lastChannel = (channelCursor == channelIndices.length-1);

      //当前是校准零电平
      if (halfPhase)
      {
        // Moving to the code-245 phase keeps the device settings and only resets the search
        // window.
        halfPhase = false;
        resetPwmRange();
      } else
      {  //非零电平
        //电压挡位处于除最大值之外的所有值？
        if (volts != lastVolts)
        {
         voltsIndex++;
         halfPhase = true;
         resetPwmRange();
          applyChannelSettings();
          device.updateSettings();
        } else //处于最大挡位
        {
          //时间挡位处于最大值
          if (timeBase == lastTimeBase)
          {
            if (lastChannel)
            {
              // On completion, capture restarts, then defaults are restored before the device is
              // notified.
              running = false;
              device.startCapture();
              device.loadDefaultSettings();
              device.updateSettings();
              device.notifySelfCaliEnded();
            } else
            {
              channelCursor++;
              halfPhase = true;
              voltsIndex = 0;
              timeBaseIndex = 0;
             resetPwmRange();
              applyChannelSettings();
              device.updateSettings();
            }
          } else
          {
            timeBaseIndex++;
            voltsIndex = 0;
            halfPhase = true;
           resetPwmRange();
            applyChannelSettings();
            device.updateSettings();
          }
        }
      }
    }

    // After any advance, the current window's midpoint is sent to the current channel, and that
    // midpoint is 35000 after a reset; nothing is sent once the run has finished.
    if (running) applyPwm();
  }


  final void stop()
  {
    // Aborts without writing results for the setting in progress, and unlike the normal finish it
    // does not call startCapture.
    if (!running) return;
    running = false;
    device.loadDefaultSettings();
    device.updateSettings();

    device.notifySelfCaliEnded();
  }

  SelfCalibrator(GarnovoDevice device)
  {
    this.device = device;
    running = false;
    // The calibrated settings are three time bases and three volts/division values, so each
    // channel gets nine combinations.
    timeBases = new TimeBase[]{
            TimeBase.Tdiv200ns,
            TimeBase.Tdiv500ns,
            TimeBase.Tdiv1us
    };
    voltsPerDivs = new VoltsPerDivision[]{
            VoltsPerDivision.Vdiv100mV,
            VoltsPerDivision.Vdiv1V,
            VoltsPerDivision.Vdiv10V
    };
  }
}
