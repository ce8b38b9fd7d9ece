package com.evribex.timerstopwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TimerFragment extends Fragment {

    private View header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.timers, container, false);
        header = root.findViewById(R.id.TimersHeader);
        applyHeaderColor();
        return root;
    }

    void applyHeaderColor() {
        if (header != null) {
            header.setBackgroundColor(SettingsStore.getInt(requireContext(), "HeaderColor", 0xFF558B2F));
        }
    }
}
