package com.veldetro.myq.model.devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Two-character serial number prefixes by device family.
 */
public class SerialPrefixes {

    /** Gateway hardware (hubs), as checked in DeviceSelectionFragment ("GW" + prefix). */
    public static List<String> hubPrefixes = Arrays.asList("00", "01", "02", "80", "81");

    /** Wi-Fi garage door openers; no opener prefix is known to the app. */
    public static List<String> wifiOpenerPrefixes = new ArrayList<>();
}
