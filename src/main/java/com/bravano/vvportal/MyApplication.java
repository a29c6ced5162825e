/*
 * Holds process-wide state that other classes reach through the static instance, so that state
 * exists only after onCreate has run. onCreate creates the Volley request queue, marks tablets and
 * opens the local database.
 */
package com.bravano.vvportal;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Member;

import java.util.concurrent.*;

public class MyApplication extends Application {
    public static MyApplication instance;

    /**
     * There is a single worker thread, so tasks submitted here run one at a time in the order they
     * were submitted.
     */
    public final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public RequestQueue mRequestQueue;

    public boolean isPad;

    public Member member;

    public boolean viewerLoginClickFlag, viewerLoginSuccess, viewerPayClickFlag, viewerPaySuccess, viewerCollBookSuccess;
    public int viewerPayId = -1, viewerCollBookId = -1;

    public int memberId() {
        // Returns -1 while no member is logged in, so local queries then match only rows stored
        // under -1.
        return member == null ? -1 : member.id;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mRequestQueue = Volley.newRequestQueue(this);
        // A smallest width of 600dp or more counts as a pad: 720dp is a pad, 360dp is not.
        isPad = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        DatabaseWorker.init(this);
    }
}
