/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. There is no
 * vibrator here: a vibration is only reported on System.err.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
   public static void startVibra(int freq, long duration)
   {
      System.err.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
   }
}
