package android.alpha.core.refresh;

import alpha.core.model.Category;
import alpha.core.model.Item;

import android.content.Intent;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;

import app.util.Analytics;
import app.feed.FeedException;
import app.feed.FeedUtils;
import app.item.format.ItemFormatter.Destination;

import dravenia.android.alpha.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives two independent refresh cycles on one shared Timer: the main category fetch and the
 * lighter X update. Each has its own task, loading and loaded flags, and its own last-update
 * preference key.
 */
public abstract class RefreshService extends ItemService {
	private Timer timer;
	private TimerTask refreshTask;

	// service state
	protected boolean loading, loaded;
	protected boolean loadingX, loadedX;

	public boolean isRefreshing() {
		return loading;
	}

	public boolean isRefreshingX() {
		return loadingX;
	}

	private boolean isLocalCategory() {
		return category != null && category.local;
	}

	private boolean isPersistent() {
		return category != null && category.persistent;
	}

	private boolean isOnlineOnly() {
		return category == null || category.onlineOnly;
	}

	private void scheduleTask(Timer timer, TimerTask task, long delay,
			long rate, ScheduleType type) {
		if (timer != null) {
			if (type == ScheduleType.BACKGROUND_ONCE
					&& getListeners().size() == 0) {
				// With no listeners, a BACKGROUND_ONCE request runs a single time instead of
				// repeating.
				timer.schedule(task, delay);
			} else {
				timer.schedule(task, delay, rate);
			}
		}
	}

	protected List<Item> loadRssItems(Category category) throws IOException {
		return FeedUtils.fetchItems(category.rssUrl);
	}

	protected void onRssLoaded(Category category, List<Item> newsList) {
	}

