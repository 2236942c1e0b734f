package com.mivorio.dev665279.app946753;

import android.widget.Toast;

final class Radio255336$18 implements Runnable {
    final Radio255336 radio;

    Radio255336$18(Radio255336 r) {
        radio = r;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
