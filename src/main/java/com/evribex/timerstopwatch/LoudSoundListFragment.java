package com.evribex.timerstopwatch;

public class LoudSoundListFragment extends SoundPickerFragment {
}