	private long scheduleRefresh(final ScheduleType type,
			final boolean notify) {
		long delay = 0;

		// schedule refresh
		long refreshRate = getRefreshInterval();
		if (type == ScheduleType.STOP) {
			// stop timer
			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
		} else {
			// already loading or no interval defined ?
			if (loading) {
				if (notify) {
					notifyError(getResources().getString(
							R.string.android_core_loading)
							+ " ... "
							+ getResources().getString(
									R.string.android_core_please_wait));
				}

				return delay;
			} else if ((loaded == false
					|| type == ScheduleType.ASAP
					|| type == ScheduleType.RESCHEDULE || type == ScheduleType.BACKGROUND_ONCE)
					&& refreshRate > 0) {

				// Before any refresh has been recorded, the install date stands in as the last
				// update. If that is also absent, 0 makes the first refresh due at once.
				long lastUpdate = getPreferences().getLong(
						"update",
						getPreferences().getLong("_INSTALL_DATE",
								0));
				// Delay is the time left in the current interval, clamped to 0..refreshRate. If
				// the last update was long ago the refresh runs at once. ASAP ignores the history.
				// Example: rate 600000, last update 200000 ms ago gives delay 400000.
				delay = type == ScheduleType.ASAP ? 0
						: refreshRate - Math.min(System.currentTimeMillis() - lastUpdate, refreshRate);
				// The extra 250 ms means a result of exactly 250 marks a refresh that is due now.
				// The check below uses that value to replace an existing task.
				delay += 250;

				// An existing task is kept unless the refresh is due now. Rescheduling within an
				// interval therefore never pushes the pending run further out.
				if (refreshTask == null || delay == 250) {
					// cancel previous if exists
					if (refreshTask != null) {
						refreshTask.cancel();
					}
					// new schedule
					refreshTask = new TimerTask() {
						@Override
						public void run() {
							try {
								// online ?
								if (Analytics.isOnline(RefreshService.this)) {
									// skip when far away and updated recently
									if (!category.skipWhenFar
											|| nearby
											|| System.currentTimeMillis()
													- getPreferences().getLong("update", 0) >= getRefreshInterval() * 5) {

										// True when the category is online-only and the network is
										// not currently allowed for it.
										boolean onlineOnly = isOnlineOnly()
												&& !(isOnlineOnly() && Analytics
														.isWifiConnected(RefreshService.this));
										boolean notEnoughListener = category.needsListeners
												&& !(category.needsListeners && getListeners()
														.size() > 0);
										// ASAP and BACKGROUND_ONCE bypass the network and listener
										// conditions.
										if ((!onlineOnly && !notEnoughListener)
												|| type == ScheduleType.ASAP
												|| type == ScheduleType.BACKGROUND_ONCE) {
											try {
												// refreshing
												loading = true;
												long startd = System
														.currentTimeMillis();

												// use user position or not
												Location loc = getLocation();
												String[] datas = category.getSmartIds(loc == null ? 0.0
														: loc.getLatitude(),
														loc == null ? 0.0
																: loc.getLongitude());
												Log.i("scheduleRefresh",
														"Refresh datas, "
																+ Arrays.toString(datas));

												notifyLoading(notify);

												// fetch content
												Category category = RefreshService.this.category;
												List<Category> list = fetchCategories(
														null, category, type,
														datas);
												if (list != null && list.size() > 0) {
													category = list.get(0);
													category.favoriteItems = new ArrayList<Item>();
													// Favorites are carried over from the old category.
													// Each is swapped for its instance in the new data
													// when that id still exists.
													if (RefreshService.this.category.favoriteItems != null) {
														// keep previous favorites,
														// preferring their new
														// instances
														List<Item> favorites = new ArrayList<Item>(
																RefreshService.this.category.favoriteItems);
														for (Item item : favorites) {
															Item newItem = category
																	.getItem(item.id);
															category.favoriteItems.add(newItem != null ? newItem
																	: item);
														}
													}

													// build favorites item
													// cache
													category.buildFavoritesCache();

													// copy exposure of
													// previous items
													int count = category.favoritesCache.size();
													// Exposure is copied from the old items so the new
													// favorites keep their displayed state across a
													// refresh.
													Item[] cacheItems = category.favoritesCache
															.toArray(new Item[count]);
													for (int i = 0; i < count; i++) {
														Item favorite = cacheItems[i];
														Item oldItem = RefreshService.this.category
																.getItem(favorite.id);
														if (oldItem != null) {
															favorite.exposure = oldItem.exposure;
														}
													}

													if (refreshTask != null) {
														// A changed server interval cancels the repeating
														// task. The next scheduling call then creates one
														// with the new rate.
														if (category.refreshInterval != getRefreshInterval()) {
															// reset refresh
															// task
															refreshTask.cancel();
															refreshTask = null;
															Analytics.trackEvent(
																	RefreshService.this,
																	"client",
																	"rescheduled to "
																			+ category.refreshInterval);
														}
													}

													// replace old
													setCategory(category);
													// A second returned category, if present, holds the
													// changes.
													if (list.size() > 1) {
														changes = list.get(1);
													}

													long took = System
															.currentTimeMillis()
															- startd;
													notifyCategoryChanged(category);
													Analytics.trackTiming(
															RefreshService.this,
															"server",
															"refresh",
															took / 1000);
													updateNotification();

													getPreferences()
															.edit()
															.putLong(
																	"update",
																	System.currentTimeMillis())
															.commit();
													Log.i("scheduleRefresh",
															"Refreshed in "
																	+ (took / 1000)
																	+ " secondes");
													loaded = true;
													itemsChanged = true;

													// cache items
													storeItems();
												}
											} catch (FeedException e1) {
												// On error sent to listeners
												notifyError(e1.getMessage(),
														null);
											} catch (IOException e2) {
												Log.e("scheduleRefresh", "", e2);
												// On error sent to listeners
												notifyError(
														getResources()
																.getString(
																		R.string.android_core_not_connected),
														null);
											} catch (Throwable e) {
												Log.e("scheduleRefresh", "", e);
												// raised error
												notifyError(null, e);
											} finally {
												// Listeners are always told the refresh ended and
												// the loading flag is cleared, even after an error.
												// Otherwise later calls would report "loading"
												// forever.
												notifyRefreshed(notify, false);
												loading = false;
											}
										}
									} else {
										Log.i("scheduleRefresh", "fareaway, skip refresh");
										return;
									}
								} else {
									// not online
									if (Analytics.debug) {
										Log.d("scheduleRefresh", "not online");
									}
									if (notify) {
										notifyError(getResources().getString(
												R.string.android_core_not_connected));
									}
								}

								// record last refresh date
								if (category.skipWhenFar && !nearby) {
									getPreferences()
											.edit()
											.putLong("update",
													System.currentTimeMillis())
											.commit();
								}
							} catch (Throwable e) {
								Analytics.trackException(RefreshService.this, e, false);
							}
						}
					};

					// launch
					if (timer != null) {
						Log.i("scheduleRefresh",
								"next start "
										+ DateUtils
												.getRelativeTimeSpanString(System
														.currentTimeMillis()
														+ delay)
										+ ", last "
										+ DateUtils
												.getRelativeTimeSpanString(lastUpdate));
						scheduleTask(timer, refreshTask, delay, refreshRate,
								type);
					}
					// Returns the delay until the next run. Long.MAX_VALUE means nothing was
					// scheduled.
					return delay;
				}
			}
		}

		return Long.MAX_VALUE;
	}

