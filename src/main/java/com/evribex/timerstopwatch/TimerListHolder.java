/*
 * Holds the one shared list of timer rows, each a map from column-style names to values.
 */
package com.evribex.timerstopwatch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The in-memory timer list, shared by the timer screen, the timer service and the boot restore.
 */
public final class TimerListHolder {

    public static ArrayList<HashMap<String, Object>> timersList = new ArrayList<>();
}
