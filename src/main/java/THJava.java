/*
 * Runs a markup-driven page reader that exchanges tagged text with a server. startPoint compares
 * two descriptor properties, probes the platform, shows the ReaderCanvas and starts run on a new
 * thread; run loads settings, creates the ProtocolHandler session and sends the first Connection.
 * Much of the state is static and shared with the other classes, above all currentPage,
 * highestPage, windowState, popupCount and startPageShown. handleCommand turns numeric menu and
 * soft key commands into menus, list screens, dialogs or outgoing markup. sendPage is the common
 * path that adds FB, HP, EU and LN tags to markup and hands it to a Connection on its own thread,
 * while switchToPage shows cached pages without a request and releaseMemory and gcIfLow free
 * memory when it runs low.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the MIDlet and as the Runnable started from startPoint, so run executes the
 * startup work off the event thread.
 */
public final class THJava extends MIDlet implements Runnable, HandlerUIIFace  {
	public static boolean hasWirelessMessaging = false;
	public static boolean editorReopening = false;
	public static boolean editorTextSaved = false;
	/**
	 * A tenth of the heap above 140000 bytes, used as the free memory target for releaseMemory and
	 * gcIfLow; a total of 2000000 bytes gives (2000000 - 140000) / 10 = 186000.
	 */
	public static int memoryReserve = (int) ((Runtime.getRuntime().totalMemory() - 140000L) / 10L);
	public static boolean isP910 = false;
	public static int isJ2meProfile = 0;
	public static boolean isIntentJte = false;
	public static boolean isSony = false;
	private static boolean isSamsung = false;
	public static boolean isP9xxModel = false;
	public static boolean panelFocused = false;
	public static Panel focusedPanel = null;
	public static boolean isLandscape = false;
	public static boolean isNokiaModel = false;
	public static boolean encryptionEnabled = true;
	public static boolean startPageShown = false;
	public static boolean extraMenuEnabled = true;	
	public static THJava instance;
	public static EventDispatcher commandBar;
	private ReaderCanvas canvas;
	public static boolean initialized = false;
	public String sessionKey;
	public ProgressBar progressBar;	
	public static ProtocolHandler session = null;
	/**
	 * Key of the page shown in the page cache; -1 means no page yet, so back navigation and the
	 * Back label are off.
	 */
	public static int currentPage = -1;
	/**
	 * Compared with currentPage to decide whether a forward entry goes in the navigation menu, and
	 * sent as the second number of the FB header.
	 */
	public static int highestPage = 0;
	/**
	 * Copies of windowState and popupCount that case 113 puts back when it returns from the start
	 * page to the held page.
	 */
	public static int savedWindowState = 0;
	public static int savedPopupCount = 0;
	/**
	 * Link state of the shown page: 1 and 2 enable the CN navigation commands and pick which
	 * entries the main menu offers.
	 */
	public static int windowState = 0;
	/**
	 * Count used with windowState 1; above 1 the menu adds a second entry and above 0 command 29
	 * may send CN 3.
	 */
	public static int popupCount = 0;
	public static boolean isPageListOpen = false;
	public static Command cmdOk = null;
	private static Command cmdOkAlt = null;
	public static Command cmdBack = null;
	public static Command cmdCancel = null;
	private static Command cmdMenuAlt = null;
	private static Command cmdGoPage = null;
	public static Command cmdGoHome = null;
	public static Command cmdClear = null;
	public static Command cmdHistory = null;
	private static String hideOverviewLabel = Strings.get(37);
	/**
	 * Key stream state for sendKeyStrokes: 0 before the KS header is sent, 1 while it is being
	 * sent, 2 once later text can go out alone.
	 */
	public byte keyStreamState;
	/**
	 * Set elsewhere; sendPage reads it once a connection exists to decide on secure sending and
	 * then clears it.
	 */
	public static boolean pendingHttps = false;
	public static ToolBar toolBar = null;
	private static Timer softKeysHideTimer = null;
	private static Timer repaintTimer = null;
	private static ActionTask softKeysHideTask = null;
	private static ActionTask repaintTask = null;
	public static TextRun subscribeButton = null;
	public static boolean pageCacheEnabled = true;
	/**
	 * Set by command 6 so the next sendPage always wraps its markup in an FB header; sendPage
	 * clears it when used.
	 */
	private static boolean forcePageLoad = false;
	/**
	 * Markup held back by sendPage while layout flag 1 is off; command 135 sets the flag and sends
	 * it.
	 */
	public static String pendingText = null;
	public static String startupTail = null;
	public static String homeUrl;
	HandlerUI H1 = new HandlerUI(this);
	public static TextBoxHandler TBH;
	public static TBHandlerTmplt TBHT;
	
	/**
	 * Detaches every existing Command from the canvas before new ones replace them, because the
	 * old objects would otherwise stay attached; the new labels come from Strings.
	 */
	public final void rebuildCommands(){
	    if (this.canvas != null) {
	        if (cmdOk != null) {
	            this.canvas.removeCommand(cmdOk);
	        }
	        if (cmdOkAlt != null) {
	            this.canvas.removeCommand(cmdOkAlt);
	        }
	        if (cmdBack != null) {
	            this.canvas.removeCommand(cmdBack);
	        }
	        if (cmdCancel != null) {
	            this.canvas.removeCommand(cmdCancel);
	        }
	        if (cmdMenuAlt != null) {
	            this.canvas.removeCommand(cmdMenuAlt);
	        }
	        if (cmdGoPage != null) {
	            this.canvas.removeCommand(cmdGoPage);
	        }
	        if (cmdGoHome != null) {
	            this.canvas.removeCommand(cmdGoHome);
	        }
	        if (cmdClear != null) {
	            this.canvas.removeCommand(cmdClear);
	        }
	    }
	    // Commands of type OK and BACK with priorities 1 to 6; a lower priority number puts a
	    // command higher in the soft key order.
	    cmdOk = new Command(Strings.get(48), Command.OK, 1);
	    cmdOkAlt = new Command(Strings.get(48), Command.OK, 1);
	    cmdBack = new Command(Strings.get(26), Command.BACK, 2);
	    cmdCancel = new Command(Strings.get(20), Command.BACK, 3);
	    cmdMenuAlt = new Command(Strings.get(51), Command.OK, 1);
	    cmdGoPage = new Command(new StringBuffer().append(Strings.get(58)).append(" ").append(Strings.get(21)).toString(), Command.OK, 5);
	    cmdGoHome = new Command(new StringBuffer().append(Strings.get(58)).append(" ").append(Strings.get(22)).toString(), Command.OK, 6);
	    cmdClear = new Command(Strings.get(99), Command.OK, 4);
	    // Normalises the user agent: empty becomes string 104, one whose first 11 characters match
	    // 104 (case sensitive, as ignoreCase is false) is reset to 104, and any other becomes 105.
	    if (Settings.userAgent == null || Settings.userAgent.length() == 0) {
	        Settings.userAgent = Strings.get(104);
	    } else if (Settings.userAgent.regionMatches(false, 0, Strings.get(104), 0, 11)) {
	        Settings.userAgent = Strings.get(104);
	    } else {
	        Settings.userAgent = Strings.get(105);
	    }
	    hideOverviewLabel = Strings.get(37);
	    try {
	        // A page still in load state 1 has its request cancelled so the page is rebuilt under
	        // the new commands.
	        if (ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.loadState == 1) {
	            Connection.cancelRequest(ProtocolHandler.lastTab, true);
	        }
	        updateStatusBar();
	        scheduleSoftKeysHide();
	    } catch (Exception e) {
	    }
	}

	/**
	 * Synchronized on the class so two callers cannot build the EventDispatcher and timers twice;
	 * it must run once the canvas exists, since it calls initDisplay on it.
	 */
	public static synchronized void initSession() {
		commandBar = new EventDispatcher();
		instance.canvas.initDisplay(instance);
		EventDispatcher.navigator.setLabel("", 0, 1);
		EventDispatcher.navigator.setLabel(Strings.get(19), 1, 0);
		initialized = true;
		try {
			scheduleSoftKeysHide();
			// Repaint task 1 fires first after 2 seconds and then every 30 seconds until the timer
			// is cancelled.
			repaintTimer = new Timer();
			repaintTask = new ActionTask(1);
			repaintTimer.schedule(repaintTask, 2000L, 30000L);
		} catch (Exception e) {
		}
	}

	/**
	 * The whole array is decoded as the session key, and when it has more than 5 bytes the bytes
	 * from index 5 on also form the nickname; 8 bytes give a 3 character nickname in the platform
	 * default encoding.
	 */
	public final void setSessionKey(byte[] data) {
		this.sessionKey = TextFont.decodeString(data);
		if (data.length > 5) {
			Settings.nickname = new String(data, 5, data.length - 5);
		}
	}

