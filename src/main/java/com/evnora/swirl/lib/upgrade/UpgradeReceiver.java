/*
 * Reacts to any broadcast whose data string contains "swirl" by posting, at most once, a
 * notification that opens the Upgrade screen. onReceive first checks that the separate pro package
 * is absent, then asks shouldInviteToUpgrade. That method both decides and records the invitation
 * in the app preferences, so later broadcasts are skipped. Any failure is logged instead of
 * propagating out of the receiver.
 */
package com.evnora.swirl.lib.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;

import java.util.Calendar;
import java.util.GregorianCalendar;

import mX6LGwx.PackageHelper;

public class UpgradeReceiver extends BroadcastReceiver
{
    /**
     * App-preference key whose presence means an invitation was already made. Only its null check
     * decides anything, apart from a debug log.
     */
    private static final String UPGRADE_INVITE  = "com.evnora.swirl.upgradeInvite";
    
	@Override
	public void onReceive(Context pContext, Intent pIntent)
	{
		try
		{
			// The null check comes first because getDataString can return null, and contains would
			// then throw.
			if (pIntent.getDataString() != null && pIntent.getDataString().contains("swirl"))
			{
			    // Because of short-circuit evaluation, shouldInviteToUpgrade, which writes its
			    // marker, runs only when the pro package is absent.
			    if (!isProInstalled(pContext) && shouldInviteToUpgrade(pContext))
			    {
			        NotificationManager lNotifMgr = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
			        Notification lNotification = new Notification(R.drawable.icon72, null, System.currentTimeMillis());
			        // Auto-cancel removes the notification once the user taps it.
			        lNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			        
			        Intent lInt = new Intent(pContext.getApplicationContext(), Upgrade.class);
			        // An activity started from a non-activity context needs
			        // FLAG_ACTIVITY_NEW_TASK.
			        lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        
			        PendingIntent pendingIntent =  
			        	    PendingIntent.getActivity(pContext.getApplicationContext(), 0, lInt, 0);
			        
				    lNotification.setLatestEventInfo(pContext.getApplicationContext(), 
				    		"Swirl Pro Invitation", 
				    		"One-time invitation to upgrade.", 
				    		pendingIntent);
				    
			        final SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(pContext.getApplicationContext());
			        // This marker goes to the default shared preferences, keyed by the Upgrade
			        // class name. It is separate from the UPGRADE_INVITE entry that
			        // shouldInviteToUpgrade checks.
			        lPrefs.edit().putString(Upgrade.class.getCanonicalName(), "20101124").commit();
			        
			        lNotifMgr.notify(55, lNotification);
			    }
			}
			else
			    Log.d(this.getClass().getSimpleName(), "--> non Swirl install");
		}
		catch (Throwable t)
		{
			// Catching Throwable keeps any error, including one from the notification calls, from
			// escaping onReceive; it is only logged.
			Log.e(this.getClass().getSimpleName(), t.toString());
		}
	}
	
    /**
     * Returns true only when PackageHelper.getPackageInfo returns non-null without throwing. Any
     * exception counts as not installed.
     */
    private boolean isProInstalled(Context pContext)
    {
        boolean isPro = false;

        try
        {
            PackageInfo pInfo = PackageHelper.getPackageInfo(pContext.getPackageManager(),
                    "com.evnora.swirl.pro", PackageManager.GET_META_DATA);
            if (pInfo != null)
                isPro = true;
        }
        catch (Exception e)
        {
        }
        return isPro;
    }
    
    /**
     * Returns true at most once. That happens only when no UPGRADE_INVITE value is stored and the
     * cutoff in lEndCal is still after now. It then stores the current Calendar's string form, so
     * every later call takes the else branch. For example, a first call before the cutoff returns
     * true, and the next call returns false.
     */
    private boolean shouldInviteToUpgrade(Context pContext)
    {
        String lUpgradeInvitation = pContext.getSharedPreferences(SwirlHome.PREF_NAME, 0).getString(UPGRADE_INVITE, null);
        boolean invite = true;
        
        Calendar lEndCal = GregorianCalendar.getInstance();
        lEndCal.set(2011, 0, 31);   // January 31, 2011
        
        Calendar lTodayCal = GregorianCalendar.getInstance();
        if (lUpgradeInvitation == null && lEndCal.after(lTodayCal))
        {
            Log.d(this.getClass().getSimpleName(), " --> Inviting User to upgrade");
            
            SharedPreferences settings = pContext.getSharedPreferences(SwirlHome.PREF_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(UPGRADE_INVITE, lTodayCal.toString());
            editor.commit();
            invite = true;
        }
        else
        {
            Log.d(this.getClass().getSimpleName(), " --> Skipping invitation to upgrade: " + lUpgradeInvitation + ", " + lTodayCal + ", " + lEndCal );
            invite = false;
        }
        
        return invite;
    }
}
