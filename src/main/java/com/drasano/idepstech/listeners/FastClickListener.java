/*
 * Calls fastClicked on the eighth click when each of the six gaps between the seven clicks before
 * it is at most 1000 ms, for example seven clicks 900 ms apart, although they span 5.4 s.
 */
package com.drasano.idepstech.listeners;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class FastClickListener implements View.OnClickListener {
    private List<Long> timeList = new ArrayList<>();
    @Override
    public void onClick(View v) {
        // The click that runs the check is not recorded, and the list is cleared even when the
        // check fails, so a slow series needs eight fresh clicks.
        if (timeList.size() >= 7) {
            if (isAllowed()) {
                fastClicked();
            }
            timeList.clear();
        }
        else {
            timeList.add(System.currentTimeMillis());
        }
    }
    public abstract void fastClicked();

    private boolean isAllowed(){
        int size = timeList.size();
        for (int i = 0; i < size; i++) {
            if (i + 1 < size) {
                if (timeList.get(i + 1) - timeList.get(i) > 1000) {
                    return false;
                }
            }
        }
        return true;
    }
}
