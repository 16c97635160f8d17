package com.garnovo.ht6000api;

import com.garnovo.ht6000api.ht6000.TriggerSlope;
import com.garnovo.ht6000api.ht6000.TriggerSweep;

/**
 * Trigger settings.
 */
public final class TriggerSettings
{
  private int position = 0;
  private int level = 0;
  private int source = 0;
  private float positionPercent = 0f;
  int triggerChannel = 0;
  TriggerSweep sweep = TriggerSweep.Auto;

  private TriggerSlope slope = TriggerSlope.Rising;


  /**
   * Gets the horizontal position(0-100) of trigger.
   *
   * @return Returns the position of trigger.
   */
  public final int getPosition()
  {
    return position;
  }

  public final void setPositionPercent(float pos)
  {
    // Percent form: only the range is checked; the value is stored separately from the integer
    // position.
    if (pos < 0 || pos > 100)
    {
      throw new IllegalArgumentException("Horizontal trigger position not in range[0..100]: " + pos);
    }
    positionPercent = pos;
  }

  /**
   * Sets the horizontal position(0-100) of trigger.
   *
   * @param position Horizontal position(0-100) of trigger.
   */
  public final void setPosition(int position)
  {
    // Both bounds are inclusive; out-of-range values throw and leave the position as it was.
    if (position < 0 || position > 100)
    {
      throw new IllegalArgumentException("Horizontal trigger position not in range[0..100]: " + position);
    }
    this.position = position;
  }

  /**
   * Sets the trigger edge slope of a channel.The default value is Rising.
   *
   * @param slope The trigger edge slope of a channel.
   */
  public final void setSlope(TriggerSlope slope)
  {
    // Null is not rejected and is stored as given.
    this.slope = slope;
  }

  public final float getPositionPercent()
  {
    return positionPercent;
  }

  public final void setLevel(int level)
  {
    this.level = level;
  }

  public final int getLevel()
  {
    return level;
  }

  public final void setSource(int source)
  {
    this.source = source;
  }

  public final TriggerSlope getSlope()
  {
    return slope;
  }

  public final int getSource()
  {
    return source;
  }

  TriggerSettings()
  {
  }
}