	/**
	 * Shows a page held in the CachedPage store without any request: saves scroll, bars and cursor
	 * of the outgoing page, installs the target page's view, rebuilds the render and restores the
	 * target's saved position.
	 */
	private static void switchToPage(int index) {
		clearFocusedPanel();
		// Either lookup may return null; a missing target ends the method before anything is
		// changed.
		CachedPage fromBox = CachedPage.find(currentPage);
		CachedPage toBox = CachedPage.find(index);
		ReaderCanvas canvas = instance.canvas;
		int fromPool = 0;
		// A pooled box outranks the requested index: the outgoing page is not saved, the pool
		// entry is shown, and fromPool marks that the pool must be emptied at the end.
		if (CachedPage.pooled != null) {
			fromBox = null;
			toBox = CachedPage.pooled;
			fromPool = 1;
			windowState = 1;
		}
		if (toBox == null) {
			return;
		}
		// The scroll position saved is the root panel offset plus the canvas scroll, so scrollTo
		// can restore it later from toBox.x and toBox.y.
		if (fromBox != null) {
			fromBox.horizontalBar = ReaderCanvas.horizontalBar;
			fromBox.verticalBar = ReaderCanvas.verticalBar;
			if (ProtocolHandler.currentPage != null) {
				Panel panel;
				if ((panel = ProtocolHandler.currentPage.root) != null) {
					fromBox.x = panel.getOffsetX() + canvas.scrollX;
					fromBox.y = panel.getOffsetY() + canvas.scrollY;
					fromBox.cursorX = canvas.cursorScreenX;
					fromBox.cursorY = canvas.cursorScreenY;
				}
				// The outgoing page is finished only after its position has been copied into
				// fromBox.
				ProtocolHandler.currentPage.finish();
			}
		}
		ProtocolHandler.currentPage = toBox.view;
		canvas.updateZoom();
		// Content width scaled by the zoom fraction; a root minWidth of 240 with zoomDen 3 and
		// zoomNum 2 gives 240 * 3 / 2 = 360.
		ReaderCanvas.fullWidth = ProtocolHandler.currentPage.root.minWidth * ReaderCanvas.zoomDen / ReaderCanvas.zoomNum;
		// Only pages found by key become the selected cache entry; a pooled page is not
		// registered, as the pool is cleared at the end.
		if (fromPool == 0) {
			CachedPage.selectById(toBox.key);
		}
		currentPage = toBox.key;
		windowState = 0;
		popupCount = 0;
		// This runs after windowState and popupCount are zeroed, so a page taken from the pool
		// overrides those defaults while any other page starts with no link state.
		if (fromPool != 0) {
			// the pooled id packs the link state in the high word and the link index in the low word
			windowState = CachedPage.lastPageId >> 16 & 0xffff;
			// For lastPageId 65539 (0x00010003) the shift gives windowState 1 and the mask gives
			// popupCount 3.
			popupCount = CachedPage.lastPageId & 0xffff;
		}
		ReaderCanvas.verticalBar = toBox.verticalBar;
		ReaderCanvas.horizontalBar = toBox.horizontalBar;
		ProtocolHandler.store.clearPageFeeds();
		ReaderCanvas.focusedItem = null;
		updateStatusBar();
		// Drawing is unlocked so resetScroll can act, then locked again around flushRender so the
		// whole page is rendered in one pass before the lock is released.
		canvas.setInUpdate(false);
		canvas.resetScroll();
		ReaderCanvas.pendingRepaint = true;
		canvas.setInUpdate(true);
		canvas.flushRender();
		canvas.setInUpdate(false);
		ReaderCanvas.pendingRepaint = false;
		// A canvas not in view mode 0 is set to 0 and then to 2, so setViewMode(2) starts from the
		// default mode instead of keeping the old one.
		if (canvas.viewMode != 0) {
			canvas.viewMode = 0;
			canvas.setViewMode(2);
		} else {
			canvas.setViewMode(0);
		}
		// The cursor is restored before scrollTo, so scrolling starts from the saved cursor of the
		// target page.
		canvas.cursorScreenX = toBox.cursorX;
		canvas.cursorScreenY = toBox.cursorY;
		canvas.scrollTo(toBox.x, toBox.y);
		// After showing a pooled page, lastPageId is set to -2 and the pool is cleared; otherwise
		// lastPageId records the page just shown, which later back navigation uses.
		if (fromPool != 0) {
			CachedPage.lastPageId = -2;
			CachedPage.clearPool();
		} else {
			CachedPage.lastPageId = currentPage;
		}
		repaintCanvas();
		System.gc();
	}

	/**
	 * Flag bits: 1 no response expected, 2 keep the connection's data after completion, 4 force
	 * sending, 8 use the page cache for GB and GF, 16 secure, 32 mark the request as sent, 64
	 * attach a cache entry; flags 40 means 32 plus 8.
	 */
	public static void sendPage(String markup, int flags) {
		try {
			// flag 8: go back/forward through cached pages instead of asking the server
			int fromCache = (flags & 8) == 0 ? 0 : 1;
			int targetPage = -1;
			if (fromCache != 0) {
				if (markup.indexOf("<GB") >= 0) {
					targetPage = currentPage - 1;
				} else if (markup.indexOf("<GF") >= 0) {
					targetPage = currentPage + 1;
				} else {
					fromCache = 0;
				}
				// targetPage stays -1 when neither tag is present, and currentPage - 1 can also be
				// negative, so the lookup is skipped for negative indexes.
				if (targetPage >= 0 && CachedPage.find(targetPage) == null) {
					fromCache = 0;
				}
				if (fromCache != 0) {
					switchToPage(targetPage);
					return;
				}
			}
			// Kept so command 140 can resend the last markup after it changes the secure mode.
			ProtocolHandler.lastMarkup = markup;
			int wrap = 0;
			// wrap decides whether an FB header with page and session ids is put in front; the
			// later checks can only turn it on again through pooledReset or forcePageLoad, or off
			// through isTerminated or a DR tag.
			if ((startPageShown && CachedPage.lastPageId >= 0 && CachedPage.pooled == null)
					|| ProtocolHandler.loadStopped || CachedPage.findSelected() != null) {
				wrap = 1;
			}
			if (CachedPage.pooledReset || forcePageLoad) {
				forcePageLoad = false;
				wrap = 1;
			}
			if (session.isTerminated || markup.indexOf("<DR") >= 0) {
				wrap = 0;
			}
			// While the start page is shown, markup that carries none of the mc, url or BS tags is never wrapped
			// and gets an HP line in front unless pages are suppressed.
			if (startPageShown && markup.indexOf("<mc") < 0 && markup.indexOf("<url") < 0 && markup.indexOf("<BS") < 0) {
				wrap = 0;
				if (!session.isTerminated) {
					markup = new StringBuffer().append("<HP>\r\n").append(markup).toString();
				}
			}
			// The server can only take the FB header path when layout flag 1 is set or the markup
			// carries a QT or EU tag; otherwise the markup is stored and only an EU tag is sent.
			if ((Settings.layoutFlags & 1) == 1
					|| markup.toUpperCase().indexOf("<QT>") != -1
					|| markup.toUpperCase().indexOf("<EU>") != -1) {
				if (wrap != 0 && pageCacheEnabled) {
					String prefix = "";
					if (wrap != 0 && ProtocolHandler.currentPage != null
							&& ProtocolHandler.currentPage.root != null && markup.indexOf("<mc") >= 0) {
						prefix = ProtocolHandler.currentPage.root.describe();
					}
					// The FB header carries the page to return to and highestPage; with
					// currentPage 3 and highestPage 5 the markup starts with "<FB 3 5>".
					if (startPageShown && CachedPage.lastPageId >= 0) {
						markup = new StringBuffer().append("<FB ").append(CachedPage.lastPageId).append(" ").append(highestPage).append(">\r\n").append(prefix).append(markup).toString();
					} else if (currentPage >= 0) {
						markup = new StringBuffer().append("<FB ").append(currentPage).append(" ").append(highestPage).append(">\r\n").append(prefix).append(markup).toString();
					}
				} else if (ProtocolHandler.loadStopped && !pageCacheEnabled && markup.indexOf("<HP") < 0 && currentPage >= 0) {
					markup = new StringBuffer().append("<FB ").append(currentPage).append(" ").append(highestPage).append(">\r\n").append(markup).toString();
				}
			} else {
				pendingText = markup;
				markup = "<EU>\r\n";
			}
			// An LN tag with the string pack format and language id is appended unless layout flag
			// 4 is set or the markup already has an LN 1 tag.
			if ((Settings.layoutFlags & 4) != 4
					&& markup.indexOf("<LN 1") == -1) {
				markup = new StringBuffer().append(markup).append("<LN 1 ").append(Strings.packFormat).append(" ").append(Strings.languageId).append(">\r\n").toString();
			}
			// Markup queued by other code rides along with this request and the queue is emptied,
			// so it is sent only once.
			if (ProtocolHandler.queuedMarkup.length() > 0) {
				markup = new StringBuffer().append(markup).append(ProtocolHandler.queuedMarkup.toString()).toString();
				ProtocolHandler.queuedMarkup.delete(0, ProtocolHandler.queuedMarkup.length());
			}
			Connection conn;
			(conn = new Connection(markup)).expectResponse = (flags & 1) == 0;
			conn.clearOnDone = (flags & 2) == 0;
			conn.forceSend = (flags & 4) == 4;
			conn.secure = (flags & 16) == 16;
			if ((flags & 32) == 32) {
				Connection.sent = true;
			}
			if ((flags & 64) != 0) {
				if (Connection.lastConnection != null
						&& Connection.lastConnection.cacheEntry != null) {
					conn.cacheEntry = Connection.lastConnection.cacheEntry;
				} else {
					conn.cacheEntry = new CachedPage();
				}
			}
			// A pending https switch is applied to the first request made while connected:
			// secureSwitchMode 1 sends this request secure, 0 forces secure sending unless this one
			// already is. The flag is then reset.
			if (pendingHttps && Connection.done) {
				if (Settings.secureSwitchMode == 1) {
					conn.secure = true;
				} else if (Settings.secureSwitchMode == 0 && !conn.secure){
					Connection.forceSecure = true;
				}
				pendingHttps = false;
			}
			// The Connection runs on its own thread so the caller, often the UI thread, is not
			// blocked; yield gives it a chance to start before returning.
			new Thread(conn).start();
			if (conn.clearOnDone) {
				Thread.yield();
			}
			return;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			// Running out of memory while building the markup drops the request and frees memory
			// down to memoryReserve.
			releaseMemory(memoryReserve, null);
		}
	}

	/**
	 * Puts the position tag from ProtocolHandler in front of the text before the normal send path.
	 */
	public static void sendPageWithPrefix(String text, int flags) {
		sendPage(new StringBuffer().append(ProtocolHandler.buildPositionTag()).append(text).toString(), flags);
	}

