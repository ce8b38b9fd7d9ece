package com.evribex.timerstopwatch;

public class RingtoneListFragment extends SoundPickerFragment {
}
