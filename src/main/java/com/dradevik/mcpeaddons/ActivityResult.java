package com.dradevik.mcpeaddons;

import android.content.Intent;

public class ActivityResult {

    public ActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
