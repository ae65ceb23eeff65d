/*
 * Gets one id that other apps on the device also report, so the same id survives across installs
 * of apps that take part. sync either answers from the app's own preferences at once or starts a
 * chain over every service that handles ACTION. In the chain, askNextService binds one service,
 * and onServiceConnected reads its reply and calls askNextService again. The shared iterator and
 * answers map carry the state from one callback to the next. The chain always ends in finish,
 * which stores the chosen id and sends it to Unity.
 */
package com.if2.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Finds the device id that the apps on this device share: asks each installed device-id service in
 * turn, keeps the id most of them answer, else makes a new one, stores it for
 * IronForce2OpenUDIDService and sends it to Unity's StateController.ReciveUUID.
 */
public class OpenUDID_manager implements ServiceConnection
{
	/**
	 * The same preferences file and key are read in sync and written in finish, so a stored id
	 * ends every later round before any service is bound.
	 */
	static final String PREFS_NAME = "IronForce2OPENUDIDPREFS";
	static final String PREF_KEY = "IronForce2OPENUDID";
	static final String ACTION = "org.OpenUDID.GETUDID";
	private static final String LOG_TAG = "OpenUDID";

	private final Context context;
	/**
	 * Shared by every callback of one round; each next() moves past a service for good, so no
	 * service is asked twice in a round.
	 */
	private final Iterator<ResolveInfo> services;
	/**
	 * Maps each id to how many services returned it; finish picks the key with the largest count.
	 */
	private final Map<String, Integer> answers = new HashMap<String, Integer>();
	private final Random random = new Random();

	private OpenUDID_manager(Context context, List<ResolveInfo> services)
	{
		this.context = context;
		this.services = services.iterator();
	}

	public static void sync(Context context)
	{
		String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_KEY, null);
		if (stored != null)
		{
			UnityPlayer.UnitySendMessage("StateController", "ReciveUUID", stored);
			return;
		}
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(ACTION), 0);
		// Returns at once; the result reaches Unity later, from onServiceConnected or directly
		// from finish if nothing can be bound.
		new OpenUDID_manager(context, services).askNextService();
	}

	private void askNextService()
	{
		// A bind that returns false moves straight on to the next service; an empty list falls
		// through to finish, which makes a fresh UUID.
		while (services.hasNext())
		{
			ResolveInfo info = services.next();
			Intent intent = new Intent(ACTION);
			// An explicit component makes the bind reach this one service rather than any that
			// matches the action.
			intent.setComponent(new ComponentName(info.serviceInfo.applicationInfo.packageName, info.serviceInfo.name));
			if (context.bindService(intent, this, Context.BIND_AUTO_CREATE))
			{
				return;
			}
		}
		finish();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		if (service != null)
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				// A random nonce: only a reply that echoes it back has its id counted, so a
				// service that writes a different first int adds no vote.
				int question = random.nextInt();
				data.writeInt(question);
				service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				// The service echoes the int first, then gives its id
				if (reply.readInt() == question)
				{
					String id = reply.readString();
					if (id != null)
					{
						Integer count = answers.get(id);
						answers.put(id, count == null ? 1 : count + 1);
					}
				}
			}
			catch (RemoteException e)
			{
				Log.w(LOG_TAG, "No answer from " + name, e);
			}
			finally
			{
				data.recycle();
				reply.recycle();
			}
		}
		// Unbinding before asking the next service keeps at most one binding open. A null binder
		// also lands here, so the round still moves on.
		context.unbindService(this);
		askNextService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	}

	/**
	 * Keeps the first entry with a strictly larger count, so a tie goes to whichever id the
	 * HashMap yields first. Example: {A=2, B=1} gives A, and an empty map gives a new random UUID.
	 */
	private void finish()
	{
		String id = null;
		int most = 0;
		for (Map.Entry<String, Integer> answer : answers.entrySet())
		{
			if (answer.getValue() > most)
			{
				most = answer.getValue();
				id = answer.getKey();
			}
		}
		if (id == null)
		{
			id = UUID.randomUUID().toString();
		}
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// apply writes in the background; the value in memory is what the next sync reads.
		preferences.edit().putString(PREF_KEY, id).apply();
		UnityPlayer.UnitySendMessage("StateController", "ReciveUUID", id);
	}
}
