package com.alertdialogpro;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the AlertDialogPro library, which no package registry serves. It keeps only what the
 * app calls, its Builder and the Builder's chained calls, and hands them on to
 * android.app.AlertDialog.Builder, which does that work.
 */
public class AlertDialogPro {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