	private TimerTask refreshXTask;

	public long scheduleRefreshX(final ScheduleType type,
			final Location location, final boolean notify, final Object more) {
		long refreshRateX = category.refreshIntervalX;
		if (type == ScheduleType.STOP) {
			// stop timer
			if (refreshXTask != null) {
				refreshXTask.cancel();
				refreshXTask = null;
			}
		} else {
			// already loading or no interval defined ?
			if (loadingX) {
				String message = getResources().getString(
						R.string.android_core_loading)
						+ " ... ";
				if (notify) {
					notifyError(message
							+ getResources().getString(
									R.string.android_core_please_wait));
				}
				updateNotification(true, message);

				return 0;
			} else if ((loadedX == false || type == ScheduleType.ASAP
					|| type == ScheduleType.RESCHEDULE || type == ScheduleType.BACKGROUND_ONCE)
					&& refreshRateX > 0) {

				long lastUpdateX = getPreferences().getLong("updateX", 0);
				long now = System.currentTimeMillis();
				// While nearby and already loaded, the server's own update date plus 5 s is used
				// as the last update. This aligns the next X refresh with the server.
				if (category != null && nearby == Boolean.TRUE && loadedX) {
					if (Analytics.debug) {
						Log.d("scheduleRefreshX", new Date(
								category.updateXDate)
								+ " instead of " + new Date(lastUpdateX));
					}
					lastUpdateX = category.updateXDate + 5000;
				}
				// Unlike the main refresh, an overdue update gives delay 0 rather than being
				// clamped through the interval. BACKGROUND_ONCE always replaces the task below.
				long delay = type == ScheduleType.ASAP || lastUpdateX + refreshRateX < now ? 0
						: lastUpdateX + refreshRateX - now;
				delay += 250;

				if (refreshXTask == null
						|| delay == 250 || type == ScheduleType.BACKGROUND_ONCE) {
					// cancel previous if exists
					if (refreshXTask != null) {
						refreshXTask.cancel();
					}
					// new schedule
					refreshXTask = new TimerTask() {
						@Override
						public void run() {
							try {
								timestamp = System.currentTimeMillis();
								// online ?
								if (Analytics.isOnline(RefreshService.this)) {
									final long lastUpdateX = getPreferences()
											.getLong("updateX", 0);
									// notYet is true while the last X update is under 20 intervals
									// old. A zero last update always allows a refresh.
									boolean notYet = System.currentTimeMillis()
											- lastUpdateX < category.refreshIntervalX * 20;
									// skip when far away and updated recently
									if (!category.skipWhenFarX
											|| nearby
											|| !notYet || lastUpdateX == 0) {
										boolean onlineOnly = isOnlineOnly()
												&& !(isOnlineOnly() && Analytics
														.isWifiConnected(RefreshService.this));
										boolean notEnoughListener = category.needsListenersX
												&& !(category.needsListenersX && getListeners()
														.size() > 0);
										if ((!onlineOnly && !notEnoughListener)
												|| type == ScheduleType.ASAP
												|| type == ScheduleType.BACKGROUND_ONCE) {
											boolean updated = false;
											try {
												long startd = System
														.currentTimeMillis();

												// use user position or not
												Location loc = getLocation();
												boolean forceX = category
														.isSmartRefreshXByCat()
														|| (nearby
																&& lastUpdateX != 0 ? true
																: false);
												String[] datas = category
														.getSmartXIds(loc == null ? 0.0
																: loc.getLatitude(),
																loc == null ? 0.0
																		: loc.getLongitude(),
																forceX);
												// An empty id list means there is nothing to ask
												// for, so no loading state is entered.
												if (datas.length > 0) {
													if (Analytics.debug) {
														Log.d("scheduleRefreshX",
																"Refresh datas X, "
																		+ Arrays.toString(datas));
													}
													loadingX = true;

													updateNotification(
															true,
															getResources()
																	.getString(
																			R.string.android_core_loading)
																	+ " ... ");
													notifyLoading(notify);
													// fetch content
													if (location != null) {
														loc = location;
													}
													String urlResponse = fetchNearbyItems(
															loc == null ? 0.0
																	: loc.getLatitude(),
															loc == null ? 0.0
																	: loc.getLongitude(),
															more, datas);

													if (urlResponse != null) {
														Map<String, String> exposures = new HashMap<String, String>();
														Map<String, Long> scores = new HashMap<String, Long>();
														// The response is comma-separated tokens. Each token
														// holds ';'-separated values. The first value is
														// "catId_updateDate[_title[_subtitle]]". The rest
														// are either a single x-url or
														// "itemId|exposure[|score]".
														for (String token : urlResponse
																.split(",")) {
															String[] values = token
																	.split(";");
															String parts[] = values[0]
																	.split("_");
															String catId = parts[0];
															Category child = category
																	.getCategory(catId);
															// primary category ?
															if (child == null
																	&& catId.equals(category.id)) {
																child = category;
																child.updateXDate = Long
																		.parseLong(parts[1]);
															}
															if (child == null) {
																Log.d("scheduleRefreshX", "Category '"+catId+"' not found in main list");
															} else {
																if (values.length > 1) {
																	child.updateXDate = Long
																			.parseLong(parts[1]);
																}
																child.xTitle = parts.length > 2 ? parts[2] : null;
																child.xSubtitle = parts.length > 3 ? parts[3] : null;
															}

															// read exposures
															// and scores of items
															for (int i = 1; i < values.length; i++) {
																parts = values[i]
																		.split("\\|");
																// x-url or
																// item exposure
																if (parts.length == 1) {
																	if (child != null) {
																		child.xUrl = parts[0];
																	}
																} else {
																	// Keys are catId concatenated with the item id. They
																	// are later looked up by item.id alone, so they only
																	// match where item ids carry that form.
																	exposures.put(
																			catId
																					+ parts[0],
																			parts[1]);
																	scores.put(
																			catId
																					+ parts[0],
																			parts.length > 2 ? Long
																					.parseLong(parts[2])
																					: 0);
																}
															}
														}

														// store exposures and
														// scores for
														// appropriate items
														for (Item item : category
																.getItems()) {
															String value = exposures
																	.get(item.id);
															if (value != null) {
																item.exposure = value
																		.toCharArray();
															}
															Long score = scores
																	.get(item.id);
															if (score != null) {
																item.score = score;
															}
														}

													} else {
														// no response, nothing
														// to update
														return;
													}
													long took = System.currentTimeMillis()
															- startd;

													// RSS update ?
													long lastUpdateRss = getPreferences()
															.getLong(
																	"updateRSS",
																	0);
													// RSS comes from the first X category when it has a
													// feed URL. Otherwise it comes from the main
													// category.
													Category category = RefreshService.this.category.xCategories
															.isEmpty() ? null : RefreshService.this.category.xCategories.get(0);
													if (category == null
															|| category.rssUrl == null) {
														category = RefreshService.this.category;
													}
													// RSS failures are only logged, so the X update is
													// still reported and recorded.
													try {
														if (category != null && category.rssUrl != null && System.currentTimeMillis()
																- lastUpdateRss >= category.rssRefreshPeriod) {
															if (Analytics.debug) {
																Log.d("scheduleRefreshX", "load RSS");
															}
															if (category.rssItems == null) {
																category.rssItems = new ArrayList<Item>();
															}
															category.rssItems
																	.clear();

															category.rssItems
																	.addAll(loadRssItems(category));

															// News items are replaced wholesale with the freshly
															// loaded RSS items.
															RefreshService.this.category.newsItems
																	.clear();
															RefreshService.this.category.newsItems
																	.addAll(category.rssItems);

															updateItems(Destination.news);
															onRssLoaded(
																	category,
																	category.newsItems);
															getPreferences()
																	.edit()
																	.putLong(
																			"updateRSS",
																			System.currentTimeMillis())
																	.commit();
															updated = true;

															itemsChanged = true;
														}
													} catch (Throwable e) {
														Log.e("scheduleRefreshX", "load RSS", e);
													}
													notifyCategoryUpdated(
															RefreshService.this.category,
															updated);

													// log if slow
													if (startd != 0
															&& took >= 10000) {
														Analytics.trackTiming(
																RefreshService.this,
																"server",
																"refreshX_sup_10000",
																took);
													} else if (startd != 0
															&& took >= 5000) {
														Analytics.trackTiming(
																RefreshService.this,
																"server",
																"refreshX_sup_5000",
																took);
													} else if (startd != 0
															&& took >= 3000) {
														Analytics.trackTiming(
																RefreshService.this,
																"server",
																"refreshX_sup_3000",
																took);
													}
													updateNotification();
													getPreferences()
															.edit()
															.putLong(
																	"updateX",
																	System.currentTimeMillis())
															.commit();
													Log.i("scheduleRefreshX",
															"Refreshed X in "
																	+ (took / 1000)
																	+ " secondes. "
																	+ Arrays.toString(datas));
													loadedX = true;
													itemsChanged = true;
												}
											} catch (FeedException e1) {
												notifyError(e1.getMessage());
												updateNotification(false,
														e1.getMessage());
											} catch (IOException e2) {
												Log.e("scheduleRefreshX", "",
														e2);
												if (notify) {
													notifyError(getResources()
															.getString(
																	R.string.android_core_not_connected));
												}
												updateNotification(
														false,
														getResources()
																.getString(
																		R.string.android_core_not_connected));
											} catch (Throwable e) {
												Analytics.trackException(
														RefreshService.this,
														e, false);
												Log.e("scheduleRefresh", "", e);
												notifyError(null, e);
											} finally {
												loadingX = false;
												notifyRefreshed(notify, updated);
											}
										}
									} else {
										Log.i("scheduleRefreshX",
												"fareaway, skip refresh, delta: "
														+ (System
																.currentTimeMillis() - lastUpdateX)
														/ 1000 + " secs"
														+ ", threshold: "
														+ category.refreshIntervalX * 10
														/ 1000 + " sec");
									}
								} else {
									// not online
									if (Analytics.debug) {
										Log.d("scheduleRefreshX", "not online");
									}
									String message = getResources().getString(
											R.string.android_core_not_connected);
									if (notify) {
										notifyError(message);
									}
									updateNotification(false, message);
								}
							} catch (Throwable e) {
								Analytics.trackException(RefreshService.this, e, false);
							}
						}
					};

					// launch
					if (timer != null) {
						Log.i("scheduleRefreshX",
								"next start "
										+ DateUtils
												.getRelativeTimeSpanString(System
														.currentTimeMillis()
														+ delay)
										+ ", last "
										+ DateUtils
												.getRelativeTimeSpanString(lastUpdateX));
						if (type == ScheduleType.BACKGROUND_ONCE
								&& getListeners().size() == 0) {
							timer.schedule(refreshXTask, delay);
						} else {
							timer.schedule(refreshXTask, delay, refreshRateX);
						}
					}
					return delay;
				}
			}
		}
		return Long.MAX_VALUE;
	}

