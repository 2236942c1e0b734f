package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.content.res.Resources;

public class Email30132 {

    public Email30132() {
    }

    /**
     * Starts an e-mail using the address, subject and text from the resources.
     *
     * @param context The context to use
     */
    public void runIntent(Context context) {
        // Strings come from the application context's resources, but the original context starts
        // the e-mail.
        Resources r = context.getApplicationContext().getResources();
        EmailSender.sendEmail(context,r.getString(R.string.Email30132_address),r.getString(R.string.Email30132_subject),r.getString(R.string.Email30132_text));
    }
}