	/**
	 * Markup containing an NT tag sets flag 64 with the page cache on so it reuses the last connection's
	 * box.
	 */
	public static void sendMarkup(String markup) {
		int flags = 0;
		if (markup.indexOf("<NT") >= 0 && pageCacheEnabled) {
			flags = 64;
		}
		sendPage(markup, flags);
	}

	/**
	 * Flags 2 expect a response and keep the connection's data after completion.
	 */
	public static void sendPageDefault(String markup) {
		sendPage(markup, 2);
	}

	public final ReaderCanvas getCanvas() {
		return this.canvas;
	}

	/**
	 * Frees 45000 bytes from the page and then memoryReserve, warns the user and redraws the page
	 * from scratch; currentPage must not be null here.
	 */
	public static void handleOutOfMemory() {
		ProtocolHandler.currentPage.ensureMemory(45000);
		releaseMemory(memoryReserve, null);
		ReaderCanvas.showLowMemoryAlert();
		instance.canvas.setInUpdate(true);
		instance.canvas.flushRender();
		instance.canvas.setInUpdate(false);
		instance.canvas.repaint();
		System.gc();
	}

	/**
	 * Probes for an optional platform class; any exception on lookup counts as absent.
	 */
	private static boolean classExists(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Empty because startup happens in startPoint and the thread it starts.
	 */
	protected final void startApp() {
	}

	/**
	 * On the first run session is null, so settings, strings and the session are created once; a
	 * later run only skips to the request step.
	 */
	public final void run() {
		try {
			if (session == null) {
				Settings.load();
				instance.canvas.resetMoveDistance();
				Strings.init();
				session = new ProtocolHandler();
				// Load flag 1 removes every record store whose name contains FontData, each
				// removal failing on its own without stopping the loop.
				if ((Settings.loadFlags & 1) == 1) {
					String[] stores = RecordStore.listRecordStores();
					for (int i = 0; i < stores.length; i++) {
						try {
							if (stores[i].indexOf("FontData") != -1) {
								RecordStore.deleteRecordStore(stores[i]);
							}
						} catch (Exception e) {
						}
					}
				}
				if (Settings.userAgent == null || Settings.userAgent.length() == 0) {
					Settings.userAgent = Strings.get(104);
				}

				// An empty region gets a fixed default server name.
				if (Settings.region == null || Settings.region.length() <= 0) {
					Settings.region = "us.server.example";
				}
			}
			// With no connection yet, favourites already known, load flag 1 clear and layout flag
			// 4 set, the method cancels the current tab's request and returns without creating a
			// connection.
			if (!Connection.done
					&& (Settings.favoritesReceived || ProtocolHandler.store.favoriteItems
							.size() != 0)
					&& (Settings.loadFlags & 1) == 0
					&& (Settings.layoutFlags & 4) != 0) {
				Connection.cancelRequest(ProtocolHandler.lastTab, true);
				return;
			}
			if (!initialized) {
				initSession();
			}
			Connection conn = new Connection();
			// The vendor probe in detectPlatform forces secure switch mode 1 before the first
			// request is sent.
			if (isSamsung) {
				Settings.secureSwitchMode = 1;
			}
			conn.send(true);
			return;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			handleOutOfMemory();
		}
	}

	/**
	 * Writes each PageStore record set and the favourites, feeds and history lists; does nothing
	 * before the store exists.
	 */
	public static final void saveState() {
		if (ProtocolHandler.store != null) {
			PageStore.flushSbarRec();
			PageStore.flushLpk();
			PageStore.flushDprompts();
			ProtocolHandler.store.flushFavorites();
			ProtocolHandler.store.flushFeeds();
			ProtocolHandler.store.flushHistory();
		}
	}

	protected final void pauseApp() {
		saveState();
	}

	/**
	 * When connected, caches are dropped and a QT tag is sent, then the thread waits on instance
	 * until it is notified; task 9 is scheduled at 5 seconds and the timer is cancelled once the
	 * wait returns.
	 */
	protected final void destroyApp(boolean force) {
		if (Connection.done) {
			ProtocolHandler.imageCache = null;
			ProtocolHandler.clearLayouts();
			ProtocolHandler.cachedPage = null;
			ProtocolHandler.layoutCache = null;
			ProtocolHandler.frameCache = null;
			ProtocolHandler.currentPage = null;
			TextFont.clearCache();
			// Flags 2 make the QT request expect a response, which is why the method waits
			// afterwards.
			sendPage("<QT>\r\n", 2);
			Timer timer = new Timer();
			timer.schedule(new ActionTask(9), 5000L);
			synchronized (instance) {
				try {
					instance.wait();
				} catch (InterruptedException e) {
				}
			}
			timer.cancel();
		}
		// A stored version other than 5 marks history, feeds and favourites dirty so saveState
		// writes all three.
		if (Settings.storeVersion != 5) {
			PageStore.historyDirty = true;
			PageStore.feedsDirty = true;
			PageStore.favoritesDirty = true;
		}
		Settings.save();
		saveState();
		// Connection.done is cleared so a later start sees no open connection.
		Connection.done = false;
        if (TBHT!=null) TBHT.SaveRms();
	}

	/**
	 * Shows the bar only once per load; a bar left above 20 percent is rewound to zero before
	 * showing.
	 */
	public final void showProgressBar() {
		if (!ProgressBar.visible) {
			ProgressBar.visible = true;
			if (this.progressBar.percentValue > 20) {
				this.progressBar.tick = 0;
				setProgress(0);
			}
			// The Stop label (string 27, command 6) is only offered when fonts for the current
			// text size are stored and favourites exist.
			if (hasFontsForSize(Settings.textSize)
					&& (Settings.favoritesReceived
							|| ProtocolHandler.store.favoriteItems.size() > 0)) {
				EventDispatcher.navigator.setLabel(Strings.get(27), 6, 1);
				showSoftKeys();
			}
		}
	}

	/**
	 * The bar value is tick plus delta, so delta is relative to the last tick rather than an
	 * absolute percent.
	 */
	public final void setProgress(int delta) {
		this.progressBar.setPercent(delta + this.progressBar.tick);
		if (this.canvas.isShown()) {
			// On screen a repaint happens for delta 0, from 90 percent on, or after 2 points of
			// change; drawn 40 and new 41 skip the repaint.
			if (delta == 0 || this.progressBar.percentValue >= 90
					|| this.progressBar.percentValue - this.progressBar.drawnPercent >= 2) {
				this.canvas.repaint();
			}
		} else if (this.progressBar.percentValue - this.progressBar.drawnPercent >= 15) {
			this.canvas.repaint();
		}
	}

	/**
	 * Alert.FOREVER keeps the alert until the user dismisses it.
	 */
	public static void showAlert(String title, String body) {
		Alert alert;
		(alert = new Alert(title, body, null, AlertType.CONFIRMATION))
				.setTimeout(Alert.FOREVER);
		ReaderCanvas.showScreen(alert);
	}

	/**
	 * Pieces are trimmed; empty pieces between separators are kept, while a trailing separator
	 * adds no empty piece. "a, b,,c" with "," gives "a", "b", "", "c", and "a," gives only "a".
	 */
	public static Vector splitString(String text, String separator) {
		Vector vector = new Vector();
		int start = 0;
		int sepLength = separator.length();
		int textLength = text.length();
		int found;
		for (; (found = text.indexOf(separator, start)) != -1; start = found
				+ sepLength) {
			vector.addElement(text.substring(start, found).trim());
		}
		if (start < textLength) {
			vector.addElement(text.substring(start).trim());
		}
		return vector;
	}

	/**
	 * Opens a menu of the PageStore sbar records at the selected item's bottom right corner,
	 * turned from page coordinates into screen coordinates by the owner offset, scroll and pan.
	 */
	final void showItemMenu(Region item) {
		int size = PageStore.sbarRecords.size();
		int index = 0;
		int menuX = item.right - item.owner.getOffsetX()
				- this.canvas.scrollX + this.canvas.panOffsetX;
		int menuY = item.bottom - item.owner.getOffsetY()
				- this.canvas.scrollY + this.canvas.panOffsetY;
		showSoftKeys();
		EventDispatcher.navigator.setLabel(Strings.get(45), 101, 0);
		EventDispatcher.navigator.setLabel(Strings.get(20), 2, 1);
		Menu menu;
		(menu = new Menu(size, menuX, menuY, ProtocolHandler.menuStyle))
				.setMaxHeight((this.canvas.getCanvasWidth() << 1) / 5);
		menu.measure();
		menu.prepare();
		// Records without a name are left out, but each entry keeps its record index so a choice
		// maps back to the right record.
		for (; index < size; index++) {
			Entry att;
			if ((att = (Entry) PageStore.sbarRecords.elementAt(index)).name != null) {
				menu.addEntry(147, att, index);
			}
		}
		menu.setSelected(PageStore.sbarIndex);
		EventDispatcher.setCurrent(menu);
		this.canvas.repaint();
	}

	/**
	 * Every command except those that set needsReset to 0 ends by restoring the default soft key
	 * and restarting the soft keys' hide timer, unless an overlay is shown. Command 118 returns early and
	 * skips this.
	 */
	public final void handleCommand(int command) {
		// A command before the session exists is ignored, and an overlay sees each command before
		// the switch handles it.
		try {
			if (session == null) {
				return;
			}
			int needsReset = 1;
			if (ReaderCanvas.overlay != null) {
			    ReaderCanvas.overlay.onCommand(command);
			}
			// The soft keys' hide timer is stopped first so it cannot fire while the command changes state.
			cancelSoftKeysHide();
			switch (command) {
			case 0:
			    needsReset = 0;
			    break;
			// Builds the main menu only when no splash image is shown; with a splash, needsReset
			// stays 1 and the default soft keys come back.
			case 1:  if (instance.getCanvas().splashImage == null) {
			    showSoftKeys();
			    EventDispatcher.navigator.setLabel(Strings.get(45), 101, 0);
			    int count = 0;
			    EventDispatcher.navigator.setLabel(Strings.get(20), 2, 1);
			    Menu menu = new Menu(-1, 0, SoftKeys.barTop, false);

			    String label;
			    if (startPageShown) {
			        label = Strings.get(59);
			        count++;
			        menu.addEntry(3, label, '3', 0, null);
			        if (LabelItem.current != null && (Category.activePanel.mode == 2 || Category.activePanel.mode == 1)) {
			            if (LabelItem.current.style == 0 && Category.activePanel.mode == 2) {
			                label = Strings.get(124);
			                count++;
			                menu.addEntry(98, label, 1, null);
			            } else {
			                label = Strings.get(125);
			                count++;
			                menu.addEntry(98, label, 1, null);
			            }
			            if (LabelItem.current.style == 0 || LabelItem.current.style == 1) {
			                label = Strings.get(46);
			                count++;
			                menu.addEntry(105, label, 2, null);
			            }
			        } else {
			            label = Strings.get(125);
			            count++;
			            menu.addEntry(98, label, 1, null);
			        }
			        if ((Category.activePanel.mode == 0 && ProtocolHandler.store.historyItems.size() > 0) || (Category.activePanel.mode == 1 && ProtocolHandler.store.feedItems.size() > 0) || (Category.activePanel.mode == 2 && ProtocolHandler.store.favoriteItems.size() > 0 && ((Entry) ProtocolHandler.store.favoriteItems.elementAt(ProtocolHandler.store.favoriteItems.size() - 1)).kind != 2)) {
			            menu.addEntry(106, Strings.get(47), count++, null);
			        }
			    } else {
			        // Outside the start page, a page with no link state and no page feeds gets a
			        // plain entry, otherwise a submenu holding the entry plus the link and feed
			        // choices.
			        if (windowState <= 0 && ProtocolHandler.store.pageFeedCount <= 0) {
			            label = Strings.get(59);
			            count++;
			            menu.addEntry(28, label, '3', 0, null);
			        } else {
			            int subCount = 0;
			            Menu submenu = new Menu(-1, 0, 0, true);
			            label = Strings.get(24);
			            count++;
			            menu.addEntry(-1, label, 0, submenu);
			            label = Strings.get(59);
			            subCount++;
			            submenu.addEntry(28, label, '3', 0, null);
			            // windowState 2 offers command 29; windowState 1 offers command 30, and
			            // command 29 too when popupCount is above 1.
			            if (windowState == 2) {
			                label = Strings.get(91);
			                subCount++;
			                submenu.addEntry(29, label, 1, null);
			            }
			            else if (windowState == 1) {
			                label = Strings.get(90);
			                subCount++;
			                submenu.addEntry(30, label, 1, null);
			                if (popupCount > 1) {
			                    label = Strings.get(91);
			                    subCount++;
			                    submenu.addEntry(29, label, 2, null);
			                }
			            }

			            if (ProtocolHandler.store.pageFeedCount > 0) {
			                submenu.addEntry(Strings.get(166), subCount, instance.getCanvas().rssIcon);
			            }
			        }
			        if (!session.isStarted) {
			            label = Strings.get(125);
			            count++;
			            menu.addEntry(98, label, 1, null);
			        }
			        // The shortcut submenu binds commands 24, 8 and 102 to the star, zero and hash
			        // keys.
			        Menu submenu = new Menu(-1, 0, SoftKeys.barTop, true);
			        submenu.addEntry(24, Strings.get(80), '*', 0, null);
			        submenu.addEntry(8, Strings.get(30), '0', 1, null);
			        submenu.addEntry(102, Strings.get(110), '#', 2, null);
			        menu.addEntry(-1, Strings.get(149), '1', count++, submenu);
			        submenu = new Menu(-1, 0, 0, true);
			        menu.addEntry(-1, Strings.get(36), count++, submenu);
			        int subCount = 0;
			        label = Strings.get(281);
			        subCount++;
			        submenu.addEntry(180, label, 0, null);
			        label = Strings.get(28);
			        subCount++;
			        submenu.addEntry(7, label, 1, null);
			        // The forward entry appears only while a later page exists, that is,
			        // currentPage is below highestPage.
			        if (currentPage != highestPage) {
			            label = Strings.get(25);
			            subCount++;
			            submenu.addEntry(4, label, '9', 2, null);
			        }
			        if (windowState == 1) {
			            submenu.addEntry(27, Strings.get(29), subCount++, null);
			        }
			        else if (currentPage >= 0) {
			            submenu.addEntry(5, Strings.get(26), subCount++, null);
			        }
			        if (Settings.imageQuality != 0) {
			            submenu.addEntry(18, Strings.get(42), subCount, null);
			        }
			    }

			    // count is the next free index; MenuRecord.addToMenu returns how many entries it
			    // added, so the settings submenu follows them.
			    int nextIndex = count;
			    nextIndex = nextIndex + MenuRecord.addToMenu(menu, nextIndex);

			    Menu submenu = new Menu(-1, 0, 0, true);
			    menu.addEntry(-1, Strings.get(31), nextIndex++, submenu);
			    int settingsCount = 0;
			    // The overview label shows Hide while overview mode 2 is on, or pending on the
			    // start page, and the other label otherwise; both use command 15.
			    if (getCanvas().viewMode == 2 || (startPageShown && ProtocolHandler.pendingViewMode == 2)) {
			        label = hideOverviewLabel;
			        settingsCount++;
			        submenu.addEntry(15, label, '5', 0, null);
			    } else {
			        label = Strings.get(38);
			        settingsCount++;
			        submenu.addEntry(15, label, '5', 0, null);
			    }
			    label = Strings.get(11);
			    settingsCount++;
			    submenu.addEntry(26, label, 1, null);
			    label = Strings.get(43);
			    settingsCount++;
			    submenu.addEntry(32, label, 2, null);
			    label = Strings.get(32);
			    settingsCount++;
			    submenu.addEntry(11, label, 3, null);
			    label = Strings.get(33);
			    settingsCount++;
			    submenu.addEntry(12, label, 4, null);
			    // The user agent entry's label names the agent command 13 will switch to.
			    if (Strings.get(104).equals(Settings.userAgent)) {
			        label = Strings.get(138);
			        settingsCount++;
			        submenu.addEntry(13, label, 5, null);
			    } else {
			        label = Strings.get(139);
			        settingsCount++;
			        submenu.addEntry(13, label, 5, null);
				}
				label = Strings.get(169);
				settingsCount++;
				submenu.addEntry(144, label, 6, null);
				if (PageStore.dpromptRecords.size() > 1) {
					label = Strings.get(181);
					settingsCount++;
					submenu.addEntry(146, label, 7, null);
				}
				label = Strings.get(283);
				submenu.addEntry(181, label, settingsCount, null);
				// Commands 17 and 104 close the main menu, after the settings submenu.
				menu.addEntry(17, Strings.get(39), nextIndex++, null);
				menu.addEntry(104, Strings.get(18), nextIndex, null);
				menu.build();
				EventDispatcher.setCurrent(menu);
				needsReset = 0;
				}
                break;
			case 2:
			    // When a dialog is open and neither state flag pair 12 nor 10 is fully set, its OK
			    // and Cancel labels go back on the soft keys with the dialog as overlay; overlay
			    // is cleared first so setLabel acts on the soft bar.
			    if (Dialog.current != null && (ReaderCanvas.stateFlags & 12) != 12 && (ReaderCanvas.stateFlags & 10) != 10) {
			        ReaderCanvas.overlay = null;
			        EventDispatcher.navigator.setLabel(Dialog.current.leftLabel, 9001, 0);
			        EventDispatcher.navigator.setLabel(Dialog.current.rightLabel, 9002, 1);
			        ReaderCanvas.overlay = Dialog.current;
			    } else {
			        scheduleSoftKeysHide();
			    }
			    // Closing a menu clears the page list flag and the current menu, then restores the
			    // status labels.
			    isPageListOpen = false;
			    EventDispatcher.setCurrent(null);
			    updateStatusBar();
			    needsReset = 0;
			    break;
			case 3:
			case 28:
			    if (startPageShown) {
			        InputField.savedCategory = Category.activePanel;
			    }
			    // Both 3 and 28 open the editor in mode 0; on the start page the active category
			    // is saved first so it can be restored.
			    startTextEditor(0);
			    needsReset = 0;
			    break;
			case 4: {
			    // The GF tag asks for the next page; with the cache on, flags 40 let sendPage show
			    // the cached page when one exists.
			    String markup = new StringBuffer().append(ProtocolHandler.buildPositionTag()).append("<GF>\r\n").toString();
			    if (pageCacheEnabled) {
			        // sendPageWithPrefix adds a second position tag in front of the one already
			        // built here.
			        sendPageWithPrefix(markup, 40);
			    } else {
			        sendMarkup(markup);
			    }
			    break;
			}
			case 5:
			    if (startPageShown) {
			        instance.handleCommand(113);
			    } else {
			        // Outside the start page, Back scrolls the canvas using scroll code 13 rather
			        // than sending a request.
			        ReaderCanvas.idlePending = true;
			        this.canvas.scheduleScroll(13);
			    }
			    break;
			case 6:
			    // loadStopped is set again at the end because the reload calls in between may
			    // clear it.
			    ProtocolHandler.loadStopped = true;
			    forcePageLoad = true;
			    // The running request is aborted and the sent flag cleared so a new request can be
			    // made at once.
			    Connection.abortRequest();
			    if (session.isTerminated) {
			        session.isTerminated = false;
			    }
			    Connection.sent = false;
			    ProgressBar.visible = false;
			    Connection.updateStatusLabel();
			    updateStatusBar();
			    needsReset = 0;
			    if (EventDispatcher.focused == null) {
			        scheduleSoftKeysHide();
			    }
			    ProtocolHandler.loadStopped = true;
			    break;
			case 7:
			    sendMarkup("<RF>\r\n");
			    break;
			case 8:
			    if (!ProgressBar.visible) {
			        Connection.cancelRequest(2, true);
			    }
			    break;
			case 11: {
			    String[] names = new String[]{Strings.get(94), Strings.get(93)};
			    new ListScreen(names, Strings.get(32), Settings.secureMode, 11).onShow();
			    break;
			}
			case 12:
			    // Dialog with command 112, whose left label is replaced by string 46.
			    Dialog.create(Strings.get(49), Strings.get(50), 3, 112, 0).leftLabel = Strings.get(46);
			    break;
			case 13: {
			    String agent;
			    // Toggles between agent strings 104 and 105; cached pages are dropped since they
			    // were built for the old agent.
			    if (Strings.get(104).equals(Settings.userAgent)) {
			        agent = Strings.get(105);
			    } else {
			        agent = Strings.get(104);
			    }
			    Settings.setUserAgent(agent);
			    String userAgent = Settings.userAgent;
			    if (pageCacheEnabled) {
			        CachedPage.truncateAfter(-1);
			    }
			    // On the start page the UA tag replaces any pending one and waits for the next
			    // request; elsewhere it is sent now. The length is hex, so an agent of 26
			    // characters gives "1a".
			    if (startPageShown) {
			        if (Connection.done) {
			            Connection.removePending("<UA");
			            Connection.appendPending(new StringBuffer().append("<UA ").append(Integer.toHexString(userAgent.length())).append(" ").append(userAgent).append(">\r\n").toString());
			        }
			        updateStatusBar();
			    } else {
			        sendMarkup(new StringBuffer().append("<UA ").append(Integer.toHexString(userAgent.length())).append(" ").append(userAgent).append(">\r\n").toString());
			    }
			    break;
			}
			case 14:
			    canvas.resetViewMode();
			    break;
			case 15:
			case 16:
			    if (startPageShown) {
			        // 2 minus the mode flips between 0 and 2; the key press on 5 then applies it
			        // through the canvas.
			        ProtocolHandler.pendingViewMode = (byte) (2 - ProtocolHandler.pendingViewMode);
			    } else {
			        ProtocolHandler.pendingViewMode = (byte) (2 - instance.getCanvas().viewMode);
			    }
			    if (startPageShown) {
			        updateStatusBar();
			    }
			    this.canvas.keyPressed(Canvas.KEY_NUM5);
			    break;
			case 17: {
			    String[] names;
			    // The extra entry, string 172, is listed only outside the start page and while
			    // extraMenuEnabled is set.
			    if (startPageShown || !extraMenuEnabled) {
			        names = new String[]{Strings.get(71), Strings.get(152), Strings.get(153), Strings.get(154), Strings.get(155), Strings.get(156), Strings.get(157)};
			    } else {
			        names = new String[]{Strings.get(71), Strings.get(152), Strings.get(153), Strings.get(154), Strings.get(155), Strings.get(156), Strings.get(157), Strings.get(172)};
			    }
			    new ListScreen(names, Strings.get(39), 0, 19).onShow();
			    break;
			}
			case 18:
			    if (Connection.done) {
			        this.canvas.openImageMenuAtCursor();
			    }
			    break;
			case 20:
			case 104:
			    destroyApp(true);
			    // The app exits after saving unless a dialog of kind 37 is open.
			    if (Dialog.current != null && Dialog.current.getKind() == 37) {
			        break;
			    }
			    notifyDestroyed();
			    break;
			case 24:
			    if (!ProgressBar.visible) {
			        Connection.cancelRequest(0, true);
			    }
			    break;
			case 26:
			    // Text size is stored from 1 up, while the list index starts at 0.
			    new ListScreen(new String[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(17)}, Strings.get(11), Settings.textSize - 1, 16).onShow();
			    break;
			case 27:
			    // Sends CN 0 while windowState is 1 and no request is marked sent; the sent flag
			    // is set first so repeated presses send only once.
			    if (windowState == 1 && !Connection.sent) {
			        String markup = "";
			        if (markup.indexOf("<url") < 0) {
			            markup = "<CN 0>\r\n";
			        }
			        Connection.sent = true;
			        sendMarkup(markup);
			    }
			
			    break;
			case 29:
			    // windowState 2 sends CN 1; windowState 1 with popups sends CN 3.
			    if (windowState > 0 && !Connection.sent) {
			        if (windowState == 2) {
			            Connection.sent = true;
			            sendMarkup("<CN 1>\r\n");
			        } else if (windowState == 1 && popupCount > 0) {
			            Connection.sent = true;
			            sendMarkup("<CN 3>\r\n");
			        }
			    }
			    break;
			case 30:
			    if (windowState > 0 && !Connection.sent) {
			        Connection.sent = true;
			        sendMarkup("<CN 2>\r\n");
			    }
			    break;
			case 31: {
			    FormBuilder fb = new FormBuilder(2, null, null);
			    ReaderCanvas.showScreen(fb.build());
			    updateStatusBar();
			    break;
			}
			case 32: {
			    String[] names = new String[]{Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)};
			    // Image quality 0 maps to list index 3, any other value to value minus 1, so
			    // quality 2 selects index 1.
			    new ListScreen(names, Strings.get(43), Settings.imageQuality == 0 ? 3 : Settings.imageQuality - 1, 17).onShow();
			    break;
			}
			case 34: {
			    showSoftKeys();
			    EventDispatcher.navigator.setLabel(Strings.get(45), 101, 0);
			    EventDispatcher.navigator.setLabel(Strings.get(20), 2, 1);
			    int size = ProtocolHandler.store.historyItems.size();
			    int index = 0;
			    Menu menu;
			    (menu = new Menu(size + 1, this.canvas.canvasWidth / 3, SoftKeys.barTop, false)).setMaxHeight((this.canvas.canvasWidth << 1) / 3);
			    for (; index < size; index++) {
			        Entry att;
			        if ((att = (Entry) ProtocolHandler.store.historyItems
			                .elementAt(index)).name != null) {
			            menu.addEntry(35, att, index);
			        }
			    }
			    // A last entry bound to command 24 follows the history items.
			    Entry att;
			    (att = new Entry()).name = Strings.get(148);
			    att.value = null;
			    menu.addEntry(24, att, index);
			    EventDispatcher.setCurrent(menu);
			    needsReset = 0;
			    isPageListOpen = true;
			    this.canvas.repaint();
			    break;
			}
			case 35:
			    isPageListOpen = false;
			    break;
			case 38: {
			    String[] names = new String[]{Strings.get(96), Strings.get(95), Strings.get(97)};
			    new ListScreen(names, Strings.get(44), Settings.colorQuality - 1, 26).onShow();
			    break;
			}
			case 91:
			    new TextEditor((byte) 0).start();
			    updateStatusBar();
			    needsReset = 0;
			    break;
			case 96:  if (startPageShown && LabelItem.current != null) {
			    if (LabelItem.current.style == 0) {
			        FormBuilder fb = new FormBuilder(1, null, null);
			        ReaderCanvas.showScreen(fb.build());
				    updateStatusBar();
			    }
			}
			break;
			case 98: if (instance.getCanvas().splashImage == null) {
	            repaintCanvas();
	            FormBuilder fb = new FormBuilder(1, null, null);
	            ReaderCanvas.showScreen(fb.build());
			    updateStatusBar();
			}
            break;
			case 99: {
			    FormBuilder fb = new FormBuilder(2, null, null);
			    ReaderCanvas.showScreen(fb.build());
			    updateStatusBar();
			    break;
			}
			case 101:
			    EventDispatcher.handleKey(Canvas.FIRE, this.getCanvas());
			    needsReset = 0;
			    break;
			case 102:
			    if (!ProgressBar.visible) {
			        Connection.cancelRequest(1, true);
			    }
			    break;
			case 105: {
			String message = "";
			if (2 == ProtocolHandler.lastTab) {
			    message = Strings.get(233);
			} else if (1 == ProtocolHandler.lastTab) {
			    message = Strings.get(234);
			}
			Dialog.create(Strings.get(58), message, 3, 151, 0, LabelItem.current).leftLabel = Strings.get(46);
			break;
			}
			case 106: if (Category.activePanel != null) {
			    String message = "";
			    if (2 == ProtocolHandler.lastTab) {
			        message = Strings.get(142);
			    } else if (ProtocolHandler.lastTab == 0) {
			        message = Strings.get(143);
			    } else if (1 == ProtocolHandler.lastTab) {
			        message = Strings.get(144);
			    }
			    if ((Category.activePanel.mode == 0 && (ProtocolHandler.store.historyItems == null || ProtocolHandler.store.historyItems.size() <= 0)) || (Category.activePanel.mode == 1 && (ProtocolHandler.store.favoriteItems == null || ProtocolHandler.store.feedItems.size() <= 0))) {
			        Dialog.create(Strings.get(58), Strings.get(214), 1, 0, 0);

			    } else {
			        Dialog.create(Strings.get(58), message, 3, 152, 0).leftLabel = Strings.get(47);
			    }
			}
			break;
			case 107: Connection.lastConnection = null;
			if (pageCacheEnabled) {
			    sendPage("<SR 1>\r\n", 112);
			} else {
			    sendPage("<SR 1>\r\n", 48);
			}
			break;
			case 108: sendMarkup("<SR 0>\r\n");
			break;
			case 110: Settings.totalTime = 0L;
			Settings.save();
			// Command 110 resets the total time, saves and then falls through into 109.
			case 109: try {
			    // platformRequest returns true when the MIDlet must exit before the request can be
			    // handled, so the app is destroyed then, and always for command 110.
			    if (instance.platformRequest(HandlerUI.QueryTheUrl(ProtocolHandler.browserUrl)) || command == 110) {
			        instance.destroyApp(true);
			        instance.notifyDestroyed();
			    }
			    ProtocolHandler.browserUrl = null;
			} catch (Exception e) {
			}
			break;
			case 111: Settings.totalTime = GraphicsUtil.currentTimeMillis();
			Settings.save();
			break;
			case 112: if (Connection.done) {
			    sendPageDefault("<KD>\r\n");
			}
			break;
			case 113: if (startPageShown) {
			    // Without the page cache, the page held in ProtocolHandler.cachedPage with its
			    // bars and link state is brought back as the current page and the held copy is
			    // cleared.
			    if (ProtocolHandler.cachedPage != null && canvas != null && !pageCacheEnabled) {
			        ReaderCanvas view = instance.getCanvas();
			        ProtocolHandler.currentPage = ProtocolHandler.cachedPage;
			        ReaderCanvas.horizontalBar = ProtocolHandler.cachedHorizontalBar;
			        ReaderCanvas.verticalBar = ProtocolHandler.cachedVerticalBar;
			        resetState();
			        ProtocolHandler.cachedPage = null;
			        ProtocolHandler.cachedHorizontalBar = null;
			        ProtocolHandler.cachedVerticalBar = null;
			        windowState = savedWindowState;
			        popupCount = savedPopupCount;
			        updateStatusBar();
			        view.setInUpdate(false);
			        view.scrollTo(ProtocolHandler.scrollOffsetX, ProtocolHandler.scrollOffsetY);
			        // In a pending view mode, a saved position below the content is clamped to
			        // contentHeight and shifted by the pan offset.
			        if (ProtocolHandler.pendingViewMode != 0 && ProtocolHandler.scrollOffsetY > ProtocolHandler.currentPage.contentHeight
			                - view.pageHeight) {
			            view.scrollY = Math.min(ProtocolHandler.currentPage.contentHeight, ProtocolHandler.scrollOffsetY)
			                    + view.panOffsetY;
			        }
			        // The cursor returns to its saved page position, expressed relative to the
			        // restored scroll and pan.
			        view.cursorScreenX = ProtocolHandler.scrollOffsetX + ProtocolHandler.savedCursorX - view.scrollX + view.panOffsetX;
			        view.cursorScreenY = ProtocolHandler.scrollOffsetY + ProtocolHandler.savedCursorY - view.scrollY + view.panOffsetY;
			        if (ProtocolHandler.pendingViewMode != 0) {
			            view.autoScroll = false;
			            view.setViewMode(ProtocolHandler.pendingViewMode);
			            ProtocolHandler.pendingViewMode = 0;
			        } else {
			            view.setViewMode(ProtocolHandler.pendingViewMode);
			        }
			        repaintCanvas();
			    } else if (pageCacheEnabled && (CachedPage.lastPageId >= 0 && CachedPage.find(CachedPage.lastPageId) != null || CachedPage.pooled != null)) {
			            resetState();
			            instance.getCanvas().viewMode = ProtocolHandler.pendingViewMode;
			            ProtocolHandler.pendingViewMode = 0;
			            switchToPage(CachedPage.lastPageId);

			        } else {
			            sendMarkup(Connection.buildPageTag(ProtocolHandler.currentPage.formId));
			    }
			} else if (currentPage > 0) {
			    if (!Connection.sent) {
			        int flags = 32;
			        if (pageCacheEnabled) {
			            flags = 40;
			        }

			        sendPageWithPrefix("<GB>\r\n", flags);
			    }
			} else {
			    // With no earlier page, the current tab's request is cancelled instead.
			    Connection.cancelRequest(ProtocolHandler.lastTab, true);
			}
			break;
			case 114: sendMarkup("<DR 1>\r\n");
			break;
			case 115: sendMarkup("<DR 0>\r\n");
			break;
			case 118: if (Dialog.current != null) {
			    Menu menu = null;
			    // Dialog kinds 1 and 2 get a two entry menu; any other kind leaves menu null, so
			    // setCurrent clears the current menu.
			    if (FormBuilder.dialogKind == 2) {
			        menu = new Menu(2, 0, SoftKeys.barTop, false);
			        menu.addEntry(119, Strings.get(128), 0, null);
			        menu.addEntry(121, Strings.get(127), 1, null);
			    } else if (FormBuilder.dialogKind == 1) {
			        menu = new Menu(2, 0, SoftKeys.barTop, false);
			        menu.addEntry(119, Strings.get(107), 0, null);
			        menu.addEntry(121, Strings.get(127), 1, null);
			    }
			    // overlay is cleared so the labels go to the soft bar, then the dialog becomes the
			    // overlay again.
			    ReaderCanvas.overlay = null;
			    EventDispatcher.navigator.setLabel(Strings.get(45), 101, 0);
			    EventDispatcher.navigator.setLabel(Strings.get(20), 2, 1);
			    ReaderCanvas.overlay = Dialog.current;
			    EventDispatcher.setCurrent(menu);
			}
			return;
			case 119: Dialog.closeCurrent();
			// 119 prepares the default report before sending; 120 sends the report as it stands;
			// 122 only prepares it.
			FormBuilder.prepareDefaultReport();
			FormBuilder.sendReport();
			break;
			case 120: Dialog.closeCurrent();
			FormBuilder.sendReport();
			break;
			case 121: {
			// Closes the current menu first through command 2, then shows form kind 0.
			handleCommand(2);
			FormBuilder fb = new FormBuilder(0, null, null);
			ReaderCanvas.showScreen(fb.build());
			break;
			}
			case 122: Dialog.closeCurrent();
			FormBuilder.prepareDefaultReport();
			break;
			case 135: Settings.layoutFlags |= 1;
			Settings.save();
			// Sends the markup sendPage held back while layout flag 1 was off.
			sendMarkup(pendingText);
			break;
			case 138: {
			// Copies the first pageFeedCount titles into the list of page feeds.
			String[] names = new String[ProtocolHandler.store.pageFeedCount];
			for (int index = 0; index < ProtocolHandler.store.pageFeedCount; index++) {
			    names[index] = ProtocolHandler.store.pageFeedTitles[index];
			}
			new ListScreen(names, Strings.get(166), 0, 24).onShow();
			break;
			}
			case 140: Settings.secureMode = 0;
			if (ProtocolHandler.lastMarkup != "") {
			    String markup = ProtocolHandler.lastMarkup;
			    ProtocolHandler.lastMarkup = "";
			    sendMarkup(markup);
			} else {
			    sendMarkup("<RF>\r\n");
			}
			break;
			case 144: {
			int size = PageStore.lpkRecords.size();
			String[] names = new String[size];
			for (int index = 0; index < size; index++) {
			    names[index] = ((Descriptor) PageStore.lpkRecords.elementAt(index)).name;
			}
			new ListScreen(names, Strings.get(169), 0, 25).onShow();
			break;
			}
			case 146: {
			int size = PageStore.dpromptRecords.size();
			String[] names = new String[size];
			int selected = 0;
			for (int pos = 0; pos < size; pos++) {
			    Descriptor desc = (Descriptor) PageStore.dpromptRecords.elementAt(pos);
			    names[pos] = desc.name;
			    // The prompt whose kind equals the current language id is preselected; with no
			    // match the first entry is.
			    if (desc.kind == Strings.languageId) {
			        selected = pos;
			    }
			}
			new ListScreen(names, Strings.get(181), selected, 27).onShow();
			break;
			}
			case 150:
			case 151:
			// 151 runs Category's menu command 0 (delete the focused entry), 152 command 1 (delete
			// all), and 150 command 2 (store the edited favourite) and then immediately command 0.
			case 152: Category.handleMenuCommand(command == 151 ? 0 : (command == 152 ? 1 : 2));
			if (command != 151 && command != 152) {
			    Category.handleMenuCommand(0);
			}
			updateStatusBar();
			break;
			case 153:
			break;
			case 180: new TextEditor().start();
			break;
			case 181: sendKeyStrokes("<BS>\r\n");
			break;
			case 191: if (instance.getCanvas().splashImage == null) {
			}
			break;
			case 198:  updateStatusBar();
			needsReset = 0;
			break;
			default:
			break;
			}
			// Restores the default left soft key and restarts the hide timer after any command
			// that left needsReset at 1 when no overlay is shown.
			if (needsReset == 1 && ReaderCanvas.overlay == null) {
			    EventDispatcher.navigator.setLabel(Strings.get(19), 1, 0);
			    THJava.scheduleSoftKeysHide();
			}
			return;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		    releaseMemory(THJava.memoryReserve, null);
		    ReaderCanvas.showLowMemoryAlert();
		}
	}

