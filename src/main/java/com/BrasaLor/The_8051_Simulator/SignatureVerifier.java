/*
 * Compares the app's own signing certificates with a string resource to decide whether the
 * installed package carries the expected signature.
 */
package com.BrasaLor.The_8051_Simulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureVerifier {

    public static boolean isSignatureValid(Context context) {
        try {
            Signature[] signatures = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;
            boolean isValid = false;

            // Returns true only if there is at least one signature and every one matches. The
            // first mismatch returns false at once, and an empty array leaves isValid false.
            for (Signature signature : signatures) {
                if (signature.toCharsString()
                        .equals(context.getString(R.string.valid_certificate_key))) {
                    isValid = true;
                } else {
                    return false;
                }
            }

            return isValid;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
