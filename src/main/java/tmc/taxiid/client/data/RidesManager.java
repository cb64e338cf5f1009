/*
 * Keeps a client-side cache of taxi rides on a background HandlerThread, polls the server at an
 * interval, and merges each reply into that cache, the ride database and broadcasts to the
 * activity. Requests go out through Utils.doRequest with mMessenger, so their replies return to
 * RidesManagerHandler. That handler deals with single-ride details, final-status confirmations and
 * poll results, and it reschedules the next poll while isPolling is set. The handler thread and
 * outside callers share theseRides (ride id to Ride), activeRides (ids) and pm_ids (push message
 * ids already seen), and updates lock each collection on itself. concatRide lays a partial server
 * ride over a cached one field by field. State can be saved to and restored from a Bundle or an
 * object stream, and each must be read in the order it was written.
 */
package tmc.taxiid.client.data;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.acra.ErrorReporter;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.Ritstatus;
import tmc.taxiid.client.TaxiClientApplication;
import tmc.taxiid.client.Utils;
import tmc.taxiid.client.data.sql.RidesOpenHelper;
import tmc.taxiid.client.parsehandlers.ClientAppPollParseHandler;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

/**
 * Runs as a non-daemon background thread. The constructor stores the instance returned by
 * getInstance, and quit clears it.
 */
public class RidesManager extends HandlerThread
{
	/**
	 * Written first in the saved state. The loaders read pm_ids only when the stored version is 2
	 * or more.
	 */
	private static final long	VERSION	= 2;

