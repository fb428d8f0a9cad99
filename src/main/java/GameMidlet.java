/*
 * Runs a mobile game as a MIDlet: the constructor builds the canvas, reads JAD and build settings,
 * restores saved options from a record store, shows the menu and starts a thread whose run loop
 * ticks the canvas within a millisecond budget per cycle. openLoading, backToMenu and startLevel
 * switch screens in one order: mark no screen current, release the old screen and the 3D manager,
 * build a fresh manager, then install the new screen with setScreen. The sound, effects and
 * vibration flags are shared by the setters, handleKey, saveState and loadState, and the last two
 * write and read one record in a fixed field order. A nested thread class gates play behind a demo
 * form, counts plays in its own record store and, after a timed session, sends the user to a
 * purchase URL. startApp shows the game canvas only once that gate reaches its playing mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Application entry point: owns the game loop thread, the saved settings
// and switches between the menu, loading and level screens.
public class GameMidlet extends MIDlet implements Runnable
{
    // Application wireup
    private GameCanvas canvas;

    // App elements
    private LevelScreen levelScreen;
    private MenuScreen menuScreen;
    private LoadingScreen loadingScreen;
    private SoundController controller;
    private Thread gameThread;
    /**
     * Replaced on each screen switch by releaseRenderer and createRenderer; it is null between
     * those two calls and whenever the configured class cannot be loaded.
     */
    private M3G3DManager renderer;
    public GameData gameData;
    private InfoScreen infoScreen;
    private Transition transition;

    // _Startup property values_
    //----------------------------------------------------------------
    // Language Config
    public String forcedLanguage;
    // Render Config
    private String manager3dClassName;
    // Online catalogue config
    public String catalogUrl;
    // Set from the UNITYDEPLOYED JAD property
    private String deployedUrl;
    // Persisted with the saved state
    private String savedUri;
    // lobby Settings
    private String lobbyUri;

    // _FPS Calculation_
    private long frame_time; // add deltas into this
    /**
     * current_time is the start of this cycle and previous_time the start of the last one; their
     * difference becomes frameDelta.
     */
    private long current_time;
    private long previous_time;
    private int target_fps; // minimum frame time in milliseconds
    public int current_fps; // reported to interested classes on request

    private int frameDelta; // milliseconds since the previous frame

    private int gameFrameTick; // so we can check when to recalc
    private int currentScreenId; // 0 menu, 1 level, 2 loading, -1 none
    public int pauseRateMs; // how long to sleep while the loop is held
    public int levelType;
    public int levelId;
    public int lastCompletedLevelIndex;
    public int trainingDifficulty;
    private boolean isRunning;
    public boolean gameSoundOn;
    public boolean gameEffectsOn;
    public boolean gameVibrationOn;
    private boolean gameIsRendering; // when set, the next cycle skips the tick and sleeps pauseRateMs
    public boolean bForcedLanguage;
    // PCS Specific flags
    public boolean softKeySwap;
    private boolean soundDefaultOff;
    public boolean soundNotPresent;

    // Tempory flags /properties
    private boolean stopWhenLevelStops = false;
    private boolean levelStopped = false;

    public boolean hasEnemies;
    public boolean gameDataDirty;
    public boolean areViewportsLocked;
    public boolean bonusEnabled;
    public boolean hideStatusBar;
    public boolean bInitialIntroScreen;

    // Rms Constants
    protected static final String RMS_NAME = "0";

    // Base rate added to the measured frame rate (fixed point)
    private static final int BASE_FPS = FixedPoint.parse("0.2");

    public static Displayable _wv_gameCanvas = null;

    // startApp progress
    private static final int WAIT_FOR_CANVAS = 0;
    private static final int STARTING = 1;
    private static final int RUNNING = 2;
    /**
     * Moves from WAIT_FOR_CANVAS to STARTING to RUNNING inside startApp; pauseApp and destroyApp
     * do nothing until it reaches RUNNING.
     */
    int startAppComplete;

    // TryBuy and Shell out Fields
    public ShellOutTryBuyImpl strand;

    /**
     * Order matters here: the canvas must exist before readAppProperties, which passes forced
     * sizes to it. The language flags must be settled before loadState, which skips a saved
     * language when one is forced. gameData is built before loadState because the saved record
     * ends with its data.
     */
    public GameMidlet()
    {

        // _Canvas_
        canvas = new GameCanvas(this);
        final Display sp = Display.getDisplay(this);
        final Displayable screen = canvas;
        // _wv_gameCanvas keeps the canvas so startApp can put it back on the display after the
        // demo gate has shown its own forms.
        _wv_gameCanvas = screen;
        sp.setCurrent(screen);
        // repaint the canvas before proceeding with anything else
        canvas.repaint();
        // serviceRepaints blocks until the pending repaint is painted, so the canvas is drawn
        // before the slower property and storage work that follows.
        canvas.serviceRepaints();

        // _Properties_
        readAppProperties();

        // Apply property settings
        // Language code
        if (BuildConfig.forcedLanguage != null)
        {
            // A language set in BuildConfig.forcedLanguage replaces any language taken from the JAD.
            forcedLanguage = BuildConfig.forcedLanguage;
            bForcedLanguage = true; // Forced
        }
        //Set the forced language, if there is one
        if (bForcedLanguage)
        {
            Resources.setLanguage(forcedLanguage, softKeySwap);
        }
        else
        {
            Resources.setDeviceLanguage(softKeySwap);
        }

        // _Model_ 
        gameData = new GameData();

        // Restore if appropriate
        if (hasSavedState() && loadState())
        {
        } else
        {
            // With no saved record, or one that fails to load, sound and effects both start from
            // soundDefaultOff, which is true when SOUNDDEFAULTOFF is absent or equals "N".
            gameSoundOn = soundDefaultOff;
            gameEffectsOn = soundDefaultOff;
            trainingDifficulty = 2;
            bInitialIntroScreen = true;
        }

        // _Views_
        // Menu Form
        menuScreen = new MenuScreen(this, canvas, true);
        // setScreen records id 0, which setSfxOn later checks to play or stop effect feedback
        // while the menu is showing.
        setScreen(0,menuScreen);

        canvas.repaint();
        canvas.serviceRepaints();

        // _Controllers_
        // Create the 3D manager
        try
        {
            // The class name comes from the 3D_MANAGER_CLASSNAME property; if it is absent or
            // cannot be loaded, the exception is swallowed and renderer stays null.
            renderer = (M3G3DManager)Class.forName(manager3dClassName).newInstance();
        }
        catch(Exception e)  {
        }

        // Frame rate limit from the properties file
        loadProperties();
        // loadProperties sets target_fps before startThread, so the first loop cycle already has
        // its frame budget.
        startThread();
    }


    /**
     * Second stage of startup: loads texts, soft keys and fonts, initialises the 3D manager at the
     * canvas size, and creates the sound controller and info screen, reporting 80 and then 90
     * percent to the menu. controller is null until this runs, so handleKey, actionDown, actionUp
     * and the audio setters must only be called afterwards.
     */
    public final void startGame() {     
        setProgress(80);

        Resources.loadTexts();
        Resources.makeSoftKeys();
        Resources.makeFonts();

        // Disable sound for devices that lack it
        if (!soundNotPresent)
        {
            gameSoundOn = gameEffectsOn = false;
        }

        renderer.init(this, canvas.width, canvas.height);

        menuScreen.setRenderer(renderer);

        this.gameIsRendering = false;

        // pauseRateMs is the sleep the run loop uses for a held cycle instead of the target_fps
        // budget.
        pauseRateMs = 150;

        controller = new SoundController(this);

        infoScreen = new InfoScreen(this);

        setProgress(90);
    }

    /**
     * Each cycle measures the time since the last one, updates the frame-rate estimate, hands a
     * scaled delta to canvas.tick and sleeps whatever is left of target_fps. With the default
     * budget of 50 ms, a tick taking 12 ms is followed by a 38 ms sleep, while one taking 60 ms
     * goes straight into the next cycle without sleeping.
     */
    public final synchronized void run()
    {
        long time_taken;
        // wait cycle
        while (isRunning)
        {
            // gameFrameTick counts every cycle, held ones included, so the 100-cycle window below
            // can hold fewer than 100 accumulated frame times.
            gameFrameTick++;
            //------------------------
            // Determination of FPS for the last cycle
            //------------------------
            current_time = System.currentTimeMillis();
            // The first delta is measured from the previous_time set in startThread. After that,
            // previous_time is the start of the last cycle, so the delta includes the last sleep.
            frameDelta = (int) (current_time - previous_time);

            // Accumulate frame time only if we were not held up to this cycle
            if (!gameIsRendering)
            {
                //------------------------
                // DO FRAME CALC
                //------------------------
                frame_time += frameDelta;
                // only do the calc every 100 frames
                if ((gameFrameTick % 100) == 0)
                {
                    // Frames per second over the accumulated time,
                    // plus the base rate (fixed point)
                    current_fps = BASE_FPS + FixedPoint.div(4096000,
                            FixedPoint.div(FixedPoint.toFixed((int) frame_time), FixedPoint.toFixed(100)));
                    // reset the frametime for the next fps calc cycle
                    frame_time = 0;
                }

            }
            // Prep for next cycle
            previous_time = current_time;
            //------------------------
            // DO TICK
            //------------------------
            
            // Tick scaled by the real frame time so movement speed does not
            // depend on the frame rate (fixed point maths)
            int delta = FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(frameDelta), 4096000), FixedPoint.ONE);

            if (!gameIsRendering)
            {
                try
                {
                    // Deferred from pauseApp
                    if (stopWhenLevelStops)
                    {
                        // The flag is cleared before acting, so one pauseApp request is handled
                        // once. The level is touched only when it is the current screen, because
                        // screen switches set currentScreenId to -1 while they tear screens down.
                        stopWhenLevelStops = false;
                        if (currentScreenId == 1 && levelScreen != null)
                        {
                            if (levelScreen.over)
                                levelScreen.finish();
                            else
                                levelScreen.pause();
                        }

                    }
				    if (transition != null)
				    {
				        // Drop the transition once it has finished
					    if (transition.advance())
						    transition = null;
				    }
                    
                    // Push the scaled tick into the game
                    canvas.tick(delta);
                }
                catch (OutOfMemoryError mre) {
                    // Out-of-memory is reported on the canvas rather than ending the loop; every
                    // other throwable from the tick is dropped below.
                    canvas.setMessage(new StringBuffer().append("GameMidlet.tick(): ")
                            .append(mre.toString()).toString());
                }
                catch (Throwable e) {
                    // Make sure the app keeps running.
                }
            }

            //------------------------
            // GET MILLISECONDS FOR TICK CALL
            //------------------------
            time_taken = System.currentTimeMillis() - current_time;
            //------------------------
            // WAIT FOR FRAME CYCLE TO END
            //------------------------
            try
            {
                // A held cycle always takes this branch whatever the tick time; an unheld cycle
                // takes it only when the tick used the whole budget.
                if (time_taken >= target_fps || gameIsRendering)
                {

                    if (!gameIsRendering) // cycle already took long enough
                    	continue;
                    else
                    {
                        // Held: sleep at the reduced rate, then resume
                        Thread.sleep(pauseRateMs);
                        // Clearing gameIsRendering here means a hold lasts one cycle unless it is
                        // set again.
                        gameIsRendering = false;
                        Thread.yield();
                    }

                }
                else
                {
                    // Standard path gets here for app sleep between cycles
                    // Sleep the rest of the frame time
                    Thread.sleep(target_fps - time_taken);
                    Thread.yield();
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
    }       //run()

    /**
     * Suspends the sound controller only when it is live, so repeated calls do nothing;
     * resumeInput mirrors this check.
     */
    public final void suspendInput()
    {
        if (controller != null && controller.live)
        {
            controller.suspend();
        }
    }

    public final void resumeInput()
    {
        if (controller != null && !controller.live)
        {
            controller.resume();
        }
    }

    /**
     * renderer is nulled after release, so createRenderer must run before any screen uses it
     * again; the screen-switch methods call it right away.
     */
    public final void releaseRenderer()
    {
        renderer.release();
        renderer = null;
        System.gc();
    }

    /**
     * Builds a fresh 3D manager from manager3dClassName, sized to the canvas, and swallows any
     * failure. If the class cannot be instantiated, renderer keeps its previous value, which is
     * null after releaseRenderer; if init throws, the new uninitialised instance stays assigned.
     */
    public final void createRenderer()
    {
        try
        {
			renderer = (M3G3DManager)Class.forName(manager3dClassName).newInstance();

			renderer.init(this, canvas.width, canvas.height);
        }
        catch(Exception e)
	    {
        }
    }


    /**
     * Sets the canvas message and forces an immediate paint, so the text shows even while the
     * calling thread keeps working.
     */
    public final void showMessage(String message)
    {
        canvas.setMessage(message);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Opens the info screen with the catalogue URL from the JAD, then ends the game through
     * exitGame.
     */
    public final void showInfo()
    {
        infoScreen.open(catalogUrl);
        exitGame();
    }

    public final void setForcedLanguage(String value)
    {
        forcedLanguage = value;
        Resources.setLanguage(forcedLanguage, softKeySwap);
    }

    /**
     * Returns the localised version label followed by the MIDlet-Version attribute, or null if
     * formatting throws.
     */
    public final String getVersionString()
    {
        String rc = null;
        try
        {
            rc = Resources.format("{0}{1}",
                    new Object[]{Resources.text(Resources.VERSION), getAppProperty("MIDlet-Version")});
        }
        catch (Exception e)
        {
            rc = null;
        }
        return rc;
    }

    public final void handleKey(int actionId) {

        // Nothing is played while the canvas is hidden. controller.isEffect decides whether an action
        // follows the effects setting or the sound setting.
        if (!canvas.isShown()) return;
        if (actionId == -1) // -1 only triggers vibration
        {
            if ( gameVibrationOn)
                controller.vibrate();
        } else if (controller.isEffect( actionId )) {
            if ( gameEffectsOn)
                controller.play(actionId);
        } else if ( gameSoundOn)
            controller.play(actionId);
    }


    /**
     * Stops the music through the sound controller; exitGame and pauseApp pair it with actionUp to
     * silence both music and effects.
     */
    public final void actionDown() {
        controller.stopMusic();
    }


    public final void actionUp()
   {
        controller.stopEffects();
    }


    public final void setBonusEnabled(boolean enabled) {
        if (enabled) {
            // Each call with true adds 5000 again, so two calls raise points by 10000.
            gameData.points = gameData.points + 5000;
        }
		bonusEnabled = enabled;
    }

    /**
     * Setting hideStatusBar clears hasEnemies, and setHudHidden does the reverse, so after either
     * setter the two flags are never both true.
     */
    public final void setMenuHidden(boolean bHide) {
		hideStatusBar = bHide;
		if (hideStatusBar)
			hasEnemies = false;
    }

    public final void setSceneDirty(boolean bDirty) {
        // gameData.resetPlay() runs only when the scene is marked dirty, never on clearing.
        if (bDirty)
            gameData.resetPlay();
		gameDataDirty = bDirty;
    }

    public final void setHudHidden(boolean bHide) {
		hasEnemies = bHide;
		if (hasEnemies)
			hideStatusBar = false;
    }

    /**
     * Switches from the menu to the loading screen and replaces the 3D manager, so the loading
     * screen gets a freshly initialised one.
     */
    public final void openLoading(boolean flag) {

        // Marking no screen current first keeps the run loop and the audio setters from treating a
        // half-released screen as the level or the menu.
        currentScreenId = -1;

        if (menuScreen != null) {
            menuScreen.release();
			menuScreen = null;
		}

		// The old screen is released before the manager it may use, then a new manager is created
		// for the next screen.
		releaseRenderer();

		createRenderer();

        System.gc();

        loadingScreen = new LoadingScreen(this, canvas, renderer);
        setScreen(2,loadingScreen);

        loadingScreen.start();
	}

	/**
	 * Returns to the menu from the loading or level screen. A transition is played only when
	 * coming from the loading screen, and the run loop advances it until it reports finished.
	 */
	public final void backToMenu() {

	    currentScreenId = -1;

		boolean bWantTransition = false;

		if (loadingScreen != null) {
			bWantTransition = true;
	        loadingScreen.release();
			loadingScreen = null;
		}

		if (levelScreen != null) {
			// A failure while releasing the level screen is ignored, so the return to the menu
			// still completes.
			try{levelScreen.release();}catch(Exception e){}
			levelScreen = null;
		}

		releaseRenderer();

		createRenderer();

        System.gc();

		// Menu sounds are loaded before the menu is built, and handleKey(1) then plays action 1 if
		// the matching sound setting allows it.
		controller.loadMenuSounds();
        menuScreen = new MenuScreen(this, canvas, false);

        menuScreen.setRenderer(renderer);

		if (bWantTransition)
    		transition = menuScreen.playTransition();

		handleKey(1);
		setScreen(0,menuScreen);
	}

    /**
     * Collects the level's data and settings from gameData, saves state, tears down the current
     * screens and manager, then starts a LevelScreen built with a new manager. inhibitIntro is
     * true only for levels whose version is 2. levelType and levelId keep the group type and the
     * id for other code to read.
     */
    public final void startLevel(int id, boolean bDimensionIsFixed)
    {
		// Get the level specific data packed in one int[]
        int[] levelData = gameData.levelData(id);

        int levelDifficulty = gameData.difficulty(id);

		int levelComplexity = gameData.complexity(id);

        int version = gameData.version(id);

        int numEnemies = gameData.numEnemies(id);

        boolean trainingEnabled = gameData.isTraining(gameData.group(id));

        boolean inhibitIntro = (version == 2);

        int type = gameData.groupType(gameData.group(id));
		levelType = type;

		this.levelId = id;

        currentScreenId = -1;

		// State is saved before teardown, so the settings on disk are current even if the level
		// never finishes.
		saveState();

        if (menuScreen != null) {
			menuScreen.release();
			menuScreen = null;
		}

        if (loadingScreen != null) {
			loadingScreen.release();
			loadingScreen = null;
		}

		releaseRenderer();

		createRenderer();
	
		// Level sounds replace the menu sounds here; finishLevel and backToMenu load the menu
		// sounds again.
		controller.loadLevelSounds();
		
		gameData.beginPlay(id, bDimensionIsFixed);

        // Fire up game begin screen
        levelScreen = new LevelScreen(this, canvas, renderer,
								levelData, id, type,
								levelDifficulty, levelComplexity, numEnemies, trainingEnabled, inhibitIntro, bDimensionIsFixed);
								
        setScreen(1,levelScreen);

        // start is called only after setScreen, so the level screen is already current on the
        // canvas when it begins.
        levelScreen.start();
    }

    /**
     * Closes the level, records the result, saves state and returns to the menu, then chooses what
     * the menu shows: the results panel, a retry offer or nothing. Unlike the other screen
     * switches, it keeps the existing 3D manager and hands it to the new menu.
     */
    public final void finishLevel(int id, int score, int time, boolean forceUnlock) {

		// Previous results are captured before gameData.recordPlay(forceUnlock) updates them and before the
		// level screen is closed below.
		int nOldPrize = 0;
		int nOldEggs = 0;
		int nOldScore = 0;
		int nOldBlob = 0;

        // levelScreen is read here without a null check, so whenever gameData.isNormal(id) holds a level
        // screen must still be open.
        if (gameData.isNormal(id))
        {
			nOldPrize = gameData.bestPrize(id);
			nOldEggs = levelScreen.getOldEggs();
			nOldScore = levelScreen.getOldScore();
			nOldBlob = levelScreen.getOldBlobs();
        }

		boolean allowedUnlock = false;

        if (gameData.isNormal(id))
        {
			// allowedUnlock records that firstLocked was not yet -3 before the update.
			// justUnlockedAll is then true only for the finish that moves firstLocked to -3.
			allowedUnlock = (gameData.firstLocked != -3);
        }

		gameData.recordPlay(forceUnlock);

		// Set when this level has just unlocked all levels
		boolean justUnlockedAll = (!forceUnlock) && gameData.isNormal(id) && allowedUnlock
				&& (gameData.firstLocked == -3);

        currentScreenId = -1;

		boolean wasKilled = false;
		boolean noScore = false;

		// If levelScreen is already null, wasKilled and noScore stay false, so the results branch
		// can still run for a version-0 level even with a zero score.
		if (levelScreen != null)
		{
			// wasKilled is true when the level screen's state is 3; with a non-zero score it leads
			// to offerRetry below.
			wasKilled = (levelScreen.state == 3);
			noScore = (score == 0);
	        levelScreen.release();
			levelScreen = null;
		}

        System.gc();

        saveState();

		controller.loadMenuSounds();
        menuScreen = new MenuScreen(this, canvas, false);

        menuScreen.setRenderer(renderer);

		// With a lobby configured, a level that was not stopped and ran for a positive time skips
		// both the results panel and the retry offer.
		if (hasLobby() && !levelStopped && time > 0)
		{
			if ((gameData.version(id) != 0) && (gameData.version(id) != 1))
			{
			}
		}    
		else if ((!forceUnlock) && (gameData.version(id) == 0) && (!noScore))
		{
			// Results need a non-forced finish of a version-0 level with a non-zero score; the
			// values captured before recordPlay are passed alongside the new score.
			menuScreen.showResults(id, nOldEggs, nOldScore, nOldBlob, score, nOldPrize, justUnlockedAll);
		}
		else if (wasKilled && (!noScore))
		{
			// enable redo option for failed levels
			menuScreen.offerRetry();
		}

		handleKey(1);
		setScreen(0,menuScreen);			
    }

	/**
	 * Silences music and effects, then destroys the app. destroyApp returns early until startApp
	 * has reached RUNNING, so calling this earlier does not end the MIDlet.
	 */
	public final void exitGame()
	{
		actionDown();
		actionUp();
		destroyApp(true);
	}

    /**
     * Opens the state store without creating it, so a store that does not exist throws and leaves
     * the result false; closing a null store in finally also throws and is ignored. The result is
     * true only when at least one record exists.
     */
    public final boolean hasSavedState()
    {
        RecordStore store = null;

        boolean rc = false;

        try
        {
            store = RecordStore.openRecordStore(RMS_NAME, false);

            rc = store != null && (store.getNumRecords() > 0);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ie)
            {
            }
        }
        return rc;
    }

    /**
     * A lobby counts as present only when both the deployed URL and the lobby URI properties were
     * set.
     */
    public final boolean hasLobby()
    {
		if ((deployedUrl != null) && (lobbyUri != null))
            return true;
        return false;
    }

	/**
	 * Turns music on or off and persists the setting; action 8 is played as feedback only while
	 * the level screen is current and music is on.
	 */
	public final void setMusicOn(boolean set) {
		gameSoundOn = set;
        if ((currentScreenId == 1) && gameSoundOn)
            controller.play(8);	
	    saveState();
	}


	/**
	 * Sets music and effects together and saves before the feedback sound. handleKey(1) therefore
	 * sees the new flags, and the state is stored even if playback throws.
	 */
	public final void setAudioOn(boolean set) {
    	gameSoundOn = set;
		gameEffectsOn = set;
	    saveState();
        if (set) {
	        handleKey(1);
        }
	}
	
	/**
	 * In the menu, turning effects on plays action 8 and turning them off stops any playing
	 * effects; on other screens only the flag changes before saving.
	 */
	public final void setSfxOn(boolean set) {
		gameEffectsOn = set;
		if (currentScreenId == 0) {
            if (gameEffectsOn)
                controller.play(8);
            else
                actionUp();
        }
	    saveState();
	}

	/**
	 * Vibrates once when enabling, as feedback, then saves.
	 */
	public final void setVibrateOn(boolean set) {
		gameVibrationOn = set;
        if (gameVibrationOn)
        	controller.vibrate();
	    saveState();
	}

    /**
     * Builds the label for a settings option. key is matched against the localised option names,
     * the current setting picks the value text, and that text is formatted with key as argument 0.
     * For example, when key equals the MUSIC text and gameSoundOn is true, OPTION_ON is formatted.
     * A key that matches no option gets OPTION_OFF.
     */
    public final String localize(String key) {
        int textId = Resources.OPTION_OFF;
        if (key.equals(Resources.text(Resources.MUSIC)))
        {
            if (gameSoundOn)
                textId = Resources.OPTION_ON;
        }
        else if (key.equals(Resources.text(Resources.SOUND_EFFECTS)))
        {
            if (gameEffectsOn)
                textId = Resources.OPTION_ON;
        }
        else if (key.equals(Resources.text(Resources.VIBRATION)))
        {
            if (gameVibrationOn)
                textId = Resources.OPTION_ON;
        }
        else if (key.equals(Resources.text(Resources.FIXED_BOARD)))
        {
            if (gameData.fixedBoard)
                textId = Resources.OPTION_ON;
        }
        else if (key.equals(Resources.text(Resources.TRAINING)))
        {
            // Only difficulty 2 reads as hard; every other value, including 0 and 1, reads as
            // easy.
            if (trainingDifficulty == 2)
                textId = Resources.OPTION_HARD;
            else
                textId = Resources.OPTION_EASY;
        }
        else if (key.equals(Resources.text(Resources.INTRO)))
        {
            if (bInitialIntroScreen)
                textId = Resources.OPTION_SHOW;
            else
                textId = Resources.OPTION_SKIP;
        }

        // Resources.args[0] is overwritten on every call, so the argument array is shared by all callers.
        Resources.args[0] = key;
        return Resources.format(Resources.text(textId), Resources.args);
	}

	public final boolean hasLevelScreen() {
		if (levelScreen != null)
			 return true;
		else return false;
	}

    //==================================
    // MIDlet lifecycle
    //==================================

    public final void startApp()
    {

        // The first call only starts the demo gate thread; the canvas is shown by a later call,
        // once the gate has moved to MODE_PLAYING.
        if (strand == null)
        {
            strand = new ShellOutTryBuyImpl(this, ShellOutTryBuyImpl.MODE_DEMO);
            strand.start();
            return;
        }

			
        // Until the gate is playing, each startApp, such as a resume after a pause, redraws the
        // gate's current form.
        if (strand.mode<ShellOutTryBuyImpl.MODE_PLAYING)
        {
            strand.render();
	    	return;
        }
	    else
        {
            // STARTING guards against re-entry while the canvas is being put back; the MODE_WAIT
            // gate thread calls startApp itself, so calls can come from that thread as well as
            // from the system.
            if (startAppComplete>WAIT_FOR_CANVAS && startAppComplete<RUNNING)
            {
				// we are startApping already
                return;
            }
	    }
    	// bring out the canvas

        startAppComplete = STARTING;
        // _wv_gameCanvas is set in the constructor, so the game canvas replaces whatever gate form
        // is on the display.
        if (_wv_gameCanvas != null)
        {
            Display sp = Display.getDisplay(this);
            Displayable screen = _wv_gameCanvas;
            sp.setCurrent(screen);
        }
        // Set state
        startAppComplete = RUNNING;
  	}

    /**
     * Called when the app should pause.
     * Stops the controller actions and asks the game loop to stop the level.
     */
    public final void pauseApp()
    {
        // Before startApp has reached RUNNING there is no game session to pause.
        if (startAppComplete<RUNNING)
        {
            return;
        }

        try
        {
            actionDown();
            actionUp();
        }
        catch (Exception e)
        {
        }
        // The level itself is paused or finished by the run loop on its next unheld cycle, on the
        // game thread rather than the caller's thread.
        stopWhenLevelStops = true;
	}

    /**
     * Called when the app is ending.
     * Saves the game state and, if unconditional, releases everything.
     * @param unconditional unconditional is forced by the system
     */
    public final void destroyApp(boolean unconditional)
    {
        // Until RUNNING, the call returns without saving and without calling notifyDestroyed.
        if (startAppComplete<RUNNING)
        {
            return;
        }

		// State is saved even when destruction is not unconditional.
		saveState();

        if (unconditional)
        {
            try
            {
                destroyAll();
            }
            catch (Throwable t)
            {
            }
        }

        notifyDestroyed();
    }

    /**
     * Destroy all objects and thread etc
     * call only at destroy app time
     */
    private void destroyAll()
    {
        // Stop the game Thread
        stopThread();
        // clear the screen
        canvas.repaint();
        canvas.serviceRepaints();
        // Tidy up 
        if (canvas != null){
            // stopThread does not wait for the loop, so a cycle already in progress may still run
            // while the objects below are released.
            canvas.release();
            canvas = null;
        }

        if (levelScreen != null)
        {
            levelScreen.release();
            levelScreen = null;
        }

        if (menuScreen != null)
        {
            menuScreen.release();
            menuScreen = null;
        }

        if (loadingScreen != null)
        {
            loadingScreen.release();
            loadingScreen = null;
        }

        if (controller != null)
        {
            controller.release();
            controller = null;
        }

        gameThread = null;


        if (renderer != null)
        {
            renderer.release();
            renderer = null;
        }

        if (gameData != null)
        {
            gameData.release();
            gameData = null;
        }

        if (infoScreen != null)
        {
            infoScreen.release();
            infoScreen = null;
        }
        forcedLanguage = manager3dClassName = catalogUrl =
                             deployedUrl = savedUri = lobbyUri =null;

        System.gc();
    }


    /**
     * isRunning is set before the thread starts, because run exits at once if it reads false.
     */
    private void startThread()
    {
        if (gameThread != null)
        {
            // ensure thread is cleared first
            stopThread();
        }
        isRunning = true;
        // The first frame's delta is measured from here.
        previous_time = System.currentTimeMillis();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only flags the loop to stop and drops the reference; the thread is not joined, so it leaves
     * run after its current cycle.
     */
    private void stopThread()
    {
        isRunning = false;
        gameThread = null;
    }


    // screenId: type of screen object
    private void setScreen(int screenId, Screen screen)
    {
        // currentScreenId is what the run loop and the audio setters test: 1 lets pause handling
        // reach the level, and 0 enables menu effect feedback.
        currentScreenId = screenId;
        canvas.setScreen(screen);
    }


    /**
     * Save the information for this game to RMS storage
     */
    public final boolean saveState()
    {
        // Field order here must match loadState exactly, and gameData.write(dos) must write what
        // gameData.read(dis) reads.
        RecordStore store = null;
        // Record layout: four booleans (sound, effects, vibration, intro) and an int training
        // difficulty. savedUri and forcedLanguage each follow as a presence boolean plus the UTF
        // string when present, and gameData's own data comes last.
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] buf = null;
        boolean rc = false;
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeBoolean(gameSoundOn);
            dos.writeBoolean(gameEffectsOn);
            dos.writeBoolean(gameVibrationOn);
            dos.writeBoolean(bInitialIntroScreen);
            dos.writeInt(trainingDifficulty);

            dos.writeBoolean(savedUri != null);
            if (savedUri != null)
                dos.writeUTF(savedUri);

            dos.writeBoolean(forcedLanguage != null);
            if (forcedLanguage != null)
                dos.writeUTF(forcedLanguage);

            gameData.write(dos);

            buf = baos.toByteArray();
            try
            {
                // The whole store is deleted and recreated, so the new record is the only one and
                // gets record id 1, which loadState reads.
                RecordStore.deleteRecordStore(RMS_NAME);
            }
            catch (RecordStoreNotFoundException e)
            {
                // fine with this.
            }
            store = RecordStore.openRecordStore(RMS_NAME, true);
            store.addRecord(buf, 0, buf.length);
			rc = true;
        }
        catch (Exception e)
        {
        	rc = false;
        }
        finally
        {
            try
            {
                // baos or store may still be null if an earlier step failed; the resulting
                // exceptions are ignored.
                baos.close();
            }
            catch (Exception e){}
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e){}
        }

		return rc;
    }

    /**
     * Load the saved state for this application from
     * RMS storage
     *
     * @return true if the load was successful
     */
    private boolean loadState()
    {

        byte[] buf = null;
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        boolean rc = false;
        try
        {
            // Opening without create makes a store that does not exist fail into the catch, so the
            // method returns false.
            store = RecordStore.openRecordStore(RMS_NAME, false);

            // The whole state is saved as a single record
            buf = store.getRecord(1);

            bais = new ByteArrayInputStream(buf);
            dis = new DataInputStream(bais);
            gameSoundOn = dis.readBoolean();
            gameEffectsOn = dis.readBoolean();
            gameVibrationOn = dis.readBoolean();
            bInitialIntroScreen = dis.readBoolean();
            trainingDifficulty = dis.readInt();

            boolean itemExists = dis.readBoolean();
            if (itemExists)
                savedUri = dis.readUTF();

            itemExists = dis.readBoolean();
            if (itemExists)
            {
                // The saved language is still read when a language is forced, so the stream stays
                // aligned for gameData.read.
                if (bForcedLanguage)
                {
                    // a forced language overrides the saved one
                    dis.readUTF();
                }
                else
                {
                    String t = dis.readUTF();
                    setForcedLanguage(t);
                }
            }
            // Fields read before a failure keep their loaded values. The constructor's fallback
            // resets sound, effects, training difficulty and intro, but not vibration or savedUri.
            gameData.read(dis);
            rc = true;

        }
        catch (Exception ex)
        {
            rc = false;
        }
        finally
        {
            try
            {
                bais.close();
            }
            catch (Exception e){}
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e){}
        }

        return rc;
    }

    // Report startup progress to the menu screen
    private void setProgress(int percent) {
		// menuScreen is null between screen switches, and a progress value reported then is
		// dropped.
		if (menuScreen!=null)
	        menuScreen.setProgress(percent);
    }

    /**
     * Reads Frame_Rate_Limit from /properties.txt into target_fps, the millisecond budget per loop
     * cycle; an absent or unparsable value gives 50 ms.
     */
    private void loadProperties()
    {
        String str = null;
        String[] lines = Resources.readLines("/properties.txt");

        str = Resources.getValue(lines, "Frame_Rate_Limit");
        if (str == null)
            target_fps = 50 ;
        else
        {
            try
            {
                target_fps = FixedPoint.toInt(
                        FixedPoint.mul(FixedPoint.div(FixedPoint.ONE, FixedPoint.parse(str)), 4096000));
            }
            catch (Exception e)
            {
                target_fps = 50;
            }
        }

    }

    
    //--------------------------------------------------------------------
    // Read the properties data from the JAD
    //--------------------------------------------------------------------


    private void readAppProperties()
    {
        String str;

        // Force a language from the jad.
        try
        {
            // A FORCELANGUAGE value that is present but empty clears the forced language without
            // trying the second language property.
            forcedLanguage = this.getAppProperty("FORCELANGUAGE");
            if (forcedLanguage != null)
            {

                if (forcedLanguage == null || forcedLanguage.length() == 0)
                    forcedLanguage = null;
                else
                    bForcedLanguage = true;
            }
            else
            {
                forcedLanguage = this.getAppProperty("UNITYFORCELANGUAGE");
                if (forcedLanguage == null || forcedLanguage.length() == 0)
                    forcedLanguage = null;
                else
                    bForcedLanguage = true;

            }
        }
        catch (Exception e)
        {
            forcedLanguage = null;
            bForcedLanguage = false;
        }


        // Class name of the 3D rendering manager
        manager3dClassName = null;

        try
        {
            // 3D rendering manager
            manager3dClassName = this.getAppProperty("3D_MANAGER_CLASSNAME");
        }
        catch (Exception e)
        {
        }

        try
        {
            // Only the exact value Y enables the swap; any other value or an absent property
            // leaves it off.
            str = this.getAppProperty("SOFTKEYSWAP");
            if (str != null)
                softKeySwap = str.equals("Y");
            else
                softKeySwap = false;
        }
        catch (Exception e)
        {
            softKeySwap = false;
        }

        try
        {
            str = this.getAppProperty("SOUNDDEFAULTOFF");
            if (str != null)
                soundDefaultOff =  str.equals("N");
            else
                soundDefaultOff = true;
        }
        catch (Exception e)
        {
            soundDefaultOff = true;
        }

        try
        {
            // Set by the same rule as soundDefaultOff: true when the property is absent or equals
            // N.
            str = this.getAppProperty("SOUNDNOTPRESENT");
            if (str != null)
                soundNotPresent =  str.equals("N");
            else
                soundNotPresent = true;
        }
        catch (Exception e)
        {
            soundNotPresent = true;
        }


        // Set the canvas
		int forcedWidth = -1 ; // use default screen width
		// -1 keeps the device size in canvas.setForcedSize; a value that fails to parse leaves -1
		// in place.
		int forcedHeight = -1 ; // use default screen height
        try
        {
            str = this.getAppProperty("FORCEDSCREENWIDTH");
            if (str != null)
				forcedWidth = Integer.parseInt(str);
        }
        catch (Exception e)
        {			
        }

        try
        {
            str = this.getAppProperty("FORCEDSCREENHEIGHT");
            if (str != null)
				forcedHeight = Integer.parseInt(str);
        }
        catch (Exception e)
        {			
        }

		// insert the forced values in the canvas
		canvas.setForcedSize(forcedWidth,forcedHeight);
        
        try
        {
            str = this.getAppProperty("UNITYGAMECATALOGURL");
            if (str != null)
                catalogUrl = str;
            else
                catalogUrl = null;
        }
        catch (Exception e)
        {
            catalogUrl = null;
        }

        try
        {
            // The deployed URL and the lobby URI are only used together, through hasLobby.
            str = this.getAppProperty("UNITYDEPLOYED");
            if (str != null)
                deployedUrl = str;
            else
                deployedUrl = null;
        }
        catch (Exception e)
        {
            deployedUrl = null;
        }

        try
        {
            str = this.getAppProperty("PCS-Game-Lobby-URI");
            if (str != null)
                lobbyUri = str;
            else
                lobbyUri = null;
        }
        catch (Exception e)
        {
            lobbyUri = null;
        }

        // GAME BEHAVIOUR PROPERTIES
        try
        {
            str = this.getAppProperty("PCS-Game-Main");
        }
        catch (Exception e)
        {
        }
    }


    //*************************************************************************
    // Try-before-buy demo gate and shell out to the purchase URL
    //*************************************************************************
    static class ShellOutTryBuyImpl extends Thread implements CommandListener
    {

        /**
         * The gate modes are ordered as startApp relies on: every mode below MODE_PLAYING makes
         * startApp redraw the gate form instead of showing the game. Commands and MODE_WAIT move
         * the gate on by creating a fresh ShellOutTryBuyImpl thread in the next mode and storing
         * it in midlet.strand.
         */
        protected final static int MODE_DEMO = 0;
        protected final static int MODE_EXPIRED = 1;
        protected final static int MODE_BUY = 2;
        protected final static int MODE_WAIT = 3;
        protected final static int MODE_PLAYING = 4;

        static private final String ACTION_BUY = "Buy";
        static private final String ACTION_PLAY = "Play";
        static private final String ACTION_EXIT = "Exit";

        static private final String TITLE_DEMO = "Demo";
        static private final String TITLE_EXPIRED = "Expired";

        static private final String DEMO = "This demo gives you 3 plays of 5 minutes. To unlock full game follow instructions at end of demo";
        static private final String EXPIRED = "Your free Demo has expired. To buy the full version of the game from  your network operator click \"Buy\" now";
        static private final String BUY = "To buy the full version of this game visit your operator.";
        static private final String WAIT = "Please wait...";


        // RMS data  ================================
        static private final String RMS_NAME = "UN_SHLTB4UB";

        /**
         * Name of the application property that holds the purchase URL, read by the shell-out
         * methods.
         */
        static private final String BUY_URL = "UNITYPURCHASEURL";

        /**
         * mode is read by startApp on the midlet's thread and changed by this thread in run.
         */
        int mode;
        /**
         * nPlays is loaded from this class's own record store in MODE_DEMO and incremented when
         * Play is chosen; it stays 0 when no store exists yet.
         */
        private int nPlays;

        Displayable screen;

        /**
         * startApp records that a timed play session began; stopApp destroys the game only when it
         * is set, and Buy copies it to the new thread.
         */
        private boolean startApp;

        private final GameMidlet midlet;

        public ShellOutTryBuyImpl(GameMidlet midlet, int mode)
        {
            this.midlet = midlet;
            this.mode = mode;
        }


        /**
         * Shows the form for the current mode: the demo form offers Play and Exit, the buy form
         * Buy and Exit, the expired form only Exit, and the wait form no commands. MODE_PLAYING
         * shows nothing.
         */
        public void render()
        {
            switch (mode)
            {
            case MODE_DEMO:
                displayFormWith(TITLE_DEMO, DEMO, ACTION_PLAY, ACTION_EXIT);
                break;

            case MODE_EXPIRED:
                displayFormWith(TITLE_EXPIRED, BUY, ACTION_EXIT, null);
                break;

            case MODE_BUY:
	            displayFormWith(TITLE_EXPIRED, EXPIRED, ACTION_BUY, ACTION_EXIT);
	            break;

            case MODE_WAIT:
	            displayFormWith(TITLE_DEMO, WAIT, null, null);
	            break;
	        default: break;
            }

        }

        /**
         * Thread body, with one job per starting mode. MODE_DEMO checks the play count and shows
         * the demo or buy form. MODE_BUY opens the purchase URL and quits. MODE_PLAYING times the
         * session, then pauses the game and shows the buy form. MODE_WAIT starts the playing timer
         * and brings up the game.
         */
        public void run()
        {
            switch (mode)
            {
                case MODE_DEMO:
	                screen = null;
	                loadData();
	                // With getPlays returning 3, a count of 3 or more goes straight to the buy
	                // form; after two earlier plays the demo form still shows.
	                if (nPlays >= getPlays())
	                    mode = MODE_BUY;
			
	                render();
	                break;

	            case MODE_BUY:
	                try
	                {
		                // A failure, such as an absent purchase URL property making trim throw,
		                // leaves the app running on the expired form, which only offers Exit.
		                if (!doShellOut())
	                	    return;
	                }
	                catch (Throwable t)
	                {
		                mode = MODE_EXPIRED;
		                render();
		                return;
	                }

	                stopApp();
	                // falls through

                case MODE_PLAYING:
	                startApp = true;
	                int timeout = getTimeout();

	                try
	                {
		                // getTimeout is 300000 ms, so each play lasts five minutes before the game
		                // is paused and the buy form replaces it.
		                Thread.sleep(timeout);
		                mode = MODE_BUY;
		                screen = Display.getDisplay(midlet).getCurrent();
		                // pauseApp silences sound and asks the run loop to pause or finish the
		                // level before the buy form covers the canvas.
		                midlet.pauseApp();
	                }
	                catch (Throwable t)
	                {
	                }

	                // demo time is up
	                mode = MODE_BUY;
	                render();
	                break;

                case MODE_WAIT:
	                // The playing-mode thread is stored in midlet.strand before startApp is
	                // called, because startApp only shows the canvas once strand.mode is
	                // MODE_PLAYING.
	                midlet.strand = new ShellOutTryBuyImpl(midlet, MODE_PLAYING);
	                midlet.strand.start();
	                try
	                {
		                midlet.startApp();
	                }
	                catch (Throwable t)
	                {
	                }
	                break;
	            default: break;
	        }
        }

        

        /**
         * Reads the play count from record 1; if the store or record does not exist, nPlays is
         * left unchanged, and the finally block closes whatever was opened.
         */
        private void loadData()
        {

            RecordStore store = null;
            DataInputStream in = null;

            try
            {
                store = RecordStore.openRecordStore(RMS_NAME, false);
                byte[] recBuf = store.getRecord(1);
                in = new DataInputStream(new ByteArrayInputStream(recBuf));

                nPlays = in.readInt();
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (RecordStoreException e)
                    {
                    }
                }
            }
        }


        /**
         * Writes the play count as a single int, replacing record 1 when it exists and adding it
         * otherwise, so the store holds one record.
         */
        private void saveData()
        {
            RecordStore store = null;
            DataOutputStream out = null;
            ByteArrayOutputStream bos = null;

            try
            {
                bos = new ByteArrayOutputStream();
                out = new DataOutputStream(bos);
                out.writeInt(nPlays);

                store = RecordStore.openRecordStore(RMS_NAME, true);

                byte recBuf[] = bos.toByteArray();

                if (store.getNumRecords() > 0)
                {
                    store.setRecord(1, recBuf, 0, recBuf.length);
                }
                else
                {
                    store.addRecord(recBuf, 0, recBuf.length);
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                        out.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (RecordStoreException e)
                    {
                    }
                }
            }
        }


        /**
         * Builds a form with the body text and an optional left (OK) and right (CANCEL) command,
         * shows it, and routes its commands to this instance.
         */
        public void displayFormWith(String title, String body, String left,
								   String right)
        {
            Form form = new Form(title);
            form.append(body);

            if (left != null)
                form.addCommand(new Command(left, Command.OK, 1));
            if (right != null)
                form.addCommand(new Command(right, Command.CANCEL, 2));

            Display.getDisplay(midlet).setCurrent(form);
            form.setCommandListener(this);
        }

        /**
         * Dispatches on the command label: Play starts a waiting gate thread and counts the play,
         * Buy starts a buy thread that inherits startApp, and any other label, such as Exit,
         * quits.
         */
        public void commandAction(Command command, Displayable displayable)
        {
            if (command.getLabel().equals(ACTION_PLAY))
            {
                midlet.strand = new ShellOutTryBuyImpl(midlet, MODE_WAIT);
                midlet.strand.render();
                midlet.strand.start();
		        // The count is incremented on this demo instance, which loaded it in run, and
		        // saved at once so the limit holds across restarts.
		        nPlays++;
                saveData();
            }
            else if (command.getLabel().equals(ACTION_BUY))
            {
                midlet.strand = new ShellOutTryBuyImpl(midlet, MODE_BUY);
                midlet.strand.startApp = startApp;
                midlet.strand.start();
            }
            else
            {
                stopApp();
            }
        }


        /**
         * notifyDestroyed is called after destroyApp as well, so the MIDlet ends even when
         * destroyApp returned early before RUNNING.
         */
        private void stopApp()
        {
            try
            {
                if (startApp)
	                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
            catch (Throwable t)
            {
            }
        }



        /**
         * Hands the trimmed purchase URL to platformRequest and reports success whatever
         * platformRequest returns, so run goes on to stop the app.
         */
        private boolean doShellOut() throws Exception
        {
            String url = midlet.getAppProperty(BUY_URL).trim();
            
            midlet.platformRequest(url);
            return true;
        }

        private boolean doShellOutExitOnDevice() throws Exception
        {
            String url = midlet.getAppProperty(BUY_URL).trim();

            return midlet.platformRequest(url);
        }

        private boolean doShellOutExitNever() throws Exception
        {
            String url = midlet.getAppProperty(BUY_URL).trim();
            midlet.platformRequest(url);

            return false;
        }

        private boolean doSprintShellOut() throws Exception
        {
            String url = midlet.getAppProperty(BUY_URL).trim();
            com.sprintpcs.util.System.setExitURI(url);
            return true;
        }

        /**
         * Number of free plays allowed before the buy form replaces the demo form.
         */
        private int getPlays()
        {
	        return 3;
        }

        private int getTimeout()
        {
            return 300000;
        }
    }

}
