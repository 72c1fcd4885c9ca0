/*
 * Builds the app's four prompt dialogs as static helpers, each taking the activity to attach to
 * and showing the dialog at once. rateApp and buyPro have a positive button that starts an
 * ACTION_VIEW intent on a market URI, pointing at this app's own listing or at the pro package's,
 * plus a cancel button. thanksBuyPro and infoAlternativeMethod show only a single dismiss button.
 * The helpers keep no state, so whether and how often a dialog appears is decided by the callers,
 * which record that in their own preferences.
 */
package org.syvivia.donotsleep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class Dialogs {

    /**
     * myActivity is final because the click listener captures it to start the store intent when
     * the button is pressed.
     */
    public static void rateApp( final Activity myActivity )
    {
        // Rate our app
        final AlertDialog.Builder dialogRate = new AlertDialog.Builder( myActivity );
        dialogRate.setTitle( R.string.rate_app );
        dialogRate.setMessage( R.string.rate_app_message );
        dialogRate.setCancelable( true );
        dialogRate.setPositiveButton(
                R.string.rate,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        // The market scheme hands the URI to whichever app on the device handles
                        // store links for this package name.
                        Uri uri = Uri.parse( "market://details?id=org.syvivia.donotsleep" );
                        myActivity.startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
                    }
                }
        );
        dialogRate.setNegativeButton(
                R.string.cancel_label_sad,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                    }
                }
        );
        dialogRate.create().show();
    }

    /**
     * Same shape as rateApp, but the positive button points at the separate pro package rather
     * than this one.
     */
    public static void buyPro( final Activity myActivity )
    {
        final AlertDialog.Builder dialogBuyPro = new AlertDialog.Builder( myActivity );
        dialogBuyPro.setTitle( R.string.buy_pro );
        dialogBuyPro.setMessage( R.string.buy_pro_message );
        dialogBuyPro.setCancelable( true );
        dialogBuyPro.setPositiveButton(
                R.string.buy,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        Uri uri = Uri.parse( "market://details?id=org.syvivia.donotsleeppro" );
                        myActivity.startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
                    }
                }
        );
        dialogBuyPro.setNegativeButton(
                R.string.cancel_label_sad,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        dialog.cancel();
                    }
                }
        );
        dialogBuyPro.create().show();
    }

    /**
     * Has only a negative-position button, so its single button sits where a cancel button would.
     */
    public static  void thanksBuyPro(Activity activity){
        final AlertDialog.Builder dialogThanks = new AlertDialog.Builder(activity);
        dialogThanks.setTitle( R.string.thanks );
        dialogThanks.setMessage( R.string.thanks_buy_pro_message );
        dialogThanks.setCancelable( true );
        dialogThanks.setNegativeButton(
                R.string.youre_welcome,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                    }
                }
        );
        dialogThanks.create().show();
    }

    /**
     * Explains the alternative method; Main shows it once, on the first start on API 23 or later.
     */
    public static  void infoAlternativeMethod(Activity activity){
        final AlertDialog.Builder dialogInfo = new AlertDialog.Builder(activity);
        dialogInfo.setTitle(R.string.alternative_method);
        dialogInfo.setMessage( R.string.alternative_method_info );
        dialogInfo.setCancelable( true );
        dialogInfo.setNegativeButton(
                R.string.youre_welcome,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                    }
                }
        );
        dialogInfo.create().show();
    }
}