	/**
	 * Handler bound to this thread's looper. Every message, whatever its code, ends with
	 * main.updateStatusAll().
	 */
	public class RidesManagerHandler extends Handler
	{
		public RidesManagerHandler(final Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
				// details of a single ride
				case TaxiIDCommunicationService.ACTION_GET_RIDE:
					// An arg1 of 1 is taken as a successful reply. For block and poll replies, any
					// other value reports a network problem instead.
					if (msg.arg1 == 1)
					{
						// The reply carries the ride under "rit". It is merged over the cached
						// copy so that fields the server leaves empty keep their known values.
						Ride ride = (Ride) msg.getData().getSerializable("rit");
						if (ride.status.equals(""))
							Log.d("RidesManager", "no status " + ride.id);
						ride = concatRide(getRide(ride.id), ride);
						if (ride.status.equals(""))
							Log.d("RidesManager", "no status " + ride.id);
						try
						{
							// Any exception from storing is swallowed, so the cache and the
							// broadcasts below still update.
							getApp().getRidesDatabase().addRide(ride);
						}
						catch (Exception e)
						{
						}
						
						// A finished ride leaves the cache. In the database it is kept only if its
						// pickup address and city are both non-empty. For example, a "completed"
						// ride whose embark city is "" is deleted.
						if (isFinished(ride))
						{
							synchronized (theseRides)
							{
								theseRides.remove(ride.id);
							}
							try
							{
								if (ride.embark != null && ride.embark.address != null && 
										!ride.embark.address.equals("") && 
										ride.embark.city != null && 
										!ride.embark.city.equals(""))
									getApp().getRidesDatabase().updateRide(ride);
								else
									getApp().getRidesDatabase().deleteRide(ride);
							}
							catch (IOException e)
							{
								// The ride id is attached to the report only for this exception
								// and removed afterwards, so later reports do not carry it.
								ErrorReporter.getInstance().putCustomData("rit_id",
										Long.toString(ride.id));
								ErrorReporter.getInstance().handleSilentException(
										e);
								ErrorReporter.getInstance().removeCustomData("rit_id");
							}
						}
						else
						{
							synchronized (theseRides)
							{
								theseRides.put(ride.id, ride);
							}
						}
						// An active ride, as Ritstatus' actieveTaxiIcoon decides, goes out as an
						// ordered ActiveRideUpdate broadcast carrying the merged ride. Any other
						// ride leaves activeRides, and the full active list is broadcast.
						if (rideIsActive(ride))
						{
							synchronized (activeRides)
							{
								activeRides.add(ride.id);
							}
							Intent i = new Intent("tmc.taxiid.client.ActiveRideUpdate");
							i.putExtra("rit", ride);
							main.sendOrderedBroadcast(i, null);
						}
						else
						{
							synchronized (activeRides)
							{
								activeRides.remove(ride.id);
							}
							broadcastUpdate();
						}
					}
					break;
				// confirmation of a final ride status
				case TaxiIDCommunicationService.ACTION_BLOCK_RIDE:
					if (msg.arg1 == 1)
					{
						// The server confirmed the final status, so the ride only leaves
						// activeRides here. The poll path already handled the cache and the
						// database.
						Ride r = (Ride) msg.getData().getSerializable("rit");
						synchronized (activeRides)
						{
							activeRides.remove(r.id);
						}
						broadcastUpdate();
					}
					else
					{
						getApp().networkProblem(main, null);
					}
					break;
				// poll result
				case TaxiIDCommunicationService.ACTION_CLIENT_APP_POLL:
					if (msg.arg1 == 1)
					{
						// Maps a ride id to the single PushMessage that is broadcast for that ride
						// after the poll.
						HashMap<Long, PushMessage> changed = new HashMap<Long, PushMessage>();
						ArrayList<PushMessage> textMessages = new ArrayList<PushMessage>();
						ArrayList<PushMessage> pushMessages = null;
						ArrayList<Ride> rs = null;

						// msg.obj holds the parsed poll result. When it is null both lists stay
						// null, and only broadcastUpdate runs.
						ClientAppPollParseHandler.ClientAppPollResult pr = (ClientAppPollParseHandler.ClientAppPollResult) msg.obj;

						if (pr != null)
						{
							pushMessages = pr.messages;
							rs = pr.rides;
						}
						if (pushMessages != null)
						{
							synchronized (pm_ids)
							{
								for (final PushMessage pm : pushMessages)
								{
									// Messages whose id is in pm_ids are skipped. A status message
									// (loc_args set) for a cached ride writes its status straight
									// into the cached Ride object and is recorded in changed. One
									// for an unknown ride is dropped.
									if (!pm_ids.contains(pm.id))
									{
										if (pm.loc_args != null)
										{
											Ride ride = getRide(pm.rit_id);
											if (ride != null)
											{
												pm.ride = ride;
												changed.put(ride.id, pm);
												ride.status = pm.loc_args;
											}
										}
										else if (pm.body != null)
										{
											textMessages.add(pm);
										}
									}
								}
							}
						}

						// Each polled ride first sets or clears its active state by status, then
						// goes through change detection and the cache update below.
						if (rs != null)
							for (Ride r : rs)
							{
								if (r.status.equals(""))
									Log.d("RidesManager", "no status " + r.id);
								// Komt kijken of de laatste status al in de persitente database zit. Als dat zo is, dan nog een bevestigiing naar de server sturen
								if ("completed".equals(r.status) || "canceled".equals(r.status) ||
										"ritrefused".equals(r.status) || "refused".equals(r.status) ||
									"cancelled".equals(r.status))
								{
									// This final-status list also includes "refused", which
									// isFinished does not. The merged ride is stored, and an
									// ACTION_BLOCK_RIDE request confirms the status; its reply
									// lands in the ACTION_BLOCK_RIDE case. An IOException from
									// addRide skips the request and both removals.
									try
									{
										Ride oldRide = getRide(r.id);
										r = concatRide(oldRide, r);
										getApp().getRidesDatabase().addRide(r);
										Utils.doRequest(main, TaxiIDCommunicationService.ACTION_BLOCK_RIDE, mMessenger,
												"client_id",
												getApp().getClientID(), "rit_id", Long.toString(r.id), "status",
												r.status);
										synchronized (activeRides)
										{
											activeRides.remove(r.id);
										}
										synchronized (theseRides)
										{
											theseRides.remove(r.id);
										}
									}
									catch (IOException e)
									{
										e.printStackTrace();
									}
								}
								else if (RidesManager.this.rideIsActive(r))
								{
									synchronized (activeRides)
									{
										activeRides.add(r.id);
									}
									Intent i = new Intent("tmc.taxiid.client.ActiveRideUpdate");
									// The broadcast carries the cached ride merged with the polled
									// one. If the ride is not cached, nr stays null and the extra
									// is null.
									Ride nr = getRide(r.id);
									if (nr != null)
										nr = concatRide(nr, r);
									i.putExtra("rit", nr);
									main.sendOrderedBroadcast(i, null);
								}
								else
								{
									synchronized (activeRides)
									{
										activeRides.remove(r.id);
									}
								}

								// The cached copy before this poll's merge, or null. For status
								// messages it already holds the pushed status, which was written
								// into the cached object above.
								Ride thisRide = getRide(r.id);

								// A push message already recorded wins. A cached ride with a null
								// or equal status means no change. Otherwise a synthetic
								// PushMessage with the polled status is recorded, and an unknown
								// ride is cached as it came. Example: cached status differs from
								// polled, so dpm.loc_args becomes the polled status.
								PushMessage pm = changed.get(r.id);
								if (pm != null)
								{
									if (pm.ride == null)
									{
										pm.ride = thisRide;
									}
								}
								else if (thisRide != null && (thisRide.status == null ||
										thisRide.status.equals(r.status)))
								{
									// er is geen statuswijziging als thisRide en r compleet gelijk zijn
								}
								else
								{
									PushMessage dpm = new PushMessage();
									dpm.ride = r;
									dpm.rit_id = r.id;
									dpm.loc_args = r.status;
									changed.put(r.id, dpm);
									if (thisRide == null)
									{
										synchronized (theseRides)
										{
											theseRides.put(r.id, r);
										}
									}
								}
								// A cached ride without a full pickup address and city triggers an
								// ACTION_GET_RIDE request for its details instead of a merge.
								// Otherwise the polled ride is merged into the cache, or stored as
								// it came when not cached.
								if (thisRide != null &&
										(thisRide.embark == null ||
										thisRide.embark.address == null ||
										thisRide.embark.address.equals("") ||
										thisRide.embark.city == null ||
										thisRide.embark.city.equals("")))
								{
									Utils.doRequest(main, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger,
											"client_id", getApp().getClientID(), "rit_id", Long.toString(thisRide.id));
								}
								else if (thisRide != null)
								{
									thisRide = concatRide(thisRide, r);
									synchronized (theseRides)
									{
										theseRides.put(r.id, thisRide);
									}
								}
								else
								{
									synchronized (theseRides)
									{
										theseRides.put(r.id, r);
									}
								}
							}
						// One change goes out as a single "pushMessage" extra, and several go out
						// as a "pushMessages" list. "count" gives their number. With no change,
						// nothing is broadcast.
						if (changed.size() == 1)
						{
							Intent i = new Intent("tmc.taxiid.client.PushMessage");
							i.putExtra("count", changed.size());
							i.putExtra("pushMessage", changed.values().iterator().next());
							main.sendOrderedBroadcast(i, null);
						}
						else if (changed.size() > 1)
						{
							ArrayList<PushMessage> msgs = new ArrayList<PushMessage>(changed.values());
							Intent i = new Intent("tmc.taxiid.client.PushMessage");
							i.putExtra("count", msgs.size());
							i.putExtra("pushMessages", msgs);
							main.sendOrderedBroadcast(i, null);
						}

					}
					else
					{
						getApp().networkProblem(main, null);
					}
					// Runs after success and failure alike, so listeners get the current active
					// list after every poll reply.
					broadcastUpdate();
					break;
				// Dropping queued polls first keeps at most one pending, so repeated startPolling
				// calls do not stack loops. The poll sends the current GPS position, and the next
				// one is queued nextInterval ms later while isPolling holds.
				case ACTION_DO_NEXT_POLL:
					removeMessages(ACTION_DO_NEXT_POLL);
					Utils.doRequest(main, TaxiIDCommunicationService.ACTION_CLIENT_APP_POLL, mMessenger,
							"client_id",
							getApp().getClientID(), "gps",
							main.getCurrentLatitude() + "," + main.getCurrentLongitude());
					if (isPolling)
						sendEmptyMessageDelayed(ACTION_DO_NEXT_POLL, nextInterval);
					break;

			}
			main.updateStatusAll();
		}

	}

	/**
	 * Handled in the same switch as the service action codes, so it must not equal any of them.
	 */
	public static final int						ACTION_DO_NEXT_POLL	= 99910;

	private static RidesManager					instance;

	/**
	 * Current ride returned by getActive. Only setActive, unSetActive and getActive itself change
	 * it; the handler does not.
	 */
	private Ride								activeRide;

	private Set<Long>							activeRides			= new HashSet<Long>();

	private Messenger							mMessenger;

	ClientMainActivity							main;

	private Handler								mHandler;

	private boolean								isPolling;

	/**
	 * Ids of push messages already processed. They are saved with the state from version 2.
	 */
	private HashSet<Long>						pm_ids				= new HashSet<Long>();

	HashSet<Long>		processedMessages = new HashSet<Long>();
	
	/**
	 * Delay between polls in ms. Restored values of 0 or Long.MAX_VALUE are ignored.
	 */
	private Long nextInterval = 5000l;

	/**
	 * Public and written both by the handler thread and through forcePutRide.
	 */
	public Map<Long, Ride>						theseRides			= new HashMap<Long, Ride>();

	/**
	 * mHandler and mMessenger do not exist until start() prepares the looper and onLooperPrepared
	 * runs.
	 */
	public RidesManager(final ClientMainActivity m)
	{
		super("RidesManager", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		super.setDaemon(false);
		this.main = m;
		instance = this;
	}

	public TaxiClientApplication getApp()
	{
		return (TaxiClientApplication) main.getApplication();
	}

	public static RidesManager getInstance()
	{
		return instance;
	}

	/**
	 * Needs onLooperPrepared to have run, because it posts to mHandler. The bundle is filled later
	 * on the handler thread, not before this method returns.
	 */
	public void saveToBundle(final Bundle bundle)
	{
		mHandler.post(new Runnable() {

			@Override
			public void run()
			{
				bundle.putLong("version", VERSION);
				synchronized (theseRides)
				{
					bundle.putSerializable("RidesManager.rides", (HashMap) theseRides);
				}
				synchronized (activeRides)
				{
					bundle.putSerializable("RidesManager.activeRides", (HashSet) activeRides);
				}
				bundle.putLong("RidesManager.interval", nextInterval);
				synchronized (pm_ids)
				{
					bundle.putSerializable("RidesManager.pm_ids", pm_ids);
				}
			}

		});
	}

	/**
	 * Writes version, rides map, active set, interval and pm_ids in that order, then closes the
	 * stream. IO errors are reported silently, so a partly written stream is possible.
	 */
	public void saveToObjectOutputStream(final ObjectOutputStream oos)
	{
		try
		{
			oos.writeLong(VERSION);
			
			synchronized (theseRides)
			{
				oos.writeObject((HashMap) theseRides);
			}
			synchronized (activeRides)
			{
				oos.writeObject((HashSet) activeRides);
			}
			oos.writeLong(nextInterval);
			synchronized (pm_ids)
			{
				oos.writeObject(pm_ids);
			}
			oos.close();
		}
		catch (IOException e)
		{
			ErrorReporter.getInstance().handleSilentException(e);
		}

	}

	/**
	 * Returns false for an empty stream or a read error. It returns true when the stream simply
	 * ends early.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadFromObjectInputStream(final ObjectInputStream ois) throws IOException
	{
		if (ois.available() == 0)
			return false;
		boolean result = true;
		long interval = 0;
		
		long version = 0; 
		
		try
		{
			// A first long outside 0 to 10 is not taken as a version. The stream is rewound to the
			// mark and read as version 0, which skips pm_ids.
			ois.mark(24);
			version = ois.readLong();
			if (version > 10 || version < 0)
			{
				ois.reset();
				version = 0;
			}
			// The read order must match saveToObjectOutputStream. A shorter stream ends in an
			// EOFException and leaves the later fields as they were.
			synchronized (theseRides)
				{
					theseRides.clear();
					final HashMap<Long, Ride> map = (HashMap<Long, Ride>) ois
							.readObject();
					if (map != null)
						theseRides.putAll(map);
				}
			synchronized (activeRides)
				{
					activeRides.clear();
					final Collection<Long> col = (Collection<Long>) ois.readObject();
					if (col != null)
						activeRides.addAll(col);
				}
			// If the stream ends before this field, interval stays 0, which leaves nextInterval
			// unchanged.
			interval = ois.readLong();
			if (version >= 2)
				synchronized (pm_ids)
				{
					final HashSet<Long> col = (HashSet<Long>) ois.readObject();
					if (col != null)
						pm_ids.addAll(col);
				}

		}
		catch (EOFException e)
		{
			// a shorter stream: what was read stays
		}
		catch (OptionalDataException e)
		{
			ErrorReporter.getInstance().handleException(e); // log exception
			result = false;
		}
		catch (ClassNotFoundException e)
		{
			ErrorReporter.getInstance().handleException(e); // log exception
			result = false;
		}
		catch (IOException e)
		{
			ErrorReporter.getInstance().handleException(e); // log exception
			result = false;
		}
		if (theseRides == null)
			theseRides = new HashMap<Long, Ride>();
		if (activeRides == null)
		{
			activeRides = new HashSet<Long>();
			synchronized (theseRides)
			{
				for (final Ride r : theseRides.values())
				{
					// last status bekijken op yes/no actieve rit
					final Ritstatus rs = Ritstatus.getRitstatus(r.status);
					if (rs.actieveTaxiIcoon)
					{
						synchronized (activeRides)
						{
							activeRides.add(r.id);
						}
					}
				}
			}
		}
		// Example: a stored 10000 replaces the 5000 default, while 0 or Long.MAX_VALUE keep the
		// current value.
		if (interval != 0 && interval != Long.MAX_VALUE)
			nextInterval = interval;
		return result;
	}

	/**
	 * Restores what saveToBundle wrote. The rides and active ids are cleared first, but pm_ids is
	 * only added to. A missing key leaves that collection empty. Returns false only for a null
	 * bundle.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadFromBundle(final Bundle load)
	{
		if (load == null)
			return false;

		if (load.getLong("version", 0) >= 2)
		{
			if (load.getSerializable("RidesManager.pm_ids") != null)
				pm_ids.addAll((HashSet<Long>) (load.getSerializable("RidesManager.pm_ids")));
		}
		synchronized (theseRides)
		{
			theseRides.clear();
			final Map<Long, Ride> map = (Map<Long, Ride>) (load.getSerializable("RidesManager.rides"));
			if (map != null)
				theseRides.putAll(map);
		}
		synchronized (activeRides)
		{
			activeRides.clear();
			final Set<Long> set = (Set<Long>) load.getSerializable("RidesManager.activeRides");
			if (set != null)
				activeRides.addAll(set);
		}
		if (theseRides == null)
			theseRides = new HashMap<Long, Ride>();
		if (activeRides == null)
		{
			activeRides = new HashSet<Long>();
			synchronized (theseRides)
			{
				for (final Ride r : theseRides.values())
				{
					// last status bekijken op yes/no actieve rit
					final Ritstatus rs = Ritstatus.getRitstatus(r.status);
					if (rs.actieveTaxiIcoon)
					{
						synchronized (activeRides)
						{
							activeRides.add(r.id);
						}
					}
				}
			}
		}
		// getLong gives 0 for a missing key, which keeps nextInterval.
		final long interval = load.getLong("RidesManager.interval");
		if (interval != 0 && interval != Long.MAX_VALUE)
			nextInterval = interval;
		return true;
	}

	/**
	 * A startPolling call made before this point only set isPolling, so that first poll is sent
	 * here.
	 */
	@Override
	protected void onLooperPrepared()
	{
		super.onLooperPrepared();
		final Looper looper = getLooper();
		if (looper != null)
		{
			mHandler = new RidesManagerHandler(looper);
			mMessenger = new Messenger(mHandler);
			if (isPolling)
				mHandler.sendEmptyMessage(ACTION_DO_NEXT_POLL);
		}
	}

	/**
	 * A null ride, or a status for which getRitstatus returns null, counts as inactive.
	 */
	private boolean rideIsActive(final Ride newRide)
	{
		if (newRide != null)
		{
			final Ritstatus rs = Ritstatus.getRitstatus(newRide.status);
			if (rs != null)
			{
				return rs.actieveTaxiIcoon;
			}
		}
		return false;
	}

	/**
	 * A cancelled, refused or completed ride leaves the cache.
	 */
	private static boolean isFinished(final Ride ride)
	{
		// A null status gives false, because equals is called on the constants.
		return "cancelled".equals(ride.status) || "canceled".equals(ride.status) ||
				"ritrefused".equals(ride.status) || "completed".equals(ride.status);
	}

	/**
	 * If the looper is not ready yet, only the flag is set, and the first poll goes out once it is.
	 */
	public void startPolling()
	{
		isPolling = true;
		if (mHandler != null)
		{
			// The handler drops queued polls before sending, so calling this while already polling
			// starts no second loop.
			mHandler.sendEmptyMessage(ACTION_DO_NEXT_POLL);
		}
	}

	/**
	 * Sends the active rides, sorted by date, as "ritten" on "ritten_updates" and then refreshes
	 * the activity. It runs on whichever thread calls it.
	 */
	public void broadcastUpdate()
	{
		Intent i = new Intent("ritten_updates");
		final LinkedList<Ride> array = getActiveRides();
		i.putExtra("ritten", array);
		main.sendBroadcast(i);
		main.updateStatusAll();
	}

	/**
	 * Writes every cached ride to the database before cancelling the queued poll. A ride that
	 * fails is skipped and the rest are still stored. A poll already sent still has its reply
	 * handled.
	 */
	public void stopPolling()
	{
		isPolling = false;
		// saveRides
		if (theseRides != null && theseRides.size() > 0)
		{
			ArrayList<Ride> thisRides = new ArrayList<Ride>();
			synchronized (theseRides)
			{
				// The values are copied under the lock so that the database writes happen outside
				// it.
				thisRides.addAll(theseRides.values());
			}
			if (thisRides != null)
				for (Ride r : thisRides)
				{
					try
					{
						getApp().getRidesDatabase().addRide(r);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
		}

		if (mHandler != null)
		{
			mHandler.removeMessages(ACTION_DO_NEXT_POLL);
		}
	}

	@Override
	public boolean quit()
	{
		// Afterwards getInstance returns null until a new RidesManager is constructed.
		instance = null;
		return super.quit();
	}

	public Ride getRide(final long id)
	{
		// Returns null for an id not in the cache. The handler relies on this to tell new rides
		// from known ones.
		return theseRides.get(id);
	}

	/**
	 * Returns a new Ride. With one argument null it copies the other through the copy constructor,
	 * and with both null it returns an empty Ride. Otherwise rideNew's id is used, and each other
	 * field comes from rideNew when set, else from rideOld. Example: a new comment of "" with an
	 * old comment of "x" gives "x". Object fields such as person, car and embark are taken by
	 * reference.
	 */
	public Ride concatRide(final Ride rideOld, final Ride rideNew)
	{
		Ride rideOut = null;
		if (rideNew == null && rideOld == null)
		{
			rideOut = new Ride();
		}
		else if (rideNew == null)
		{
			rideOut = new Ride(rideOld);
		}
		else if (rideOld == null)
		{
			rideOut = new Ride(rideNew);
		}
		else
		{
			rideOut = new Ride();

			// Integers:
			rideOut.id = rideNew.id;

			// Strings:
			if (rideNew.comment != null && !rideNew.comment.equals(""))
				rideOut.comment = rideNew.comment;
			else
				rideOut.comment = rideOld.comment;

			if (rideNew.person != null)
				rideOut.person = rideNew.person;
			else
				rideOut.person = rideOld.person;

			// Points
			if (rideNew.embark != null)
			{
				if (rideNew.embark.address == null || rideNew.embark.address.equals(""))
					rideOut.embark.address = rideOld.embark.address;
				else
					rideOut.embark.address = rideNew.embark.address;
				if (rideNew.embark.city == null || rideNew.embark.city.equals(""))
					rideOut.embark.city = rideOld.embark.city;
				else
					rideOut.embark.city = rideNew.embark.city;
				if (!Double.isNaN(rideNew.embark.latitude) && !Double.isNaN(rideNew.embark.latitude))
				{
					rideOut.embark.latitude = rideNew.embark.latitude;
				}
				else
				{
					rideOut.embark.latitude = rideOld.embark.latitude;
				}
				if (!Double.isNaN(rideNew.embark.longitude) &&
						!Double.isNaN(rideNew.embark.longitude))
				{
					rideOut.embark.longitude = rideNew.embark.longitude;
				}
				else
				{
					rideOut.embark.longitude = rideOld.embark.longitude;
				}
			}
			else
				rideOut.embark = rideOld.embark;

			// Datums
			if (rideNew.pickupTime != null)
				rideOut.pickupTime = rideNew.pickupTime;
			else
				rideOut.pickupTime = rideOld.pickupTime;

			// Points
			if (rideNew.disembark != null)
			{
				if (rideNew.disembark.address == null || rideNew.disembark.address.equals(""))
					rideOut.disembark.address = rideOld.disembark.address;
				else
					rideOut.disembark.address = rideNew.disembark.address;
				if (rideNew.disembark.city == null || rideNew.disembark.city.equals(""))
					rideOut.disembark.city = rideOld.disembark.city;
				else
					rideOut.disembark.city = rideNew.disembark.city;
				if (!Double.isNaN(rideNew.disembark.latitude) &&
						!Double.isNaN(rideNew.disembark.latitude))
				{
					rideOut.disembark.latitude = rideNew.disembark.latitude;
				}
				else
				{
					rideOut.disembark.latitude = rideOld.disembark.latitude;
				}
				if (!Double.isNaN(rideNew.disembark.longitude) &&
						!Double.isNaN(rideNew.disembark.longitude))
				{
					rideOut.disembark.longitude = rideNew.disembark.longitude;
				}
				else
				{
					rideOut.disembark.longitude = rideOld.disembark.longitude;
				}
			}
			else
				rideOut.disembark = rideOld.disembark;

			// A persons value of -1 or lower means unknown, while 0 still counts as a value.
			if (rideNew.persons > -1)
				rideOut.persons = rideNew.persons;
			else
				rideOut.persons = rideOld.persons;

			if (rideNew.status == null || rideNew.status.equals(""))
				rideOut.status = rideOld.status;
			else
				rideOut.status = rideNew.status;

			if (rideNew.car != null)
				rideOut.car = rideNew.car;
			else
				rideOut.car = rideOld.car;
			if (rideNew.carId != null)
				rideOut.carId = rideNew.carId;
			else
				rideOut.carId = rideOld.carId;
			if (rideNew.gpsId != null)
				rideOut.gpsId = rideNew.gpsId;
			else
				rideOut.gpsId = rideOld.gpsId;

			if (!Double.isNaN(rideNew.latitude) && !Double.isNaN(rideNew.latitude))
				rideOut.latitude = rideNew.latitude;
			else
				rideOut.latitude = rideOld.latitude;
			if (!Double.isNaN(rideNew.longitude) && !Double.isNaN(rideNew.longitude))
				rideOut.longitude = rideNew.longitude;
			else
				rideOut.longitude = rideOld.longitude;
			if (rideNew.datum != null)
				rideOut.datum = rideNew.datum;
			else
				rideOut.datum = rideOld.datum;
			if (rideNew.timeAccepted != null)
				rideOut.timeAccepted = rideNew.timeAccepted;
			else
				rideOut.timeAccepted = rideOld.timeAccepted;
			if (rideNew.clientPickup != null)
				rideOut.clientPickup = rideNew.clientPickup;
			else
				rideOut.clientPickup = rideOld.clientPickup;
			if (rideNew.travelTime != null)
				rideOut.travelTime = rideNew.travelTime;
			else
				rideOut.travelTime = rideOld.travelTime;
			// For sharingOptions, rating and speed, zero or less counts as unset.
			if (rideNew.sharingOptions > 0)
				rideOut.sharingOptions = rideNew.sharingOptions;
			else
				rideOut.sharingOptions = rideOld.sharingOptions;
			// A driver whose fullname is "" is treated as missing, while a null fullname still
			// counts as set.
			if (rideNew.driver != null && !"".equals(rideNew.driver.fullname))
				rideOut.driver = rideNew.driver;
			else
				rideOut.driver = rideOld.driver;
			if (rideNew.rating > 0)
				rideOut.rating = rideNew.rating;
			else
				rideOut.rating = rideOld.rating;
			if (rideNew.rating_text != null)
				rideOut.rating_text = rideNew.rating_text;
			else
				rideOut.rating_text = rideOld.rating_text;
			if (rideNew.speed > 0)
				rideOut.speed = rideNew.speed;
			else
				rideOut.speed = rideOld.speed;
		}
		return rideOut;
	}

	public int getActiveRideCount()
	{
		// Counts ids, including any whose ride is not in the cache.
		return activeRides.size();
	}

	/**
	 * Returns one row per departure street, newest pickup first, with columns aliased to the
	 * StructuredPostal names. DISPLAY_NAME is the pickup time formatted through strftime after
	 * dividing stored milliseconds by 1000. FORMATTED_ADDRESS joins street and city with a
	 * newline.
	 */
	public Cursor getHistoryByDate()
	{
		SQLiteDatabase db = getApp().getRidesDatabase().getReadableDatabase();
		String sql = "SELECT `%s` as `%s`, strftime('%s', `%s`/1000, 'unixepoch') as `%s`, `%s`||'\n'||`%s` as `%s`, `%s` as `%s`, `%s` as `%s` FROM `%s` GROUP BY `%s` ORDER BY `%s` DESC";
		Object[] fixedArgs = new Object[] {
				RidesOpenHelper.RIDE_ID,
				StructuredPostal._ID,
				"%d-%m-%Y %H:%M",
				RidesOpenHelper.RIDE_PICKUPTIME,
				StructuredPostal.DISPLAY_NAME,
				RidesOpenHelper.RIDE_DEP_STREET,
				RidesOpenHelper.RIDE_DEP_CITY,
				StructuredPostal.FORMATTED_ADDRESS,
				RidesOpenHelper.RIDE_DEP_STREET,
				StructuredPostal.STREET,
				RidesOpenHelper.RIDE_DEP_CITY,
				StructuredPostal.CITY,
				RidesOpenHelper.DB_RIDES_TABLE_NAME,
				RidesOpenHelper.RIDE_DEP_STREET,
				RidesOpenHelper.RIDE_PICKUPTIME };
		// The strftime pattern is passed as a format argument, so its % signs are not read by
		// String.format.
		sql = String.format(sql, fixedArgs);
		return db.rawQuery(sql, null);
	}

	/**
	 * Without a location this falls back to date order. With one, rows are ordered nearest first
	 * by the squared difference in degrees from the pickup coordinates.
	 */
	public Cursor getHistory(final Location loc)
	{
		if (loc == null)
		{
			return getHistoryByDate();
		}
		else
		{
			final String lat = Double.toString(loc.getLatitude());
			final String lon = Double.toString(loc.getLongitude());
			final SQLiteDatabase db = getApp().getRidesDatabase().getReadableDatabase();
			// ordered by squared distance to the given location
			String sql = "SELECT `%s` as `%s`, strftime('%s', `%s`/1000, 'unixepoch') as `%s`, `%s`||'\n'||`%s` as `%s`, ((`%s` - ?) * (`%s` - ?)) + ((`%s` - ?) * (`%s` - ?)) as `%s`, `%s` as `%s`, `%s` as `%s` FROM `%s` GROUP BY `%s` ORDER BY `%s`";
			Object[] fixedArgs = new Object[] {
					RidesOpenHelper.RIDE_ID,
					StructuredPostal._ID,
					"%d-%m-%Y %H:%M",
					RidesOpenHelper.RIDE_PICKUPTIME,
					StructuredPostal.DISPLAY_NAME,
					RidesOpenHelper.RIDE_DEP_STREET,
					RidesOpenHelper.RIDE_DEP_CITY,
					StructuredPostal.FORMATTED_ADDRESS,
					RidesOpenHelper.RIDE_DEP_LATITUDE,
					RidesOpenHelper.RIDE_DEP_LATITUDE,
					RidesOpenHelper.RIDE_DEP_LONGITUDE,
					RidesOpenHelper.RIDE_DEP_LONGITUDE,
					RidesOpenHelper.CALCULATED_DISTANCE,
					RidesOpenHelper.RIDE_DEP_STREET,
					StructuredPostal.STREET,
					RidesOpenHelper.RIDE_DEP_CITY,
					StructuredPostal.CITY,
					RidesOpenHelper.DB_RIDES_TABLE_NAME,
					RidesOpenHelper.RIDE_DEP_STREET,
					RidesOpenHelper.CALCULATED_DISTANCE };
			// These values bind to the four ? in order: the latitude pair first, then the
			// longitude pair. Example: at latitude 52.0, a pickup at 52.1 on the same longitude
			// scores 0.01.
			String[] selectionArgs = new String[] {
					lat,
					lat,
					lon,
					lon };
			sql = String.format(sql, fixedArgs);
			Log.d("SQLSTRING", sql);
			return db.rawQuery(sql, selectionArgs);
		}
	}

	/**
	 * Looks up each active id in the cache, and an id with no cached ride adds a null entry. The
	 * list is sorted ascending by datum, or by pickupTime when datum is null, with nulls first.
	 */
	public LinkedList<Ride> getActiveRides()
	{
		final LinkedList<Ride> tempArray = new LinkedList<Ride>();
		synchronized (activeRides)
		{
			for (final Long l : activeRides)
			{
				synchronized (theseRides)
				{
					tempArray.add(theseRides.get(l));
				}
			}
		}
		final java.util.Comparator<Ride> comparator = new Comparator<Ride>() {

			@Override
			public int compare(final Ride object1, final Ride object2)
			{
				int result = 0;
				if (object1 == null && object2 == null)
					return result;
				if (object1 != null && object2 == null)
				{
					result = 1;
				}
				else if (object1 == null && object2 != null)
					result = -1;
				else
				{
					Date d1;
					if (object1.datum != null)
						d1 = object1.datum;
					else
						d1 = object1.pickupTime;

					Date d2;
					if (object2.datum != null)
						d2 = object2.datum;
					else
						d2 = object2.pickupTime;

					result = d1.compareTo(d2);
				}
				return result;
			}

		};
		if (tempArray.size() > 0)
			Collections.sort(tempArray, comparator);
		return tempArray;
	}

	public Ride getActive()
	{
		// Once set, the cached choice is returned until setActive or unSetActive replaces it.
		// Otherwise the earliest active ride is picked and cached, and that may be null if its
		// ride is not cached.
		if (activeRide != null)
			return activeRide;
		final LinkedList<Ride> l = getActiveRides();
		if (l != null && l.size() != 0)
		{
			activeRide = l.get(0);
			return activeRide;
		}
		return null;
	}

	public void setActive(final Ride act)
	{
		synchronized (activeRides)
		{
			// The ride becomes current and its id is marked active. The cache itself is not
			// touched.
			activeRide = act;
			activeRides.add(act.id);
		}
	}

	public void unSetActive(final Ride ride)
	{
		synchronized (activeRides)
		{
			// After the removal, the earliest remaining active ride becomes current, or none if
			// the set is empty.
			activeRides.remove(ride.id);
			if (activeRides.size() > 0)
				activeRide = getActiveRides().get(0);
			else
				activeRide = null;
		}
		main.updateStatusAll();
	}

	public boolean isMessageProcessed(final PushMessage pmsg)
	{
		synchronized (pm_ids)
		{
			// True once setMessageProcessed has recorded the id. The poll handler skips such
			// messages.
			return pm_ids.contains(pmsg.id);
		}
	}

	/**
	 * Verwerk een berichtje
	 * 
	 * @param pmsg
	 *            Het pushberichtje
	 */
	public boolean setMessageProcessed(final PushMessage pmsg)
	{
		synchronized (pm_ids)
		{
			// Returns false when the id was already recorded.
			return pm_ids.add(pmsg.id);
		}
	}

	public void newRide(final long rit_id)
	{
		synchronized (activeRides)
		{
			// The id is marked active before the ride's details arrive. The ACTION_GET_RIDE reply
			// then caches the ride. This needs mMessenger, so the looper must already be prepared.
			activeRides.add(rit_id);
			Utils.doRequest(main, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger,
					"client_id",
					getApp().getClientID(), "rit_id",
					Long.toString(rit_id));
		}
	}

	public void unSetActive(final int rit_id)
	{
		synchronized (activeRides)
		{
			// The cast to long makes the id box to Long, matching the set's elements. Without it,
			// an Integer would be boxed and nothing would be removed.
			activeRides.remove((long) rit_id);
			if (activeRides.size() > 0)
				activeRide = getActiveRides().get(0);
			else
				activeRide = null;
		}
		main.updateStatusAll();
	}

	/**
	 * The merged ride replaces the cached one, or leaves the cache when it is finished, and sets or
	 * clears the active state by its status. Database errors are ignored.
	 */
	public void update(final Ride newRide)
	{
		// Runs on the caller's thread and sends no broadcast. Only unSetActive refreshes the
		// activity's status.
		Ride oldRide = getRide(newRide.id);
		Ride ride = concatRide(oldRide, newRide);
		synchronized (theseRides)
		{
			if (isFinished(ride))
				theseRides.remove(ride.id);
			else
				theseRides.put(ride.id, ride);
		}
		if (!rideIsActive(ride))
		{
			unSetActive(ride);
		}
		else
			setActive(ride);
		try
		{
			getApp().getRidesDatabase().addRide(ride);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Stores the ride as given, without merging. It changes neither the active state nor the
	 * database.
	 */
	public void forcePutRide(final Ride r)
	{
		synchronized (theseRides)
		{
			theseRides.put(r.id, r);
		}
	}

}
