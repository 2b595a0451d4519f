package com.minevan.gnetface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a folder or database task works, so that the process is kept while the screen is
 * away; the screen stops it when it comes back.
 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
