package com.mivorio.dev665279.app946753;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be retrieved
 */
final class Radio255335$18 implements Runnable {
    final Radio255335 owner;

    Radio255335$18(Radio255335 radio255335) {
        this.owner = radio255335;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 first, then shows the message as a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