	/**
	 * Returns the size of the named store in bytes and then deletes the store, so each call leaves
	 * it removed; a store that cannot be opened gives 0.
	 */
	private static int getRecordSize(String name) {
		int size = 0;
		try {
			RecordStore store;
			size = (store = RecordStore.openRecordStore(name, false)).getSize();
			store.closeRecordStore();
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * The History store's size is read, which deletes it, on every call; a threshold above that
	 * size, or -1, drops other font stores, resets text size to 1 and queues a document tag.
	 */
	public static final void checkHistory(int historyThreshold) {
		if (historyThreshold > 0 + getRecordSize("History")
				|| historyThreshold == -1) {
			TextFont.deleteOtherFontStores(-1);
			Settings.textSize = 1;
			Connection.appendPending(buildDocumentTag());
		}
	}

	static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * Frees memory until target bytes are free: drops cached pages, asks the page to free memory,
	 * then removes children of scope from the end, descending into nested panels.
	 */
	public static final void releaseMemory(int target, Panel scope) {
		if (ProtocolHandler.currentPage == null) {
			return;
		}
		System.gc();
		try {
			// Dropping the page cache is tried first, as it costs the shown page nothing.
			if (pageCacheEnabled && Runtime.getRuntime().freeMemory() < target) {
				CachedPage.truncateAfter(-1);
				System.gc();
			}

			// A null scope means the root of the current page; only at the top level is the page
			// itself asked to free memory.
			if (scope == null) {
				Page page;
				scope = (page = ProtocolHandler.currentPage).root;
				if (Runtime.getRuntime().freeMemory() < target) {
					page.ensureMemory(target);
				}
			}

			if (Runtime.getRuntime().freeMemory() < target) {
				if (scope != null) {
					try {
						int size = scope.children.size();
						int keepCount = 0;
						// At the root the first 10 children are kept so the top of the page stays
						// visible.
						if (scope == ProtocolHandler.currentPage.root) {
							keepCount = 10;
						}
						// drop children from the end until enough memory is free
						while (Runtime.getRuntime().freeMemory() < target
								&& size > keepCount) {
							// A collection is forced every 20 children so freed items show up in
							// freeMemory.
							if (size % 20 == 0) {
								System.gc();
							}
							Region item;
							// A nested panel is emptied recursively and removed only once it has
							// no children left.
							if ((item = (Region) scope.children.elementAt(--size)) instanceof Panel) {
								releaseMemory(target, (Panel) item);
								if (((Panel) item).children.size() == 0) {
									scope.children.removeElementAt(size);
								}
								continue;
							}
							scope.children.removeElementAt(size);
							// A child with state above 0 is also removed from the panel's
							// selectable list.
							if (item.state > 0) {
								scope.removeSelectable(item);
							}
						}
					} catch (Exception e) {
						// A failure while trimming opens dialog kind 1, whose buttons run commands
						// 118 and 120.
						FormBuilder.dialogKind = 1;
						Dialog.create(Strings.get(126), Strings.get(134),
								Strings.get(19), 118, Strings.get(20), 120).closeOnLeft = false;
					} catch (OutOfMemoryError e) {
					}
				}
				System.gc();
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * Milder cleanup than releaseMemory: drops the page cache below memoryReserve, asks the page
	 * for 25000 bytes and compacts the session when memory is above the reserve.
	 */
	public static final void gcIfLow() {
		if (ProtocolHandler.currentPage == null) {
			return;
		}
		try {
			System.gc();
			if (pageCacheEnabled && Runtime.getRuntime().freeMemory() < memoryReserve) {
				CachedPage.truncateAfter(-1);
				System.gc();
			}
			ProtocolHandler.currentPage.ensureMemory(25000);
			System.gc();
			if (memoryReserve < Runtime.getRuntime().freeMemory()) {
				session.compact();
				System.gc();
			}
		} catch (OutOfMemoryError e) {
			// When memory runs out during cleanup, the full releaseMemory path is taken.
			ProtocolHandler.currentPage.ensureMemory(25000);
			releaseMemory(memoryReserve, null);
			System.gc();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * True only when every table row holds the three font sizes of this text size; with 4 rows,
	 * matched must be 12. A zero entry ends a row.
	 */
	public static boolean hasFontsForSize(int textSize) {
		int zone0 = FontLoader.getFontSize(textSize, 0);
		int zone1 = FontLoader.getFontSize(textSize, 1);
		int zone2 = FontLoader.getFontSize(textSize, 2);
		int matched = 0;
		int[][] table = TextFont.getStoredFontSizes();
		for (int row = 0; row < table.length; row++) {
			for (int col = 0; col < table[row].length && table[row][col] != 0; col++) {
				if (table[row][col] == zone0 || table[row][col] == zone1
						|| table[row][col] == zone2) {
					matched++;
				}
			}
		}
		if (matched == 3 * table.length) {
			return true;
		}
		return false;
	}

	/**
	 * The tag lists the text size, a 1 or 0 for vibrate, then the font sizes up to the first zero;
	 * text size 3 with sizes 7, 9, 0 gives "<FZ,3,1,7,9>" when vibrate is on.
	 */
	public static String buildFontSizeTag(int textSize, int[] fontSizes) {
		String tag = new StringBuffer().append("<FZ,").append(textSize).append(",").append(Settings.vibrate ? 1 : 0).toString();
		for (int idx = 0; idx < fontSizes.length && fontSizes[idx] != 0; idx++) {
			tag = new StringBuffer().append(tag).append(",").append(fontSizes[idx]).toString();
		}
		String result = new StringBuffer().append(tag).append(">\r\n").toString();
		Connection.removePending("<FZ,");
		return result;
	}

	/**
	 * Joins a DFC tag, the font size tag from row 0 of the stored font table and the LP tags, then
	 * an empty form tag on the start page or the current page's tag elsewhere.
	 */
	public static String buildDocumentTag() {
		int[][] table = TextFont.getStoredFontSizes();
		return new StringBuffer().append("<DFC ").append(ProtocolHandler.getMode()).append(">\r\n").append(buildFontSizeTag(Settings.textSize, table[0])).append(buildFontPackTags(table)).append(startPageShown ? "<FO,null>\r\n" : Connection.buildPageTag(ProtocolHandler.currentPage.formId)).toString();
	}

	/**
	 * One LP tag per language pack record with flags 1, each using the next table row from row 1
	 * on; kind 4 with row 10, 12, 0 gives "<LP 1 4 2 10 12>". Once rows run out a tag has count 0.
	 */
	public static String buildFontPackTags(int[][] table) {
		String tags = "";
		int row = 1;
		for (int entry = 0; entry < PageStore.lpkRecords.size(); entry++) {
			if (((Descriptor) PageStore.lpkRecords.elementAt(entry)).flags == 1) {
				int count = 0;
				String ids = "";
				String head = new StringBuffer().append(tags).append("<LP 1 ").append(((Descriptor) PageStore.lpkRecords.elementAt(entry)).kind).toString();
				for (int col = 0; row < table.length && col < table[row].length && table[row][col] != 0; col++) {
					ids = new StringBuffer().append(ids).append(" ").append(table[row][col]).toString();
					count++;
				}
				tags = new StringBuffer().append(head).append(" ").append(count).append(ids).append(">\r\n").toString();
				row++;
			}
		}
		// Pending LP tags are removed so only the returned tags are sent.
		Connection.removePending("<LP ");
		return tags;
	}

	/**
	 * Drops cached pages since they used the old size, then sends the new font tags; nothing is
	 * sent while the canvas is updating or no page exists.
	 */
	public final void changeTextSize(String prefix, int textSize) {
		if (pageCacheEnabled) {
			CachedPage.truncateAfter(-1);
		}
		if (this.canvas.isInUpdate() || ProtocolHandler.currentPage == null) {
			return;
		}
		// Sizes 0 to 4 become 1 to 5 and 5 becomes 3 on canvases wider than 176 pixels, else 1;
		// each of these turns vibrate on, any other value keeps it.
		switch (textSize) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			Settings.vibrate = true;
			if (textSize == 5) {
				if (instance.canvas.canvasWidth > 176) {
					textSize = 3;
				} else {
					textSize = 1;
				}
			} else {
				textSize++;
			}
		}
		// On the start page, vibrate off forces size 1, and the DFC tag is added when no
		// connection is open yet.
		if (startPageShown) {
			if (!Settings.vibrate) {
				textSize = 1;
			}
			int[][] table = TextFont.getStoredFontSizes();
			String sizeTag = buildFontSizeTag(textSize, table[0]);
			// sizeTag already ends in CRLF, so the DFC tag simply goes in front.
			if (!Connection.done) {
				sizeTag = new StringBuffer().append("<DFC ").append(ProtocolHandler.getMode()).append(">\r\n").append(sizeTag).toString();
			}
			String full = new StringBuffer().append(sizeTag).append(buildFontPackTags(table)).toString();
			full = new StringBuffer().append(prefix).append(full).toString();
			// When the stored fonts do not cover the new text size, the tags are sent with a null
			// form; otherwise the size is committed locally and the start page is reloaded.
			if (!hasFontsForSize(textSize)) {
				full = new StringBuffer().append(full).append("<FO,null>\r\n").toString();
				sendMarkup(full);
			} else {
				Settings.textSize = (byte) textSize;
				ProtocolHandler.initLayouts();
				Connection.appendPending(full);
				Connection.cancelRequest(ProtocolHandler.lastTab, true);
			}
			// Without the page cache, the held page would use the old size, so it is discarded.
			if (!pageCacheEnabled) {
				ProtocolHandler.cachedPage = null;
				ProtocolHandler.cachedHorizontalBar = null;
				ProtocolHandler.cachedVerticalBar = null;
			}
			return;
		}
		// Outside the start page the tags always go to the server with the current page's tag.
		int[][] table = TextFont.getStoredFontSizes();
		String sizeTag = buildFontSizeTag(textSize, table[0]);
		String packTags = buildFontPackTags(table);
		sendMarkup(new StringBuffer().append(prefix).append(sizeTag).append(packTags).append(Connection.buildPageTag(ProtocolHandler.currentPage.formId)).toString());
	}

	/**
	 * The editor mode is one above mode and the screen kind four above, so mode 0 gives
	 * TextEditor.mode 1 and screenKind 4.
	 */
	static void startTextEditor(int mode) {
		try {
			updateStatusBar();
			TextEditor.mode = (byte) (mode + 1);
			TextEditor worker;
			(worker = new TextEditor((byte) 0)).screenKind = mode + 4;
			worker.start();
			return;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			releaseMemory(memoryReserve, null);
			ReaderCanvas.showLowMemoryAlert();
		}
	}

	/**
	 * Repaints the page and refreshes the labels, starting the soft key hide timer first.
	 */
	static void reloadPage() {
		try {
			scheduleSoftKeysHide();
			instance.canvas.repaint();
			updateStatusBar();
			return;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			releaseMemory(memoryReserve, null);
			ReaderCanvas.showLowMemoryAlert();
		}
	}

	/**
	 * Only clears focusedPanel when a panel is marked focused.
	 */
	static void clearFocusedPanel() {
		if (panelFocused) {
			panelFocused = false;
			focusedPanel = null;
		}
	}

	/**
	 * Leaves the start page state: clears the flag and the active category, saved category, label
	 * and focused item.
	 */
	private static void resetState() {
		startPageShown = false;
		Category.activePanel = null;
		InputField.savedCategory = null;
		LabelItem.current = null;
		ReaderCanvas.focusedItem = null;
	}

	/**
	 * Sets the left label and picks the right one from start page, progress and link state, then
	 * closes any current menu.
	 */
	static void updateStatusBar() {
		EventDispatcher.navigator.setLabel(Strings.get(19), 1, 0);
		if (startPageShown) {
			// With the cache on, the Back label depends on page 0 being cached; without it, on a
			// held page.
			boolean hasSaved = ProtocolHandler.cachedPage != null;
			if (pageCacheEnabled) {
				hasSaved = CachedPage.find(0) != null;
			}
			if (hasSaved && highestPage > 0) {
				EventDispatcher.navigator.setLabel(Strings.get(26), 5, 1);
			} else {
				EventDispatcher.navigator.setLabel("", 0, 1);
			}
		} else if (!session.isStarted && !ProgressBar.visible) {
			// windowState 1 offers command 27, a known page offers Back, and otherwise string 40
			// with command 0.
			if (windowState == 1) {
				EventDispatcher.navigator.setLabel(Strings.get(29), 27, 1);
			} else if (currentPage >= 0) {
				EventDispatcher.navigator.setLabel(Strings.get(26), 5, 1);
			} else {
				EventDispatcher.navigator.setLabel(Strings.get(40), 0, 1);
			}
		} else {
			EventDispatcher.navigator.setLabel(Strings.get(27), 6, 1);
			showSoftKeys();
		}
		EventDispatcher.setCurrent(null);
	}

	/**
	 * Offers two choices for the number decoded from data, which the list keeps as its target;
	 * list id 30 handles the answer.
	 */
	static void showPhoneChoice(byte[] data) {
	    ListScreen list = new ListScreen(new String[]{Strings.get(118), Strings.get(117)}, new StringBuffer().append(Strings.get(248)).append(":").toString(), 0, 30);
	    list.target = TextFont.decodeString(data);
	    list.onShow();
	}

	/**
	 * Cancels any pending hide and moves the bar to barY, its shown position.
	 */
	public static void showSoftKeys() {
		cancelSoftKeysHide();
		SoftKeys.barTop = SoftKeys.barY;
	}

	/**
	 * Each call makes a new one shot Timer firing in 2 seconds, after cancelling the previous one,
	 * so only the latest fires.
	 */
	public static void scheduleSoftKeysHide() {
		cancelSoftKeysHide();
		ActionTask.scrollEnabled |= 1;
		softKeysHideTimer = new Timer();
		softKeysHideTask = new ActionTask(0);
		softKeysHideTimer.schedule(softKeysHideTask, 2000L);
	}

	/**
	 * Clears bit 1 of scrollEnabled that scheduleSoftKeysHide sets; the cancelled Timer cannot be
	 * reused, so each schedule creates a new one.
	 */
	public static void cancelSoftKeysHide() {
		ActionTask.scrollEnabled &= ~1;
		if (softKeysHideTimer != null && softKeysHideTask != null) {
			softKeysHideTimer.cancel();
		}
	}

	/**
	 * serviceRepaints blocks until the pending paint finishes, so callers see the canvas drawn.
	 */
	static void repaintCanvas() {
		instance.canvas.repaint();
		instance.canvas.serviceRepaints();
	}
	
	/**
	 * Sets the device flags from the microedition.platform property and from probes for optional
	 * classes; with a null property every model flag stays false.
	 */
	private static void detectPlatform() {
		String platform = System.getProperty("microedition.platform");

        // The wireless messaging API is detected by loading its connection class.
        try {
        	Class.forName("javax.wireless.messaging.MessageConnection");
        	hasWirelessMessaging = true;
        } catch (Exception e) {
        	hasWirelessMessaging = false;
        }
        
        if (platform != null) {
        	if (platform.indexOf("P910") != -1) {
                isP910 = true;
            }
        } else {
        	isP910 = false;
    	}
        
        if (platform != null) {
            String lower;
            if ((lower = platform.toLowerCase()).indexOf("windows ce") < 0
                    && lower.indexOf("moto_q") < 0
                    && lower.indexOf("intent jte") >= 0) {
                isIntentJte = true;
            }
    	}
        
        isSony = (platform != null && platform.indexOf("Sony") != -1);
        
        // The vendor flag is set if any of five vendor classes exists or the platform name
        // contains a model prefix.
        isSamsung = (classExists("com.samsung.util.AudioClip")
                || classExists("com.samsung.util.LCDLight")
                || classExists("com.samsung.util.SM")
                || classExists("com.samsung.util.SMS")
                || classExists("com.samsung.util.Vibration")
                || (platform != null && platform.toLowerCase().indexOf("sgh") >= 0));
        
        
        if (platform != null) {
        	if (platform.indexOf("P910") != -1 || platform.indexOf("P900") != -1 || platform.indexOf("P990") != -1) {
        		isP9xxModel = true;
            }
        } else {
        	isP9xxModel = false;
    	}
        
        
        // A platform string containing any of the listed model names sets isNokiaModel.
        String[] models = {
                "Nokia6101", "Nokia6020", "Nokia6070"
            };

        if (platform != null) {        	
            for (int i = 0; i < models.length; i++) {
            	if (platform.indexOf(models[i]) != -1) {
            		isNokiaModel = true;
            	}
            }
        } else {
            isNokiaModel = false;
        }
        
        
        // If the bundled image cannot be loaded the profile flag is 0.
        try {
        	Image.createImage("/jtest.jpg");
        	isJ2meProfile = (platform != null && "j2me".indexOf(platform.toLowerCase()) != -1) ? 0 : 1;
        } catch (Exception e) {
        	isJ2meProfile = 0;
        }
        
	}
	
	/**
	 * Sends key strokes: without a home URL the text is queued in pendingMarkup and a KS 0 or
	 * empty request flushes it; with one, the first call sends a KS header, later calls send text
	 * only.
	 */
	static void sendKeyStrokes(String text) {
		String out = null;
		int length;
		// An empty home URL sets load flag 4; with no connection, flag 8 is also set and only an
		// empty line is sent.
		if ((length = Settings.homeUrl.length()) <= 0) {
			Settings.loadFlags |= 4;
			if (Connection.pendingMarkup != null) {
				Connection.pendingMarkup = new StringBuffer().append(Connection.pendingMarkup).append(text).toString();
			} else {
				Connection.pendingMarkup = text;
			}
			String send;
			if (Connection.done) {
				send = "<KS 0>\r\n";
				instance.keyStreamState = 2;
			} else {
				send = "\r\n";
				Settings.loadFlags |= 8;
			}
			sendPage(send, 0);
			return;
		}
		// The KS header carries the hex length and the home URL, so a 26 character URL gives "<KS
		// 1a ...>".
		if (instance.keyStreamState == 0) {
			instance.keyStreamState = 1;
			out = new StringBuffer().append("<KS ").append(Integer.toHexString(length)).append(" ").append(Settings.homeUrl).toString();
			out = new StringBuffer().append(out).append(">\r\n").append(text).toString();
		} else if (instance.keyStreamState == 2) {
			sendPage(out = text, 0);
		}
		// State 1 goes to 2 here, so the header goes out once; when connected it is sent with flag
		// 16, otherwise it is queued.
		if (instance.keyStreamState == 1) {
			instance.keyStreamState = 2;
			if (Connection.done) {
				sendPage(out, 16);
			} else {
				Settings.loadFlags |= 4;
				if (Connection.pendingMarkup != null) {
					Connection.pendingMarkup = new StringBuffer().append(Connection.pendingMarkup).append(out).toString();
				} else {
					Connection.pendingMarkup = out;
				}
				sendPage("\r\n", 0);
			}
		}
	}
	
	/**
	 * Runs the startup only when the descriptor check passes; the canvas, key stream and session
	 * are reset first, and run continues the work on a new thread.
	 */
	public void startPoint() {
		// the application only starts when the expected descriptor properties are present
		byte[] LNX = new byte[]{66,98,100,97,49,37,28,91,95,72,84,102,100,95,93,95,85,55};
		byte[] ENX = new byte[]{77,60,60,89,101,98,25,61,73,109,88};
		String LN = FormBuilder.Handler1(LNX);
		String EN =FormBuilder.Handler1(ENX);
		// Two application properties are read, the second named by a decoded prefix with "-1"
		// after it.
		String chk1 = ((MIDlet) this).getAppProperty(EN); 
		String chk2 = FormBuilder.Handler1("M<<Yeb".getBytes());
		String chk3 = ((MIDlet) this).getAppProperty(new StringBuffer().append(chk2).append("-1").toString()).substring(0, LNX.length);
		// Both the first property and the start of the second, cut to the length of LNX, must
		// equal LN.
		if ((LN.equals(chk1)) && (LN.equals(chk3))) {
			this.canvas = null;
			this.keyStreamState = (byte) 0;
			session = null;
			THJava self = this;
			try {
				detectPlatform();

				instance = self;
				self.canvas = new ReaderCanvas();
				
				ReaderCanvas.showScreen(self.canvas);
				repaintCanvas();
				self.progressBar = new ProgressBar();
				// instance must be set before the thread starts, since run and initSession use it.
				new Thread(instance).start();
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
		} else {
			System.out.println(FormBuilder.Handler1("P\\jNcg".getBytes()));
			return;
		}
	}
}