	public long scheduleRefreshXDefault(ScheduleType type, boolean notify) {
		return scheduleRefreshX(type, null, notify, null);
	}

	@Override
	public void onCreate() {
		// now start refresh timer, before super.onCreate() schedules a saved location's X refresh on it
		timer = new Timer();
		super.onCreate();

		// With no items and no changes, both refreshes start at once instead of waiting for the
		// interval.
		boolean emptyState = category.getItems().size() == 0
				&& changes == null;
		// refresh at once when nothing is loaded yet
		scheduleRefresh(emptyState ? ScheduleType.ASAP
				: ScheduleType.RESCHEDULE, false);
		scheduleRefreshXDefault(emptyState ? ScheduleType.ASAP
				: ScheduleType.RESCHEDULE, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		// stop all stuff
		Timer _timer = timer;
		timer = null;
		_timer.cancel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Only local or persistent categories ask the system to restart the service after it is
		// killed.
		return !isLocalCategory() && !isPersistent() ? START_NOT_STICKY
				: START_STICKY;
	}

	@Override
	public long scheduleUpdate(final ScheduleType withoutUser, boolean notify) {
		long delay = scheduleRefresh(withoutUser, notify);
		// Returns the sooner of the two next runs.
		delay = Math.min(
				delay,
				scheduleRefreshXDefault(withoutUser, notify));
		return delay;
	}
}
