package com.evribex.timerstopwatch;

import androidx.appcompat.app.AppCompatActivity;

public class BackupActivity extends AppCompatActivity {
}
