/*
 * Drives a browsable content catalogue on a MIDP phone. At startup it restores saved settings and
 * a cached or bundled menu XML into a navigation history. It then routes soft-key commands and
 * menu selections to handlers that open nodes, send server requests or launch platform actions.
 * Each request is a "code,argument" string, such as "-4,F,id", shown through one shared loading
 * canvas that is guarded by lock. The result callbacks act only when their target equals the
 * loading canvas's target, and then clear it. Fetched menus, details, previews and icons sit in
 * record-store caches keyed "item~parent" or "image^item~parent", and purgeStaleData, pruneList
 * and cleanupCaches trim those caches against the history.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GalleryMidlet extends MIDlet implements CommandListener {

    /**
     * Created in initialize after the root tree is parsed, and static so other screens can read
     * the loaded styles without a reference to the MIDlet.
     */
    public static StyleSettings styles;
    public GalleryCanvas homeScreen;
    public ContentCanvas detailScreen;
    public MediaPreviewCanvas previewScreen;
    private GalleryXmlParser xmlLoader;
    private NavigationHistory siteTree;
    private SearchCanvas searchScreen;
    /**
     * The single loading canvas for the pending request, or null when none is pending.
     * showMessage, closeMessage, popMessage and every result callback read and replace it inside
     * synchronized (lock).
     */
    public LoadingCanvas loadingScreen = null;
    /**
     * A separate Boolean instance made with new, so this monitor is not shared with Boolean.TRUE
     * or with any other code that locks on a boxed value.
     */
    private Boolean lock = new Boolean(true);
    /**
     * Nesting counter for loading requests, starting at -1. showMessage and showMessageFrom
     * increment it, popMessage decrements it, and resetDepth puts it back to -1 after an action
     * launch, a handled result or a final pop.
     */
    private static short depth = -1;
    /**
     * Set true when a folder with exactly one child is opened straight through to that child, and
     * false when the folder's list is shown.
     */
    public static boolean loadedFromCache = false;
    public static int screenWidth;
    public static int screenHeight;
    public static String appVersion;
    public static String secondaryUrl;
    public static String upgradeUrl;
    public static String upgradeMandatory;
    /**
     * While true, parseItemKey ignores the upgrade segment and always starts the marquee.
     */
    public static boolean busy = false;
    public static boolean liteMode = false;
    public static boolean playSounds;
    public static boolean serverAnswered = false;
    public static boolean flagUpdateImage;
    /**
     * Set by parseItemKey: 0 when the key came from the store, -1 when there is no key or its
     * expiry part does not parse, and otherwise the parsed number.
     */
    public static long cacheExpiry;
    public static long lastUpdate;
    public Image headerImage;
    public Image canvasImage;
    public static int canvasImageY = 20;
    /**
     * Ad state read from the config XML by loadConfig. adImage is decoded by applyImage, and
     * currentXml is the config that applyImage saves once the ad image decodes.
     */
    public static ListItem adItem = null;
    public static boolean imageLoaded = false;
    public static Image adImage = null;
    public static String currentXml = null;
    public static boolean firstRun = true;
    /**
     * exitAlert asks the user to confirm an exit before pendingUrl is opened. smsAlert asks the
     * user to confirm sending smsTarget, which is packed as "number:text".
     */
    private TextPageCanvas exitAlert = null;
    private TextPageCanvas smsAlert = null;
    private String smsTarget = null;
    private String pendingUrl = null;
    public static String searchQuery;
    /**
     * Layout metrics written only by computeLayout. Each Copy field holds the value computed
     * there, so code that changes the plain field can restore it.
     */
    public static int itemWidth;
    public static int itemHeight;
    public static int midX;
    public static int topY;
    public static int bottomY;
    public static int rowBase;
    public static int rowTop;
    public static int rowTopCopy;
    public static int midXCopy;
    public static int topYCopy;
    public static int bottomYCopy;
    public static int lastRow;
    public static int lastRowTop;
    public static int lastRowTopCopy;

    /**
     * Command priorities match the NameSize menu entries below, so the soft-key menu and the drawn
     * menu sort the same way. refreshCommand and refreshAllCommand share the label "Refresh" but
     * send different requests.
     */
    public Command openCommand = new Command("Open", Command.SCREEN, 90);
    public Command refreshCommand = new Command("Refresh", Command.SCREEN, 91);
    public Command connectCommand = new Command("Connect", Command.SCREEN, 91);
    public Command yesCommand = new Command("Yes", Command.SCREEN, 94);
    public Command noCommand = new Command("No", Command.SCREEN, 95);
    public Command recommendCommand = new Command("Recommend", Command.SCREEN, 92);
    public Command settingsCommand = new Command("Settings", Command.SCREEN, 93);
    public Command liteCommand = new Command("Lite!", Command.SCREEN, 95);
    public Command aboutCommand = new Command("About", Command.SCREEN, 94);
    public Command exitCommand = new Command("Exit", Command.SCREEN, 96);
    public Command refreshAllCommand = new Command("Refresh", Command.SCREEN, 96);
    public Command previewCommand = new Command("Preview", Command.SCREEN, 97);
    public Command downloadCommand = new Command("Download", Command.SCREEN, 98);
    public Command backCommand = new Command("Back", Command.BACK, 99);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 99);
    public Command okCommand = new Command("Ok", Command.SCREEN, 101);
    public Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 100);

    /**
     * Drawn-menu entries that dispatchItem maps to commands by object identity, not by label.
     * Their numbers are the priorities that insertSorted orders by.
     */
    public NameSize getGprsItem = new NameSize("Get GPRS version", 91);
    public NameSize openItem = new NameSize("Open", 90);
    public NameSize refreshItem = new NameSize("Refresh", 91);
    public NameSize recommendItem = new NameSize("Recommend", 92);
    public NameSize settingsItem = new NameSize("Settings", 93);
    public NameSize aboutItem = new NameSize("About", 94);
    public NameSize exitItem = new NameSize("Exit", 96);
    public NameSize refreshAllItem = new NameSize("Refresh", 96);
    public NameSize previewItem = new NameSize("Preview", 97);
    public NameSize downloadItem = new NameSize("Download", 98);
    public NameSize liteItem = new NameSize("Lite!", 95);
    public NameSize yesItem = new NameSize("Yes", 94);
    public NameSize noItem = new NameSize("No", 95);

    /**
     * All real setup is deferred to startApp and initialize. The constructor builds no screens.
     */
    public GalleryMidlet() {
        // Built but never kept or attached to a screen.
        new Command("Get GPRS version", Command.SCREEN, 91);
    }

    /**
     * On a first start no screen is current yet, so the sound setting and version are read and the
     * splash is shown. On a resume the screen that was current is set again unchanged.
     */
    public void startApp() {
        Displayable d;
        if ((d = Display.getDisplay(this).getCurrent()) == null) {
            parseSettings(StoreManager.getMetadataStore().getSettings());
            appVersion = getAppProperty("MIDlet-Version");
            SplashCanvas splashCanvas = new SplashCanvas(this);
            Display.getDisplay(this).setCurrent(splashCanvas);
        } else {
            Display.getDisplay(this).setCurrent(d);
        }
    }

    /**
     * Synchronized so that a second call, such as the one made from the lite command, cannot
     * interleave with one in progress. It fills the history root, styles, the home canvas and the
     * saved config and item key, and it may delete the stores first.
     */
    public final synchronized void initialize() throws Exception {
        this.siteTree = NavigationHistory.getInstance();
        this.xmlLoader = GalleryXmlParser.getInstance(this);
        MetadataStore metadata = null;

        try {
            liteMode = (metadata = StoreManager.getMetadataStore()).isLiteMode();
        } catch (Exception e) {
            liteMode = false;
        }

        // Each present property must parse as an int. The first one that fails skips the rest
        // without notice.
        try {
            if (getAppProperty("LabelStringWidth") != null) {
                Layout.labelStringWidth = Integer.parseInt(getAppProperty("LabelStringWidth"));
            }

            if (getAppProperty("LeftSoftKey") != null) {
                Layout.starKeyCode = Integer.parseInt(getAppProperty("LeftSoftKey"));
            }

            if (getAppProperty("RightSoftKey") != null) {
                Layout.poundKeyCode = Integer.parseInt(getAppProperty("RightSoftKey"));
            }

            if (getAppProperty("BackKey") != null) {
                Layout.unsetKeyCode = Integer.parseInt(getAppProperty("BackKey"));
            }

            if (getAppProperty("CancelKey") != null) {
                Integer.parseInt(getAppProperty("CancelKey"));
            }
        } catch (Exception e) {
        }

        // These fixed key codes are assigned after the properties are read, so they replace any
        // LeftSoftKey, RightSoftKey or BackKey value read above.
        Layout.starKeyCode = -6;
        Layout.poundKeyCode = -7;
        Layout.unsetKeyCode = -11;

        try {
            // Needs screenWidth and screenHeight set beforehand, because the canvas image is sized
            // from them. A failure leaves headerImage and canvasImage unset instead of aborting
            // start-up.
            buildBackground();
        } catch (Exception e) {
        }

        // metadata is null here if getMetadataStore threw above, which makes this line throw out of
        // initialize.
        if (metadata.getAppVersion() != null && getAppProperty("MIDlet-Version").equals(metadata.getAppVersion())) {
            // A stored app version equal to the running MIDlet-Version makes the metadata rebuild
            // and all stores get deleted before the body is used.
            metadata.rebuild();
            StoreManager.deleteStores();
        }

        // The body is read before the lite branch rebuilds the metadata, but only the non-lite
        // branch below uses it.
        byte[] xmlData = metadata.getBody();
        if (liteMode) {
            metadata.rebuild();
            StoreManager.deleteStores();
            // Lite mode discards the stores and takes its root from the bundled /tree.xml. A parse
            // failure leaves the history without a root folder.
            InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/tree.xml"));

            try {
                FolderItem rootFolder = this.xmlLoader.parseRootFolder(reader);
                this.siteTree.push(rootFolder);
            } catch (Exception e) {
            }
        } else if (xmlData != null) {
            // The cached server menu becomes the root folder of the history.
            ByteArrayInputStream byteStream = new ByteArrayInputStream(xmlData);
            InputStreamReader reader = new InputStreamReader(byteStream);

            try {
                FolderItem rootFolder = this.xmlLoader.parseRootFolder(reader);
                this.siteTree.push(rootFolder);
            } catch (Exception e) {
            }
        } else if (metadata.getMobileId().equals("NULL")) {
            // With neither a lite flag nor a cached body, a mobile id equal to "NULL" makes the
            // metadata reset.
            metadata.reset();
        }

        styles = new StyleSettings(this);
        styles.loadStyles();
        // The home canvas is created once and reused when initialize runs again from the lite
        // command.
        if (this.homeScreen == null) {
            this.homeScreen = new GalleryCanvas(this);
        }

        try {
            // A stored item key makes the saved config and key run again with their startup flags
            // set. loadConfig then does not write the config back, and parseItemKey neither stores
            // the key nor trusts its expiry.
            if (metadata.getItemKey() != null) {
                this.loadConfig(metadata.getConfig(), true);
                this.parseItemKey(metadata.getItemKey(), true);
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    public void pauseApp() {
    }

    /**
     * cleanupCaches reads and removes entries through the icon stores, so it runs before closeAll
     * closes the stores.
     */
    public void destroyApp(boolean arg) {
        this.cleanupCaches();
        StoreManager.closeAll();
    }

    /**
     * Computes item and row positions from the screen size. For example, screen 240x320 with width
     * 20 and height 30 gives midX 120, topY 120-15-1=104, bottomY 135, rowBase 320-40-3=277,
     * rowTop 277+20+1=298, lastRow 319 and lastRowTop 299. Halves use integer division, so an odd
     * height loses one pixel.
     */
    public static final void computeLayout(int width, int height) {
        itemWidth = width;
        itemHeight = height;
        midX = screenWidth / 2;
        topY = midX - height / 2;
        bottomY = midX + height / 2;
        rowBase = screenHeight - 2 * width - 2 - 1;
        rowTop = rowBase + width;
        ++rowTop;
        --topY;
        rowTopCopy = rowTop;
        midXCopy = midX;
        topYCopy = topY;
        bottomYCopy = bottomY;
        lastRow = screenHeight - 1;
        lastRowTop = lastRow - width;
        lastRowTopCopy = lastRowTop;
    }

    /**
     * The two confirmation canvases are handled first. Any command on them other than Ok or Cancel
     * does nothing, because they never reach the general chain in the else branch.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this.exitAlert) {
            if (command == this.okCommand && this.pendingUrl != null) {
                this.openUrl(this.pendingUrl);
                return;
            }

            if (command == this.cancelCommand) {
                Display.getDisplay(this).setCurrent(this.exitAlert.getParentDisplay());
                return;
            }
        } else if (displayable == this.smsAlert) {
            if (command == this.okCommand) {
                String phone = this.smsTarget;
                // The current node's id travels as the label, and smsTarget still holds
                // "number:text" as packed by openCurrentNode.
                this.sendSms(this.siteTree.getCurrent().id, phone);
                return;
            }

            if (command == this.cancelCommand) {
                Display.getDisplay(this).setCurrent(this.homeScreen);
                return;
            }
        } else {
            if (command == this.openCommand) {
                this.openCurrentNode();
                return;
            }

            // Connect behaves exactly like Refresh.
            if (command == this.connectCommand) {
                this.commandAction(this.refreshCommand, displayable);
                return;
            }

            // Request strings are "code,argument" pairs; "-1" asks for the root, with the bottom
            // history id when there is history and not lite mode, else the literal NULL.
            if (command == this.refreshCommand) {
                if (this.siteTree.hasHistory() && !liteMode) {
                    // With a bottom history node whose id is "home", this sends "-1,home".
                    // handleLoadResult later rebuilds the menu and leaves lite mode.
                    String root = "-1," + this.siteTree.peekBottom().id;
                    this.showMessage(root);
                    return;
                }

                this.showMessage("-1,NULL");
                return;
            }

            if (command == this.recommendCommand) {
                RecommendCanvas recommendCanvas = new RecommendCanvas(this);
                Display.getDisplay(this).setCurrent(recommendCanvas);
                return;
            }

            if (command == this.settingsCommand) {
                SettingsCanvas settingsCanvas = new SettingsCanvas(this);
                Display.getDisplay(this).setCurrent(settingsCanvas);
                return;
            }

            if (command == this.aboutCommand) {
                // Shows the rights text on the home canvas and redraws it without changing the
                // current screen.
                this.homeScreen.showRights();
                this.homeScreen.refresh();
                return;
            }

            // Switching to lite mode persists the flag before initialize runs, because initialize
            // rereads it from the metadata store and would otherwise reset liteMode.
            if (command == this.liteCommand) {
                liteMode = true;
                this.homeScreen.showHome();

                try {
                    StoreManager.getMetadataStore().setLiteMode(true);
                } catch (Exception e) {
                }

                try {
                    this.initialize();
                } catch (Exception e) {
                }

                // After initialize has reparsed the bundled tree, menu records for folders no
                // longer in the history are dropped together with their content and preview
                // entries.
                this.purgeStaleData();
                this.homeScreen.reset();
                this.homeScreen.buildMenu();
                this.homeScreen.refresh();
                Display.getDisplay(this).setCurrent(this.homeScreen);
                return;
            }

            // Yes refreshes from the server, and No switches to lite mode. dispatchItem maps
            // noItem to Exit instead.
            if (command == this.yesCommand) {
                this.commandAction(this.refreshCommand, displayable);
                return;
            }

            if (command == this.noCommand) {
                this.commandAction(this.liteCommand, displayable);
                return;
            }

            // Releases the caches and stores through destroyApp before telling the platform the
            // MIDlet has ended.
            if (command == this.exitCommand) {
                this.destroyApp(true);
                this.notifyDestroyed();
                return;
            }

            if (command == this.refreshAllCommand) {
                // Asks the server again for the top folder ("-4,F,id" form) and pops at once. When
                // the reply matches, handleLoadResult calls openCurrentNode on whatever is current
                // after the pop.
                String request = "-4," + ContentItem.TYPE_F + "," + this.siteTree.peekTop().id;
                this.showMessage(request);
                this.siteTree.pop();
                return;
            }

            if (command == this.backCommand) {
                // After a pop that lands on a search list, its results are cleared and it is
                // collapsed, so openCurrentNode shows the search form again. If instead the top
                // folder has a single child and the current node is an item, that folder was
                // passed through automatically, so a second pop skips it.
                this.siteTree.pop();
                if (this.siteTree.getCurrent().type.equals(ContentItem.TYPE_SEARCH)) {
                    KeyValueList searchList;
                    (searchList = (KeyValueList) this.siteTree.getCurrent()).clearChildren();
                    searchList.setExpanded(false);
                    this.openCurrentNode();
                } else if (this.siteTree.peekTop().type.equals(ContentItem.TYPE_FOLDER)
                        && ((FolderItem) this.siteTree.peekTop()).getChildCount() == 1
                        && this.siteTree.getCurrent().type == ContentItem.TYPE_ITEM) {
                    this.siteTree.pop();
                }

                this.homeScreen.reset();
                return;
            }

            // Closes the loading canvas and notifies the download handler of the cancelled target.
            if (command == this.cancelCommand) {
                this.closeMessage();
                return;
            }

            if (command == this.upgradeCommand) {
                // Leaves the application, because openUrl destroys the MIDlet after the platform
                // request.
                this.openUrl(upgradeUrl);
            }
        }

    }

    /**
     * Translates a drawn-menu selection into the matching command so both menus share one handler.
     * Get GPRS version, Refresh and Yes all send a refresh. Refresh-all in lite mode falls back to
     * the plain root refresh.
     */
    public final void dispatchItem(NameSize selectedItem, Displayable displayable) {
        if (selectedItem == this.openItem) {
            this.commandAction(this.openCommand, displayable);
        } else if (selectedItem == this.getGprsItem) {
            this.commandAction(this.refreshCommand, displayable);
        } else if (selectedItem == this.refreshItem) {
            this.commandAction(this.refreshCommand, displayable);
        } else if (selectedItem == this.recommendItem) {
            this.commandAction(this.recommendCommand, displayable);
        } else if (selectedItem == this.settingsItem) {
            this.commandAction(this.settingsCommand, displayable);
        } else if (selectedItem == this.aboutItem) {
            this.commandAction(this.aboutCommand, displayable);
        } else if (selectedItem == this.yesItem) {
            this.commandAction(this.refreshCommand, displayable);
        } else if (selectedItem == this.noItem) {
            this.commandAction(this.exitCommand, displayable);
        } else if (selectedItem == this.liteItem) {
            this.commandAction(this.liteCommand, displayable);
        } else if (selectedItem == this.exitItem) {
            this.commandAction(this.exitCommand, displayable);
        } else if (selectedItem == this.refreshAllItem) {
            if (liteMode) {
                this.commandAction(this.refreshCommand, displayable);
            } else {
                this.commandAction(this.refreshAllCommand, displayable);
            }
        } else if (selectedItem == this.previewItem) {
            this.commandAction(this.previewCommand, displayable);
        } else if (selectedItem == this.downloadItem) {
            this.commandAction(this.downloadCommand, displayable);
        } else if (selectedItem == this.getGprsItem) {
            this.commandAction(this.refreshCommand, displayable);
        }
    }

    /**
     * Opens the current history node by kind: an action launches a call, SMS prompt or URL; a folder
     * is shown or fetched; a list item shows its detail; a search list shows results or the form.
     */
    public final void openCurrentNode() {
        ContentItem currentNode = null;

        try {
            currentNode = this.siteTree.getCurrent();
        } catch (Exception e) {
        }

        try {
            this.siteTree.peekTop();
        } catch (Exception e) {
        }

        try {
            if (currentNode.action != null) {
                // Launching an action ends any nesting of loading requests.
                resetDepth();
                String detailLabel;
                String phone;
                if (currentNode.action.startsWith("call")) {
                    // Everything after the first ':' becomes the number, so "call:123" dials
                    // "tel:123". With no ':', indexOf gives -1 and the whole action string follows
                    // "tel:".
                    phone = "tel:" + currentNode.action.substring(currentNode.action.indexOf(':') + 1);
                    this.platformRequest(phone);
                    return;
                }

                if (currentNode.action.startsWith("sms")) {
                    phone = currentNode.action.substring(currentNode.action.indexOf(':') + 1);
                    // An "sms:number@text" action is repacked as "number:text"; sendSms splits it
                    // back at the first colon. An action without '@' throws and falls through to the
                    // node-kind handling below.
                    detailLabel = phone.substring(0, phone.indexOf('@')) + ":" + phone.substring(phone.indexOf('@') + 1);
                    this.smsTarget = detailLabel;
                    // The user confirms on this canvas, and commandAction's Ok branch then calls
                    // sendSms with the packed target.
                    this.smsAlert = new TextPageCanvas(this, "PLUS will now send a SMS", 3, null, this);
                    Display.getDisplay(this).setCurrent(this.smsAlert);
                    return;
                }

                // Any other action is handed to the platform as a URL, which also exits the
                // MIDlet.
                this.openUrl(currentNode.action);
                return;
            }
        } catch (Exception e) {
        }

        String statusCode;
        if (currentNode.type == ContentItem.TYPE_FOLDER) {
            // A folder's rank holds the expiry that mergeChildren stored. A rank other than -1
            // that is already in the past forces a fresh "-4" fetch of the folder, even when its
            // children are present.
            if (((FolderItem) currentNode).getRank() != -1L && ((FolderItem) currentNode).getRank() < System.currentTimeMillis()) {
                statusCode = "-4," + ContentItem.TYPE_F + "," + currentNode.id;
                this.showMessage(statusCode);
                return;
            }

            // A true result leads straight to showing the folder. A false result leads to loading
            // its children from the menu store, a bundled resource or the server, in that order.
            if (this.siteTree.pushIfNotEmpty((FolderItem) currentNode)) {
                // A folder whose only child is an item is passed through: goNext moves to that
                // child and the recursive call opens its detail. loadedFromCache is set even when
                // the single child is not an item.
                if (((FolderItem) currentNode).getChildCount() == 1) {
                    try {
                        loadedFromCache = true;
                        ContentItem singleChild;
                        if ((singleChild = ((FolderItem) currentNode).getChild(0)).type == ContentItem.TYPE_ITEM) {
                            this.siteTree.goNext();
                            this.openCurrentNode();
                            return;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    loadedFromCache = false;
                }

                Display.getDisplay(this).setCurrent(this.homeScreen);
                this.homeScreen.reset();
                this.homeScreen.refresh();
            } else {
                // Folder children come from the menu store first, then from a bundled resource for
                // ids starting with "/", otherwise from the server.
                if (StoreManager.getMenuDb().contains(currentNode.id)) {
                    // The stored bytes are read twice, once for the expiry and once for the item
                    // list, each through its own new stream, because each read consumes its
                    // stream.
                    byte[] menuData = StoreManager.getMenuDb().get(currentNode.id);
                    GalleryXmlParser parser = GalleryXmlParser.getInstance(this);

                    try {
                        long childExpiry = GalleryXmlParser.readExpiry(new InputStreamReader(new ByteArrayInputStream(menuData)));
                        Vector childItems = parser.parseItemList(new ByteArrayInputStream(menuData));

                        try {
                            this.mergeChildren(currentNode.id, childItems, childExpiry);
                        } catch (Exception e) {
                        }
                        // The rank is checked again because mergeChildren just replaced it with
                        // the stored expiry, which may already have passed.
                        if (((FolderItem) currentNode).getRank() != -1L && ((FolderItem) currentNode).getRank() < System.currentTimeMillis()) {
                            statusCode = "-4," + ContentItem.TYPE_F + "," + currentNode.id;
                            this.showMessage(statusCode);
                            return;
                        }
                        this.siteTree.pushIfNotEmpty((FolderItem) currentNode);

                        // The same single-child pass-through as above, decided here from the
                        // parsed list instead of the folder's child count.
                        if (childItems != null && childItems.size() == 1) {
                            loadedFromCache = true;
                            this.siteTree.goNext();
                            this.openCurrentNode();
                        } else {
                            loadedFromCache = false;
                            Display.getDisplay(this).setCurrent(this.homeScreen);
                            this.homeScreen.reset();
                        }
                    } catch (Exception e) {
                    }
                } else if (currentNode.id.startsWith("/")) {
                    GalleryXmlParser parser = GalleryXmlParser.getInstance(this);

                    try {
                        // Bundled lists carry no expiry. A rank of -1 means the expiry check below
                        // never triggers a server fetch for them, and an id such as "/games" is
                        // read from "/games.xml".
                        long childExpiry = -1L;
                        Vector childItems = parser.parseItemList(this.getClass().getResourceAsStream(currentNode.id + ".xml"));
                        this.mergeChildren(currentNode.id, childItems, childExpiry);
                        if (((FolderItem) currentNode).getRank() != -1L && ((FolderItem) currentNode).getRank() < System.currentTimeMillis()) {
                            statusCode = "-4," + ContentItem.TYPE_F + "," + currentNode.id;
                            this.showMessage(statusCode);
                            return;
                        }
                        this.siteTree.pushIfNotEmpty((FolderItem) currentNode);

                        if (childItems != null && childItems.size() == 1) {
                            loadedFromCache = true;
                            this.siteTree.goNext();
                            this.openCurrentNode();
                        } else {
                            loadedFromCache = false;
                            Display.getDisplay(this).setCurrent(this.homeScreen);
                            this.homeScreen.reset();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Neither store nor bundle has the folder, so it is fetched. On a matching
                    // reply handleLoadResult calls openCurrentNode again, and the store branch
                    // above then finds the data.
                    statusCode = "-4," + ContentItem.TYPE_F + "," + currentNode.id;
                    this.showMessage(statusCode);
                }
            }
        } else if (currentNode.type == ContentItem.TYPE_ITEM) {
            // ready turns false when loadImages had to request at least one image. The detail
            // screen is then shown later by the "-9" result handler instead of here.
            boolean ready = true;
            // An item that already holds its entries gets its screen at once. Otherwise its detail
            // XML is looked up in the content store under "item~parent", for example "42~7" for
            // item 42 in folder 7, and missing detail is fetched with "-4,I,id".
            if (((ListItem) currentNode).hasChildren()) {
                this.detailScreen = new ContentCanvas(this, currentNode);
                // While pendingDownload is set, loadImages is skipped and ready stays true, so the
                // screen is shown with whatever images it already has.
                if (this.detailScreen != null && !ContentCanvas.pendingDownload) {
                    ready = this.loadImages();
                }
            } else {
                if (!StoreManager.getContentDb().contains(currentNode.id + "~" + this.siteTree.peekTop().id)) {
                    statusCode = "-4," + ContentItem.TYPE_I + "," + currentNode.id;
                    this.showMessage(statusCode);
                    return;
                }

                try {
                    byte[] detailData = StoreManager.getContentDb().get(currentNode.id + "~" + this.siteTree.peekTop().id);
                    GalleryXmlParser parser;
                    ContentItem detail = (parser = GalleryXmlParser.getInstance(this)).parseItem(new ByteArrayInputStream(detailData));
                    // Copies the parsed name, icon, subtitle and entries onto the current node
                    // before the detail screen is built from it.
                    this.copyNodeFields(currentNode.id, detail);
                    this.detailScreen = new ContentCanvas(this, currentNode);
                    if (this.detailScreen != null && !ContentCanvas.pendingDownload) {
                        ready = this.loadImages();
                    }
                } catch (Exception e) {
                    // A missing or unparsable record leaves the current screen unchanged.
                    return;
                }
            }

            if (this.detailScreen != null && ready) {
                Display.getDisplay(this).setCurrent(this.detailScreen);
            }
        } else if (currentNode.type == ContentItem.TYPE_SEARCH) {
            // An expanded search list already holds results and is shown as a list. A collapsed
            // one opens the search form, whose submission goes through searchRequest.
            if (((KeyValueList) currentNode).isExpanded()) {
                this.siteTree.pushIfNotEmpty((FolderItem) currentNode);
                Display.getDisplay(this).setCurrent(this.homeScreen);
                this.homeScreen.reset();
            } else {
                this.searchScreen = new SearchCanvas((KeyValueList) currentNode, this);
                Display.getDisplay(this).setCurrent(this.searchScreen);
            }
        }
    }

    private static void resetDepth() {
        depth = -1;
    }

    /**
     * Builds a fresh table of thumbnails for the current item's type-1 entries. Each image is
     * looked up in the preview store under "image^item~parent", for example "p1^42~7". A missing
     * image is requested with "-9,image", either as a new loading request that returns to the
     * detail screen or as a delivery into the pending one. Returns false when any request was
     * sent.
     */
    public final boolean loadImages() {
        boolean status = true;
        Hashtable imageCache = null;
        String loadOrder = null;

        try {
            Vector menuEntries;
            int size = (menuEntries = this.siteTree.getCurrent().items).size();

            for (int i = 0; i < size; ++i) {
                MenuItem entry;
                if ((entry = (MenuItem) menuEntries.elementAt(i)).type == 1 && entry.imageKey != null) {
                    // The table stays null when no entry has type 1 and an image key, and that
                    // null then replaces the detail screen's table below.
                    if (null == imageCache) {
                        imageCache = new Hashtable();
                    }

                    if (!this.detailScreen.imageCache.containsKey(entry.imageKey)) {
                        boolean containsPath;
                        byte[] imageData;
                        RecordStoreCache previewCache = StoreManager.getPreviewDb();
                        String storeKey = entry.imageKey + "^" + this.siteTree.getCurrent().id + "~" + this.siteTree.peekTop().id;
                        if ((containsPath = previewCache.contains(storeKey))) {
                            imageData = previewCache.get(storeKey);
                            Image thumbnail = Image.createImage(imageData, 0, imageData.length);
                            imageCache.put(entry.imageKey, thumbnail);
                        } else {
                            try {
                                String request = "-9," + entry.imageKey;
                                if (null == this.loadingScreen) {
                                    this.showMessageFrom(request, this.detailScreen);
                                } else {
                                    this.deliverResult(this.loadingScreen.getTarget(), request);
                                }

                                // Marks that the detail screen must wait for the "-9" reply before
                                // it is shown.
                                status = false;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Set even when the loop threw, so openCurrentNode skips loadImages from then on while the
        // flag stays true.
        ContentCanvas.pendingDownload = true;
        this.detailScreen.imageCache = imageCache;
        return status;
    }

    /**
     * Keeps the vector ascending by priority. An item whose priority equals the last one's, or equals no
     * larger entry, is never added; the same object already present is not added twice.
     */
    public static void insertSorted(Vector vector, NameSize item) {
        // The fast path appends an item whose priority is strictly above the last one.
        if (vector.size() > 0 && ((NameSize) vector.lastElement()).priority < item.priority) {
            vector.addElement(item);
        } else if (vector.size() == 0) {
            vector.addElement(item);
        } else {
            // Otherwise it is inserted before the first strictly larger priority. For priorities
            // [90,92,96], a new item with 94 goes to index 2, while a different item with 96 finds
            // no larger entry and is not added.
            for (int i = 0; i < vector.size(); ++i) {
                if ((NameSize) vector.elementAt(i) == item) {
                    return;
                }

                if (((NameSize) vector.elementAt(i)).priority > item.priority) {
                    vector.insertElementAt(item, i);
                    return;
                }
            }
        }

    }

    /**
     * depth is raised before the lock is taken. An active loading canvas is reused through
     * load(target) and the display is left alone. Otherwise a new canvas remembers the current
     * screen as the one to return to and offers Cancel. setCurrent runs outside the lock.
     */
    public final void showMessage(String target) {
        ++depth;
        synchronized (this.lock) {
            if (null != this.loadingScreen) {
                this.loadingScreen.load(target);
                return;
            }

            this.loadingScreen = new LoadingCanvas(target, Display.getDisplay(this).getCurrent(), DownloadHandler.getInstance(this), this);
            this.loadingScreen.showCancel();
        }

        Display.getDisplay(this).setCurrent(this.loadingScreen);
    }

    /**
     * Like showMessage, but the return screen is given explicitly. A new canvas offers Skip unless
     * the target starts with "P", in which case it offers Cancel. An active canvas is redirected
     * through reopen.
     */
    public final void showMessageFrom(String target, Displayable from) {
        ++depth;
        synchronized (this.lock) {
            if (null != this.loadingScreen) {
                this.loadingScreen.reopen(target, from);
                return;
            }

            this.loadingScreen = new LoadingCanvas(target, from, DownloadHandler.getInstance(this), this);
            if (!target.startsWith("P")) {
                this.loadingScreen.showSkip();
            } else {
                this.loadingScreen.showCancel();
            }
        }

        Display.getDisplay(this).setCurrent(this.loadingScreen);
    }

    /**
     * Tells the download handler to drop the pending target, then stops the canvas and returns to
     * the screen it covered. The home canvas is refreshed even when nothing was pending.
     */
    public final void closeMessage() {
        LoadingCanvas canvas = null;
        synchronized (this.lock) {
            if (null != this.loadingScreen) {
                Displayable previousDisplay = this.loadingScreen.previousScreen;
                DownloadHandler.getInstance(this).sendMessage(this.loadingScreen.getTarget());
                this.loadingScreen.hideCancel();
                this.loadingScreen.stop();
                this.loadingScreen = null;
                Display.getDisplay(this).setCurrent(previousDisplay);
            }
        }

        this.homeScreen.refresh();
    }

    /**
     * Only the matching pending canvas receives the response, and it opens over the detail screen.
     * The screen is taken under the lock and used outside it, so UI work does not hold the lock.
     */
    public final void deliverResult(String target, String response) {
        boolean match = false;
        LoadingCanvas screen = null;
        synchronized (this.lock) {
            if (null != this.loadingScreen && target.equals(this.loadingScreen.getTarget())) {
                match = true;
                screen = this.loadingScreen;
            }
        }

        if (match) {
            screen.open(response, this.detailScreen);
            Display.getDisplay(this).setCurrent(screen);
        }

    }

    /**
     * Dispatches on the target's prefix once the pending canvas matches. "-1" is a root load, "-4"
     * a folder or item, "-5" a search, "-9" an image or preview, and "R" a recommendation. Any
     * other prefix except "P" returns home. depth is reset in finally on every path.
     */
    public final void handleLoadResult(String target) {
        try {
            boolean match = false;
            synchronized (this.lock) {
                if (null != this.loadingScreen && target.equals(this.loadingScreen.getTarget())) {
                    match = true;
                    this.loadingScreen.stop();
                }
            }

            if (match) {
                if (target.startsWith("-1")) {
                    // A successful root load leaves lite mode and persists that, so the next
                    // initialize reads the cached server body instead of the bundled tree.
                    liteMode = false;

                    try {
                        StoreManager.getMetadataStore().setLiteMode(false);
                    } catch (Exception e) {

                    }

                    this.homeScreen.buildMenu();
                    this.homeScreen.reset();
                    Display.getDisplay(this).setCurrent(this.homeScreen);
                    this.homeScreen.refresh();
                    DownloadHandler.getInstance(this).refresh();
                    // Requests any missing remote icons for the nodes now in the history.
                    this.notifyStaleNodes();
                    if (this.loadingScreen != null) {
                        this.loadingScreen = null;
                    }
                } else if (target.startsWith("-4")) {
                    // The fetched children or detail are now stored, so opening the current node
                    // again takes the store branch.
                    this.openCurrentNode();
                    this.notifyStaleNodes();
                } else if (target.startsWith("-5")) {
                    // A search with results is shown as a list. With none, the list is collapsed,
                    // so the Back button on the message returns to the search form.
                    if (this.siteTree.getCurrent().type.equals(ContentItem.TYPE_SEARCH)) {
                        if (((KeyValueList) this.siteTree.getCurrent()).getChildCount() > 0) {
                            this.openCurrentNode();
                        } else {
                            ((KeyValueList) this.siteTree.getCurrent()).setExpanded(false);
                            TextPageCanvas tpc = new TextPageCanvas(this, "No results found for your search", 2,
                                    this.searchScreen, null);
                            Display.getDisplay(this).setCurrent(tpc);
                        }
                    }
                } else if (target.startsWith("-9")) {
                    try {
                        // 44 is the char code of ',', so "-9,p1" checks "p1". A type-1 match is an
                        // image for the detail screen, and otherwise a built preview is shown if
                        // there is one.
                        if (this.findItemType(target.substring(target.indexOf(44) + 1)) == 1) {
                            Display.getDisplay(this).setCurrent(this.detailScreen);
                        } else if (this.previewScreen != null) {
                            Display.getDisplay(this).setCurrent(this.previewScreen);
                        } else {
                            TextPageCanvas tpc = new TextPageCanvas(this, "Unable to connect to server. Please try again", 2,
                                    this.detailScreen, null);
                            Display.getDisplay(this).setCurrent(tpc);
                        }
                    } catch (Exception e) {
                    }
                } else if (target.startsWith("R")) {
                    TextPageCanvas tpc = new TextPageCanvas(this, "Your friend will shortly receive instructions to download this application.", 2,
                            this.homeScreen, null);
                    Display.getDisplay(this).setCurrent(tpc);
                } else if (!target.startsWith("P")) {
                    Display.getDisplay(this).setCurrent(this.homeScreen);
                }

                // Clearing the reference releases the finished canvas, and the next request builds
                // a new one.
                if (this.loadingScreen != null) {
                    this.loadingScreen = null;
                }
            }
        } catch (Exception e) {
        } finally {
            resetDepth();
        }

    }

    /**
     * Reports a failed request, again only for the pending target. Lite mode always gets the
     * subscription notice. A failed root load with no history gets the APN advice. A plain
     * description is shown as text. A description starting with "http" is kept in pendingUrl, and
     * the user is asked to exit so commandAction can open it.
     */
    public final void showError(String target, String description) {
        try {
            boolean match = false;
            Displayable previousDisplay = null;
            synchronized (this.lock) {
                if (null != this.loadingScreen && target.equals(this.loadingScreen.getTarget())) {
                    this.loadingScreen.stop();
                    previousDisplay = this.loadingScreen.previousScreen;
                    this.loadingScreen = null;
                    match = true;
                }
            }
            if (!match) {
                return;
            }

            if (liteMode) {
                TextPageCanvas tpc = new TextPageCanvas(this, "You need to subscribe to GPRS service & have GPRS settings on your phone to connect to the full GPRS version of PLUS", 5,
                        previousDisplay, null);
                Display.getDisplay(this).setCurrent(tpc);
            } else if (target.startsWith("-1") && !this.siteTree.hasHistory()) {
                TextPageCanvas tpc = new TextPageCanvas(this, "Unable to connect to server.\n\nLikely cause:\nThe right APN was not selected.\nPlease go to [Settings] -> [Configuration Settings] and select [Activate default configuration settings]", 5,
                        previousDisplay, null);
                Display.getDisplay(this).setCurrent(tpc);
            } else if (!description.startsWith("http")) {
                TextPageCanvas tpc = new TextPageCanvas(this, description, 2, previousDisplay,
                        null);
                Display.getDisplay(this).setCurrent(tpc);
            } else {
                this.exitAlert = new TextPageCanvas(this, "PLUS must exit for download to proceed.",
                        3, previousDisplay, this);
                this.pendingUrl = description;
                Display.getDisplay(this).setCurrent(this.exitAlert);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Same matching and root-load check as showError. Any other failure shows the unavailable text
     * together with the server's payload for the message canvas to use.
     */
    public final void showUnavailable(String target, Vector payload) {
        try {
            boolean match = false;
            Displayable previousDisplay = null;
            synchronized (this.lock) {
                if (null != this.loadingScreen && target.equals(this.loadingScreen.getTarget())) {
                    this.loadingScreen.stop();
                    previousDisplay = this.loadingScreen.previousScreen;
                    this.loadingScreen = null;
                    match = true;
                }
            }

            if (!match) {
                return;
            }

            if (target.startsWith("-1") && !this.siteTree.hasHistory()) {
                TextPageCanvas tpc = new TextPageCanvas(this, "Unable to connect to server.\n\nLikely cause:\nThe right APN was not selected.\nPlease go to [Settings] -> [Configuration Settings] and select [Activate default configuration settings]", 5, previousDisplay, null);
                Display.getDisplay(this).setCurrent(tpc);
            } else {
                TextPageCanvas tpc = new TextPageCanvas(this, "The requested content is no longer available.", 4, previousDisplay,
                        null, payload);
                Display.getDisplay(this).setCurrent(tpc);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Pops one nesting level and tears down the loading canvas only when depth returns to -1. For
     * example, two nested showMessage calls raise depth from -1 to 1, the first pop leaves the
     * screen up at 0, and the second closes it. Unlike closeMessage, this does not notify the
     * download handler.
     */
    public final void popMessage() {
        LoadingCanvas canvas = null;
        --depth;
        if (depth == -1) {
            synchronized (this.lock) {
                if (null != this.loadingScreen) {
                    Displayable previousDisplay = this.loadingScreen.previousScreen;
                    this.loadingScreen.stop();
                    this.loadingScreen = null;
                    Display.getDisplay(this).setCurrent(previousDisplay);
                    this.homeScreen.refresh();
                }

                resetDepth();
            }
        }

    }

    /**
     * Replaces the current folder's children only when its id equals parentId and the new list is
     * non-empty. A null or empty list leaves the old children and rank in place. The folder is
     * removed from the history index and added back, so the index sees the new children.
     */
    public final void mergeChildren(String parentId, Vector newChildren, long rankValue) {
        if (newChildren != null && newChildren.size() != 0 && parentId != null) {
            ContentItem currentNode;
            if ((currentNode = this.siteTree.getCurrent()).id.equals(parentId)) {
                FolderItem folderNode = (FolderItem) this.siteTree.getCurrent();
                this.siteTree.removeEntry(folderNode);
                folderNode.clearChildren();
                folderNode.setRank(rankValue);

                for (int i = 0; i < newChildren.size(); ++i) {
                    folderNode.addChild((ContentItem) newChildren.elementAt(i));
                }

                this.siteTree.addEntry(folderNode, true);
            }

        }
    }

    /**
     * Copies parsed detail fields onto the current node only when its id matches, so a stale
     * reply cannot overwrite another node.
     */
    public final void copyNodeFields(String id, ContentItem from) {
        ContentItem currentNode;
        if ((currentNode = this.siteTree.getCurrent()).id.equals(id)) {
            currentNode.name = from.name;
            currentNode.icon = from.icon;
            currentNode.subtitle = from.subtitle;
            currentNode.items = from.items;
        }
    }

    /**
     * Drops the detail and preview screens so their images can be collected once home is shown.
     */
    public final void homeLater() {
        Display.getDisplay(this).setCurrent(this.homeScreen);
        this.homeScreen.refresh();
        this.detailScreen = null;
        this.previewScreen = null;
        System.gc();
    }

    /**
     * Drops the search form so it can be collected. The next search builds a new one.
     */
    public final void showHomeAndClearSearch() {
        Display.getDisplay(this).setCurrent(this.homeScreen);
        this.homeScreen.refresh();
        this.searchScreen = null;
        System.gc();
    }

    /**
     * Each menu record whose folder key is not in the history is deleted together with the content
     * and preview records stored for that folder. Any store failure ends the pass quietly.
     */
    public final void purgeStaleData() {
        RecordStoreCache menuDb = StoreManager.getMenuDb();

        try {
            Vector keys = menuDb.keys();
            for (int i = 0; i < keys.size(); ++i) {
                String currentKey;
                if (!this.siteTree.containsEntry(currentKey = (String) keys.elementAt(i))) {
                    menuDb.remove(currentKey);
                    removeFromCaches(currentKey);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * The folder is the part after the first '~'. Content key "42~7" and preview key "p1^42~7"
     * both belong to folder "7".
     */
    private static void removeFromCaches(String folderKey) {
        RecordStoreCache contentDb = StoreManager.getContentDb();
        Vector contentKeys = contentDb.keys();

        for (int i = 0; i < contentKeys.size(); ++i) {
            String entryKey = (String) contentKeys.elementAt(i);
            // Result unused; throws for keys without a "~" separator.
            entryKey.substring(0, entryKey.indexOf("~"));
            String entryFolder = entryKey.substring(entryKey.indexOf("~") + 1);
            if (entryFolder.equals(folderKey)) {
                contentDb.remove(entryKey);
            }
        }

        RecordStoreCache previewDb = StoreManager.getPreviewDb();
        Vector previewKeys = previewDb.keys();

        for (int j = 0; j < previewKeys.size(); ++j) {
            String entryKey = (String) previewKeys.elementAt(j);
            entryKey.substring(0, entryKey.indexOf("~"));
            String entryFolder = entryKey.substring(entryKey.indexOf("~") + 1);
            if (entryFolder.equals(folderKey)) {
                previewDb.remove(entryKey);
            }
        }

    }

    /**
     * Removes content records for this context whose item id is no longer among the given
     * children, then does the same for previews. A key without "~" throws out of this method.
     */
    public final void pruneList(String contextId, Vector children) {
        RecordStoreCache contentDb = StoreManager.getContentDb();
        Vector storedKeys = contentDb.keys();

        for (int i = 0; i < storedKeys.size(); ++i) {
            String storedKey = (String) storedKeys.elementAt(i);
            String entryKey = storedKey.substring(0, storedKey.indexOf("~"));
            String entryContext = storedKey.substring(storedKey.indexOf("~") + 1);
            if (entryContext.equals(contextId)) {
                int position = 0;

                for (int j = 0; j < children.size(); ++j) {
                    if (((ContentItem) children.elementAt(j)).id.equals(entryKey)) {
                        break;
                    }
                    ++position;
                }

                // Drop entries whose item is no longer among the children.
                if (position >= children.size()) {
                    contentDb.remove(storedKey);
                }
            }
        }

        pruneCache(contextId, children);
    }

    /**
     * Applies the same rule to preview keys, splitting at the first '~'. Unlike pruneList, an
     * exception here ends the pass quietly.
     */
    private static void pruneCache(String contextId, Vector vector) {
        try {
            RecordStoreCache previewDb = StoreManager.getPreviewDb();
            Vector previewKeys = previewDb.keys();

            for (int i = 0; i < previewKeys.size(); ++i) {
                String storedKey = (String) previewKeys.elementAt(i);
                String entryKey = storedKey.substring(0, storedKey.indexOf("~"));
                String entryContext = storedKey.substring(storedKey.indexOf("~") + 1);
                if (entryContext.equals(contextId)) {
                    int position = 0;

                    for (int j = 0; j < vector.size(); ++j) {
                        if (((ContentItem) vector.elementAt(j)).id.equals(entryKey)) {
                            break;
                        }
                        ++position;
                    }

                    if (position >= vector.size()) {
                        previewDb.remove(storedKey);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Hashtable.contains tests values, not keys, so an icon record survives only if its URL is
     * among the values returned by getUrls. The same check trims the overflow icon store.
     */
    public final void cleanupCaches() {
        RecordStoreCache iconDb = StoreManager.getIconDb();
        RecordStoreCache overflowIconDb = StoreManager.getOverflowIconDb();
        Hashtable activeLinks = this.siteTree.getUrls();
        Vector urls = iconDb.keys();

        int i;
        for (i = 0; i < urls.size(); ++i) {
            String currentUrl;
            if (!activeLinks.contains(currentUrl = (String) urls.elementAt(i))) {
                iconDb.remove(currentUrl);
            }
        }

        urls = overflowIconDb.keys();

        for (i = 0; i < urls.size(); ++i) {
            String currentUrl;
            if (!activeLinks.contains(currentUrl = (String) urls.elementAt(i))) {
                overflowIconDb.remove(currentUrl);
            }
        }

    }

    /**
     * Returns the index of the first entry with selected equal to 1, or -1. Callers pass the
     * result straight to elementAt, which throws for -1.
     */
    private int findDefaultItem() {
        ListItem listNode;
        int size = (listNode = (ListItem) this.siteTree.getCurrent()).items.size();

        for (int i = 0; i < size; ++i) {
            MenuItem menuItem;
            if ((menuItem = (MenuItem) listNode.items.elementAt(i)).selected == 1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Opens the preview for the current item's default entry. The cached bytes are stored under
     * "target~parent" and are used through storeDetail. Otherwise "-9,target" is requested, and
     * the result handler later shows the preview.
     */
    public final void openCachedDetail() {
        RecordStoreCache previewDb = StoreManager.getPreviewDb();
        ContentItem listNode = (ListItem) this.siteTree.getCurrent();
        ContentItem parentNode = this.siteTree.peekTop();
        String targetUrl = ((MenuItem) listNode.items.elementAt(this.findDefaultItem())).target;
        String detailKey = targetUrl + "~" + parentNode.id;
        if (previewDb.contains(detailKey)) {
            byte[] detailBytes = previewDb.get(detailKey);
            this.storeDetail(detailBytes, targetUrl, true);
            if (this.previewScreen != null) {
                Display.getDisplay(this).setCurrent(this.previewScreen);
            }
        } else {
            String requestTarget = "-9," + targetUrl;
            this.showMessage(requestTarget);
        }

    }

    /**
     * A preview is built only when targetUrl is still the default entry's target. Otherwise
     * previewScreen is cleared, so a late reply for another entry is not shown. Fresh data
     * replaces the record under "target~parent", except when the parent is a search list.
     */
    public final void storeDetail(byte[] detailData, String targetUrl, boolean fromCache) {
        RecordStoreCache previewDb = StoreManager.getPreviewDb();
        ContentItem listNode;
        String defaultTarget;
        if ((defaultTarget = ((MenuItem) (listNode = (ListItem) this.siteTree.getCurrent()).items.elementAt(this.findDefaultItem())).target).equals(targetUrl)) {
            MenuItem mediaEntry = (MenuItem) listNode.items.elementAt(this.findDefaultItem());
            this.previewScreen = new MediaPreviewCanvas(detailData, mediaEntry, this);
            if (!fromCache) {
                ContentItem parentNode;
                if (!(parentNode = this.siteTree.peekTop()).type.equals(ContentItem.TYPE_SEARCH)) {
                    String detailKey;
                    if (previewDb.contains(detailKey = defaultTarget + "~" + parentNode.id)) {
                        previewDb.remove(detailKey);
                    }

                    previewDb.put(detailKey, "t", detailData, detailData.length);
                }
            }
        } else {
            this.previewScreen = null;
        }

    }

    /**
     * Only removes the Cancel option from a pending loading canvas. The request itself keeps
     * running.
     */
    public final void closeAll() {
        if (this.loadingScreen == null) {
            return;
        }

        this.loadingScreen.hideCancel();
    }

    /**
     * The MIDlet is destroyed right after the platform request. If platformRequest throws, the
     * application keeps running unchanged.
     */
    public final void openUrl(String destinationUrl) {
        try {
            this.platformRequest(destinationUrl);
            this.destroyApp(false);
            this.notifyDestroyed();
        } catch (Exception e) {
        }

    }

    /**
     * Splits at the first ':', so "123:hi" sends "hi" to "123".
     */
    public final void sendSms(String label, String packedNumber) {
        String recipient = packedNumber.substring(0, packedNumber.indexOf(":"));
        String messageBody = packedNumber.substring(packedNumber.indexOf(":") + 1);
        new SmsSenderCanvas(label, messageBody, recipient, this).send();
    }

    /**
     * Folders are shown on the home canvas. Any other node returns to the last detail screen,
     * which may be null.
     */
    public final void showCurrent() {
        if (this.siteTree.getCurrent().type == ContentItem.TYPE_FOLDER) {
            Display.getDisplay(this).setCurrent(this.homeScreen);
        } else {
            Display.getDisplay(this).setCurrent(this.detailScreen);
        }

    }

    /**
     * Saves a fetched thumbnail under the same "image^item~parent" key that loadImages reads.
     * Nothing is stored for items reached from a search list.
     */
    public final void storeCache(byte[] responseData, String targetUrl) {
        try {
            RecordStoreCache previewDb = StoreManager.getPreviewDb();
            ContentItem currentNode = (ListItem) this.siteTree.getCurrent();
            ContentItem parentNode;
            if (!(parentNode = this.siteTree.peekTop()).type.equals(ContentItem.TYPE_SEARCH)) {
                String imageKey;
                if (previewDb.contains(imageKey = targetUrl + "^" + currentNode.id + "~" + parentNode.id)) {
                    previewDb.remove(imageKey);
                }

                previewDb.put(imageKey, "t", responseData, responseData.length);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds the ad image only for the URL adImageId returns, and records the config XML as
     * shown. The data is stored under "image~root" even when it did not match.
     */
    public final void applyImage(byte[] imageData, String imageUrl, boolean fromCache) {
        RecordStoreCache previewDb = StoreManager.getPreviewDb();
        ContentItem adNode = adItem;
        if (adImageId().equals(imageUrl)) {
            try {
                adImage = Image.createImage(imageData, 0, imageData.length);
                StoreManager.getMetadataStore().setConfig(currentXml);
                imageLoaded = true;
                LoadingCanvas.setRepaintAll(true);
            } catch (Exception e) {
                adImage = null;
                imageLoaded = false;
            }
        }

        try {
            if (!fromCache) {
                String cacheKey;
                // This "image~adId" key is the one loadConfig looks up before asking for the ad
                // image.
                if (previewDb.contains(cacheKey = adImageId() + "~" + adNode.id)) {
                    previewDb.remove(cacheKey);
                }

                previewDb.put(cacheKey, "t", imageData, imageData.length);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The first type-1 entry of adItem supplies the image; null when adItem is null or has
     * none.
     */
    public static String adImageId() {
        try {
            Vector menuItems;
            int size = (menuItems = adItem.items).size();

            for (int i = 0; i < size; ++i) {
                MenuItem item;
                if ((item = (MenuItem) menuItems.elementAt(i)).type == 1) {
                    return item.imageKey;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The query and status are joined with commas, for example "-5,cats,1". handleLoadResult's
     * "-5" branch then shows results or the no-results page.
     */
    public final void searchRequest(String query, String status) {
        searchQuery = query;
        String requestPayload = "-5," + query + "," + status;
        this.showMessage(requestPayload);
    }

    /**
     * Bundled paths starting with "/" are never fetched. A null url throws on startsWith before
     * the null check runs, so clearing only happens for an empty string.
     */
    public final void updateSplashImage(String url) {
        try {
            if (url.startsWith("/")) {
                return;
            }

            MetadataStore cache = StoreManager.getMetadataStore();
            if (url != null && url.length() != 0) {
                String storedUrl;
                // A download starts only when the URL differs from the stored one and the server
                // has already answered once. Otherwise nothing changes.
                if ((storedUrl = cache.getSplashImageUrl()) == null || !storedUrl.equals(url)) {
                    if (serverAnswered) {
                        DownloadHandler.getInstance(this).send("-6," + url, false);
                    }
                }
                return;
            }

            cache.setSplashImage(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as updateSplashImage, with "-7" requests. An empty URL clears the stored sound
     * and its URL.
     */
    public final void updateSplashSound(String url) {
        try {
            if (url.startsWith("/")) {
                return;
            }

            MetadataStore cache = StoreManager.getMetadataStore();
            if (url == null || url.length() == 0) {
                cache.setSplashSound(null, null);
                return;
            }

            String storedUrl;
            if ((storedUrl = cache.getSplashSoundUrl()) == null || !storedUrl.equals(url)) {
                if (serverAnswered) {
                    DownloadHandler.getInstance(this).send("-7," + url, false);
                }
            }

            return;
        } catch (Exception e) {
        }

    }

    /**
     * Same pattern, with "B" requests. An empty URL clears both the stored background image and
     * its URL.
     */
    public final void updateBackgroundImage(String url) {
        try {
            if (url.startsWith("/")) {
                return;
            }

            MetadataStore cache = StoreManager.getMetadataStore();
            if (url == null || url.length() == 0) {
                cache.setBackgroundImage(null);
                cache.setBackgroundImageUrl(null);
                return;
            }

            String storedUrl;
            if ((storedUrl = cache.getBackgroundImageUrl()) == null || !storedUrl.equals(url)) {
                if (serverAnswered) {
                    DownloadHandler.getInstance(this).send("B," + url, false);
                }
            }

            return;
        } catch (Exception e) {
        }

    }

    /**
     * Same pattern, with "H" requests. An empty URL clears both the stored header image and its
     * URL.
     */
    public final void updateHeaderImage(String url) {
        try {
            if (url.startsWith("/")) {
                return;
            }

            MetadataStore cache = StoreManager.getMetadataStore();
            if (url == null || url.length() == 0) {
                cache.setHeaderImage(null);
                cache.setHeaderImageUrl(null);
                return;
            }

            String storedUrl;
            if ((storedUrl = cache.getHeaderImageUrl()) == null || !storedUrl.equals(url)) {
                if (serverAnswered) {
                    DownloadHandler.getInstance(this).send("H," + url, false);
                }
            }

            return;
        } catch (Exception e) {
        }

    }

    /**
     * Same pattern, with "C" requests. An empty URL clears the stored styles and their URL.
     */
    public final void updateStyles(String url) {
        try {
            if (url.startsWith("/")) {
                return;
            }

            MetadataStore cache = StoreManager.getMetadataStore();
            if (url == null || url.length() == 0) {
                cache.setStyles(null);
                cache.setStylesUrl(null);
                return;
            }

            String storedUrl;
            if ((storedUrl = cache.getStylesUrl()) == null || !storedUrl.equals(url)) {
                if (serverAnswered) {
                    DownloadHandler.getInstance(this).send("C," + url, false);
                }
            }

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * adItem and imageLoaded are cleared first so a failed load leaves no old ad. When the
     * image is neither cached nor needed, the XML is persisted only outside the initial load,
     * since at startup it came from the store.
     */
    public final void loadConfig(String configXml, boolean isInitial) throws Exception {
        adItem = null;
        imageLoaded = false;
        if (configXml == null) {
            return;
        }

        currentXml = configXml;

        try {
            // The config string is parsed through xmlLoader. Any parse failure is treated as
            // having no ad.
            byte[] configData = configXml.getBytes();
            ByteArrayInputStream configStream;
            InputStreamReader configReader = new InputStreamReader(configStream = new ByteArrayInputStream(configData));
            adItem = this.xmlLoader.readAdItem(configReader);
        } catch (Exception e) {
            adItem = null;
        }

        if (adItem == null) {
            return;
        }

        try {
            String imageUrl;
            String cacheKey;
            // An ad without a type-1 entry needs no image and counts as ready at once.
            if (null == (imageUrl = adImageId())) {
                imageLoaded = true;
            } else {
                RecordStoreCache previewDb = StoreManager.getPreviewDb();
                // A cached image is decoded through applyImage, and readiness follows whether
                // adImage came out non-null.
                if (previewDb.contains(cacheKey = imageUrl + "~" + adItem.id)) {
                    try {
                        byte[] imageData = previewDb.get(cacheKey);
                        this.applyImage(imageData, imageUrl, true);
                        imageLoaded = null != adImage;
                    } catch (Exception e) {
                        adItem = null;
                        imageLoaded = false;
                        return;
                    }
                } else {
                    try {
                        // The image is requested with "A,url". imageLoaded stays false until
                        // applyImage succeeds on the reply.
                        DownloadHandler.getInstance(this).send("A," + imageUrl, true);
                    } catch (Exception e) {
                        adItem = null;
                        imageLoaded = false;
                        return;
                    }
                }
            }

            if (imageLoaded && !isInitial) {
                try {
                    StoreManager.getMetadataStore().setConfig(configXml);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // The loading canvas repaints fully only when an ad is ready to draw.
        if (imageLoaded) {
            LoadingCanvas.setRepaintAll(true);
        } else {
            LoadingCanvas.setRepaintAll(false);
        }

    }

    /**
     * Expects "version~imageSize~expiry~marquee", optionally followed by "~upgrade". 126 is the
     * char code of '~'. With fewer than three tildes, nothing at all is updated. For example
     * "v~s~e~text" gives version "v", imageSize "s", expiry "e" and marquee "text".
     */
    public final void parseItemKey(String rawKey, boolean fromCache) {
        // A null key also starts the marquee with no text.
        if (rawKey == null) {
            lastUpdate = System.currentTimeMillis();
            if (fromCache) {
                cacheExpiry = 0L;
            } else {
                cacheExpiry = -1L;
            }

            this.homeScreen.startMarquee(null, null, null);
            return;
        }

        String upgradeLine = null;
        int firstTilde = rawKey.indexOf(126);
        int secondTilde = rawKey.indexOf(126, firstTilde + 1);
        int thirdTilde = rawKey.indexOf(126, secondTilde + 1);
        int fourthTilde = rawKey.indexOf(126, thirdTilde + 1);

        if (firstTilde != -1 && secondTilde != -1 && thirdTilde != -1) {
            String version = rawKey.substring(0, firstTilde);
            String imageSize = rawKey.substring(firstTilde + 1, secondTilde);
            String expiryValue = rawKey.substring(secondTilde + 1, thirdTilde);
            String marqueeText;
            if (fourthTilde != -1) {
                marqueeText = rawKey.substring(thirdTilde + 1, fourthTilde);
                upgradeLine = rawKey.substring(fourthTilde + 1);
            } else {
                marqueeText = rawKey.substring(thirdTilde + 1);
            }

            // The upgrade segment is split at its two '|' characters, for example "httpA|httpB|y"
            // gives upgradeUrl "httpA", secondaryUrl "httpB" and flag "y". With fewer than two
            // '|', substring throws out of this method.
            if (upgradeLine != null && upgradeLine.startsWith("http") && !busy) {
                upgradeUrl = upgradeLine.substring(0, upgradeLine.indexOf("|"));
                secondaryUrl = upgradeLine.substring(upgradeLine.indexOf("|") + 1, upgradeLine.indexOf("|", upgradeLine.indexOf("|") + 1));
                upgradeMandatory = upgradeLine.substring(upgradeLine.indexOf("|", upgradeLine.indexOf("|") + 1) + 1);
                // substring never returns null, so upgradeMandatory is never "y" from here.
                if (null == upgradeMandatory) {
                    upgradeMandatory = "y";
                }

                this.homeScreen.showUpgrade();
            }

            // Only a key freshly received from the server is saved. secondaryUrl is static, so a
            // value left from an earlier key is saved as the background URL as well.
            if (!fromCache) {
                MetadataStore cache;
                (cache = StoreManager.getMetadataStore()).setItemKey(rawKey);
                if (secondaryUrl != null) {
                    cache.setBackgroundImageUrl(secondaryUrl);
                }
            }

            // The marquee starts only when there is no secondary URL or when busy is set. An empty
            // marquee text clears it.
            if (null == secondaryUrl || secondaryUrl != null && busy) {
                if (marqueeText.length() == 0) {
                    this.homeScreen.startMarquee(null, null, null);
                } else {
                    this.homeScreen.startMarquee(version, imageSize, marqueeText);
                }
            }

            lastUpdate = System.currentTimeMillis();
            // A key read back from the store gets expiry 0. A fresh key takes its expiry part, and
            // an unparsable expiry gives -1.
            if (fromCache) {
                cacheExpiry = 0L;
            } else {
                try {
                    cacheExpiry = Long.parseLong(expiryValue);
                } catch (Exception e) {
                    cacheExpiry = -1L;
                }
            }

        }
    }

    /**
     * Requests icons ("-8") for remote node icon paths present in neither icon store.
     */
    private void notifyStaleNodes() {
        Vector menuNodes;
        if ((menuNodes = this.siteTree.getEntries()) == null) {
            return;
        }

        DownloadHandler handler = DownloadHandler.getInstance(this);

        for (int i = 0; i < menuNodes.size(); ++i) {
            ContentItem menuNode;
            // Bundled icons (paths starting with "/") and icons already in either icon store are
            // skipped.
            if ((menuNode = (ContentItem) menuNodes.elementAt(i)).icon != null && !menuNode.icon.startsWith("/") && !StoreManager.getIconDb().contains(menuNode.icon) && !StoreManager.getOverflowIconDb().contains(menuNode.icon)) {
                handler.send("-8," + menuNode.icon, false);
            }
        }

    }

    /**
     * Header and background come from the stored bytes when present, and otherwise from the
     * bundled "/hd" and "/bg". The tile count rounds up in each direction: a 50x60 tile on 240x320
     * gives 5 columns (240/50=4, remainder 40) and 6 rows (320/60=5, remainder 20), so 30 draws
     * cover the screen. A zero screen size makes Image.createImage throw.
     */
    public final void buildBackground() {
        byte[] imageData;
        if ((imageData = StoreManager.getMetadataStore().getHeaderImage()) == null) {
            this.headerImage = GalleryXmlParser.loadImage("/hd", false);
        } else {
            this.headerImage = Image.createImage(imageData, 0, imageData.length);
        }

        Image tileImage;
        if ((imageData = StoreManager.getMetadataStore().getBackgroundImage()) == null) {
            tileImage = GalleryXmlParser.loadImage("/bg", false);
        } else {
            tileImage = Image.createImage(imageData, 0, imageData.length);
        }

        this.canvasImage = Image.createImage(screenWidth, screenHeight);
        int i = screenWidth / tileImage.getWidth();
        int j = screenHeight / tileImage.getHeight();
        if (screenWidth % tileImage.getWidth() > 0) {
            ++i;
        }

        if (screenHeight % tileImage.getHeight() > 0) {
            ++j;
        }

        Graphics paint = this.canvasImage.getGraphics();

        for (int a = 0; a < i; ++a) {
            for (int b = 0; b < j; ++b) {
                paint.drawImage(tileImage, a * tileImage.getWidth(), b * tileImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Expects "a:b"; playSounds is a != 0, and any parse failure, including a null string,
     * enables it. The second number must parse too, though it is otherwise unused.
     */
    public static void parseSettings(String rawSettings) {
        try {
            int firstValue = Integer.parseInt(rawSettings.substring(0, rawSettings.indexOf(":")));
            int secondValue = Integer.parseInt(rawSettings.substring(rawSettings.indexOf(":") + 1));
            playSounds = firstValue != 0;
        } catch (Exception e) {
            playSounds = true;
        }

        System.gc();
    }

    /**
     * A matching "R" reply shows the confirmation page and returns to the home canvas.
     */
    public final void requestRecommend(String recipient) {
        String requestPayload = "R," + recipient;
        this.showMessage(requestPayload);
    }

    /**
     * Returns 0 for a type-0 entry whose target matches, 1 for a type-1 entry whose image key
     * matches, and -1 when nothing matches or the current node has no entries. The "-9" handler
     * uses the result to choose between the detail screen and the preview.
     */
    public final int findItemType(String targetUrl) {
        try {
            Vector menuItems;
            int size = (menuItems = this.siteTree.getCurrent().items).size();

            for (int i = 0; i < size; ++i) {
                MenuItem itemEntry;
                if ((itemEntry = (MenuItem) menuItems.elementAt(i)).type == 0) {
                    if (itemEntry.target == null) {
                        continue;
                    }

                    if (itemEntry.target.equals(targetUrl)) {
                        return 0;
                    }
                }

                if (itemEntry.type == 1 && itemEntry.imageKey != null && itemEntry.imageKey.equals(targetUrl)) {
                    return 1;
                }
            }
        } catch (Exception e) {
        }

        return -1;
    }

}
