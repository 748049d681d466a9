/*
 * Runs the menu side of the game on a FullCanvas as a small state machine: boot loading, a splash
 * dissolve, a menu with settings, instructions and a high-score table, and the hand-off to a
 * GameCanvas for play. run() does the work for the current state and, for animated states, queues
 * itself again with Display.callSerially, giving a frame loop on the event thread. paint() draws
 * whatever screen the static state field names, and keyPressed() moves between states. Settings,
 * scores and the saved-game check use MIDP record stores "A", "B" and "C", opened on each call.
 * Scores sit in two index-aligned vectors, and submitScore sends one score over HTTP as a masked
 * hex query.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements RecordComparator through compare(), which orders records by a leading int with the
 * highest first. State, menu position and settings are static, so other classes read them through
 * the class, while images, scroll and animation counters belong to the instance.
 */
class ZeppelinCanvas extends FullCanvas implements Runnable,
        RecordComparator
{
    //state constants
    final static int STATE_BOOT = 0;
    /**
     * No constant takes the values 5 or 7. run() and paint() switch on these values, and a state
     * missing from a switch simply does nothing there.
     */
    final static int STATE_SPLASH = 1;
    final static int STATE_NEW_GAME = 2;
    final static int STATE_LOAD_GAME = 3;
    final static int STATE_SAVE_GAME = 4;
    final static int STATE_MENU = 6;
    final static int STATE_SETTINGS = 8;
    final static int STATE_INSTRUCTIONS = 9;
    final static int STATE_SCORES = 10;
    final static int STATE_GAME_OVER = 11;
    final static int STATE_RESULT = 12;
    final static int STATE_IN_GAME = 13;
    //current state variable
    static int state;
    //start menu options
    static int menuIndex;
    /**
     * Index of the highlighted settings row, from 0 (vibration) to 5 (save). It matches both the
     * row order drawSettings draws and the item numbers keyPressed works out.
     */
    static int settingsCursor;
    /**
     * Fill colour of the settings highlight bar, as 0xRRGGBB.
     */
    final static int HIGHLIGHT_COLOR = 0xff3344;
    private ZeppelinAttack midlet;
    /**
     * Menu backdrop. It is nulled before a game starts and reloaded from /s.png on the way back,
     * so it is null while state is STATE_IN_GAME.
     */
    private Image backgroundImage;
    /**
     * Labels indexed by menuIndex. activateMenuItem switches on the same positions, so reordering
     * this list also means changing its cases.
     */
    private Vector menuItems = null;
    //button and key binding flags
    private boolean leftPressed;
    private boolean rightPressed;
    //animation of the left menu cursor
    private int cursorDirection;
    private int cursorOffset;
    //animation of the right menu cursor
    private int slideDirection;
    private int slideOffset;
    /**
     * Cursor sprite shared by both menu cursors: frame 0 is drawn on the left and frame 1 on the
     * right.
     */
    static Animation sprite;
    //---sound and music  attribs--
    static boolean soundsEnabled;
    /**
     * Percentages stepped by 5 in keyPressed. Starting from the default 50, they stay on multiples
     * of 5 within 0..100.
     */
    static int soundVolume;
    static boolean musicEnabled;
    static int musicVolume;
    /**
     * The five sound and vibration fields go to and come from store "A" in one order: boolean,
     * int, boolean, int, boolean. initSettingsStore, loadSettings and saveSettings must all keep
     * that layout.
     */
    static boolean vibrationEnabled;

    //---high score attribs--
    //Name of the Player
    public Vector scoreNames = new Vector();
    //Their associatated scores
    public Vector scoreValues = new Vector();
    static String playerName = "";
    private final static int FIRST_RECORD = 0;

    //----instructions----
    private int scrollOffset = 0;
    /**
     * Y of the first instruction line. It starts at 5 and moves in lineHeight steps as the player
     * scrolls; a negative value pushes earlier lines off the top.
     */
    private int textTop = 5;
    private int margin = 2;
    /**
     * Gap that drawWrappedText adds to the y it returns after the text; drawInstructions sets it
     * to 12.
     */
    private int textAdvance = 15;
    /**
     * Set once from the first instruction layout; 0 means it has not been computed yet.
     */
    private int pageCount = 0;
    private int lineHeight = 9;
    /**
     * (65 - 20) / 9 is 5 whole lines, and 5 * 9 gives 45 pixels.
     */
    private int pageHeight = ((65 - 20) / lineHeight) * lineHeight;
    /**
     * Set by drawWrappedText when the last partial line fitted on screen. keyPressed stops
     * scrolling down while it is true.
     */
    private boolean atEndOfText = false;
    /**
     * A line is drawn only when its bottom edge, y + lineHeight, is at most this value.
     */
    private int textBottom = 45;

    //boot state
    private int splashTimer = 0; //used for splash animation timing
    /**
     * While positive, drawSplash counts this down instead of advancing splashTimer.
     */
    private int splashPause = 0; //pause before splash screen shown
    /**
     * The menu paints its full backdrop only when this is true, then clears it and from then on
     * repaints just the bottom strip. Each path back to the menu sets it, and so does showNotify,
     * so the screen is fully restored.
     */
    private boolean needsBackground = true;

    /**
     * ZeppelinAttack.instance must already be set, because the constructor reads it. canContinue
     * is worked out once here, so the menu knows whether item 0 can be chosen.
     */
    ZeppelinCanvas()
    {
        midlet = ZeppelinAttack.instance;
        ZeppelinAttack.canContinue = hasSavedGame();
        leftPressed = false;
        rightPressed = false;
        // The menu opens on "new game", even when a saved game makes "continue" reachable.
        menuIndex = 1;

        settingsCursor = 0;
        menuItems = new Vector();
        //define menu options
        menuItems.addElement("continue");
        menuItems.addElement("new game");
        menuItems.addElement("settings");
        menuItems.addElement("instructions");
        menuItems.addElement("top score");
        menuItems.addElement("exit");

        //sounds and music 
        soundsEnabled = true;
        // Default volumes. They remain in force unless loadSettings later reads stored values.
        soundVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;


        // showNotify starts run() when the canvas becomes visible in this state.
        state = STATE_BOOT;
    }


    /**
     * Fallback used when settings cannot be read. It sets only these two flags and leaves both
     * volumes and musicEnabled as they are.
     */
    private static final void resetSettings()
    {
        soundsEnabled = false;
        vibrationEnabled = true;
    }
    /**
     * Creates store "A" if needed. Only when the store holds no records does it write the current
     * fields as its single record; an existing record is left untouched, and any exception is
     * swallowed.
     */
    private static final void initSettingsStore()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("A", true);
            // In a newly created store the first record added gets ID 1, which is the fixed ID
            // saveSettings overwrites.
            if(rs.getNumRecords() == 0)
            {
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytestream);
                output.writeBoolean(soundsEnabled);
                output.writeInt(soundVolume);
                output.writeBoolean(musicEnabled);
                output.writeInt(musicVolume);
                output.writeBoolean(vibrationEnabled);
                rs.addRecord(bytestream.toByteArray(), 0,
                        bytestream.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch(Exception ex)
        {
        }
    }

    /**
     * Reads the first record enumerated from store "A" into the five fields. Any failure,
     * including a missing store (opened with create false), triggers resetSettings and then
     * initSettingsStore, which creates the store and records the current values. Fields read
     * before a failure keep the values already read.
     */
    static final void loadSettings()
    {
        boolean err = false;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("A", false);
            //enumerate the only record
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // With no records this throws, and the catch below takes the fallback path.
            int record = re.nextRecordId();
            //read it into an array of bytes
            byte[] data = rs.getRecord(record);
            //convert it to an input stream to read the data into variables
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(data));

            //read the data into the variables
            soundsEnabled = input.readBoolean();
            soundVolume = input.readInt();
            musicEnabled = input.readBoolean();
            musicVolume = input.readInt();
            vibrationEnabled = input.readBoolean();

            rs.closeRecordStore();
        } catch(Exception ex)
        {
            err = true;
        }

        if(err)
        {
            resetSettings();
            initSettingsStore();
        }
    }

    /**
     * Overwrites record ID 1 of store "A" in place. If the store or that record does not exist,
     * the exception is swallowed and nothing is saved.
     */
    static final void saveSettings()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytestream);
            output.writeBoolean(soundsEnabled);
            output.writeInt(soundVolume);
            output.writeBoolean(musicEnabled);
            output.writeInt(musicVolume);
            output.writeBoolean(vibrationEnabled);
            // The record is rewritten whole, in the same field order loadSettings reads.
            rs.setRecord(1, bytestream.toByteArray(), 0, bytestream.toByteArray().length);
            rs.closeRecordStore();
        } catch(Exception ex)
        {
        }
    }

    //----------HighScores-----------------------------------------//
    // Check if there already is a saved game
    public boolean hasSavedGame()
    {
        // Becomes true only if store "C" already exists and holds at least one record. Opening
        // with create false throws for a missing store, which yields false.
        boolean yes = false;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore("C", false);
            yes = rs.enumerateRecords(null, null, false).numRecords() > 0;
        } catch(Exception xx)
        {
            yes = false;
        } finally
        {
            // Closing in finally keeps opens and closes paired even when the enumeration fails.
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch(Exception xx)
                {
                }
            }
        }
        return yes;
    } //hasSavedGame()

    /**
     * Resets the table to five placeholder entries worth 50 to 250; after sorting the order is
     * 250, 200, 150, 100, 50. loadScores replaces them only when store "B" has records.
     */
    public void populateDefaultScores()
    {
        clearScores();

        // add top five default players and scores
        addScore("pilot", 50);
        addScore("pilot", 100);
        addScore("pilot", 150);
        addScore("pilot", 200);
        addScore("pilot", 250);

        sortScores();
    } //populateDefaultScores()

    /**
     * Swaps entries i and j in both vectors together, so each name stays paired with its score.
     */
    private void swapScores(Vector scores, Vector names, int i, int j)
    {
        Integer score1 = (Integer)scores.elementAt(i);
        Integer score2 = (Integer)scores.elementAt(j);
        String name1 = (String)names.elementAt(i);
        String name2 = (String)names.elementAt(j);

        scores.setElementAt(score2, i);
        names.setElementAt(name2, i);
        scores.setElementAt(score1, j);
        names.setElementAt(name1, j);
    } //swapScores()

    /**
     * Exchange sort: for each slot i, any later entry with a higher score is swapped in, so slot i
     * ends up holding the largest remaining score. Example: 100, 300, 200 becomes 300, 100, 200 at
     * i=0, then 300, 200, 100 at i=1. Entries from index 5 onward are then removed from both
     * vectors.
     */
    public void sortAndTrimScores(Vector scores, Vector names)
    {
        // Order the high scores in the scores vector, highest first

        for (int i = 0; i < scores.size() - 1; i++)
        {
            for (int j = i + 1; j < scores.size(); j++)
            {
                Integer score1 = (Integer)scores.elementAt(i);
                Integer score2 = (Integer)scores.elementAt(j);

                // The strict > means equal scores are never swapped with slot i.
                if (score2.intValue() > score1.intValue())
                {
                    swapScores(scores, names, i, j);
                }
            }
        }

        // Make sure we only keep the top five high scores

        if (scores.size() > 5)
        {
            do
            {
                // Removing index 5 shifts later entries down each time, so the loop ends with
                // exactly five entries.
                scores.removeElementAt(5);
                names.removeElementAt(5);
            } while (scores.size() > 5);
        }
    } // sortAndTrimScores()

    public void sortScores()
    {
        sortAndTrimScores(scoreValues, scoreNames);
    } // sortScores()

    public void clearScores()
    {
        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    } // clearScores()

    /**
     * Appends to both vectors without sorting or trimming; callers run sortScores afterwards.
     */
    public void addScore(String name, int score)
    {
        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(score));
    } // addScore()

    /**
     * Inserts at position i in both vectors, shifting later entries. It does not trim, so the
     * table can grow past five.
     */
    public void insertScore(int i, String name, int score)
    {
        scoreNames.insertElementAt(name, i);
        scoreValues.insertElementAt(new Integer(score), i);
    } // insertScore()

    // Whether or not the last saved score is lower than or equal to the score given

    public boolean isBelowLowestScore(int score)
    {
        // Compares against the last entry, which is the lowest once sortScores has run. The result
        // is true when score is greater than or equal to that entry. The table must not be empty,
        // because index size()-1 would be -1. Example: a table ending in 50 gives true for 50.
        boolean isBelow = ((Integer)scoreValues.elementAt(scoreNames.size() -
                1)).intValue() <= score;

        return (isBelow);
    } // isBelowLowestScore()

    public String getScoreName(int i)
    {
        return ((String)scoreNames.elementAt(i));
    } // getScoreName()

    public int getScoreValue(int i)
    {
        return (((Integer)scoreValues.elementAt(i)).intValue());
    } // getScoreValue()

    /**
     * Replaces the table with every record in store "B", each decoded as a UTF name followed by an
     * int, then sorts and trims it to five. A missing or empty store leaves the current table,
     * such as the defaults, in place. Exceptions are swallowed, so a failure midway leaves only
     * the entries read so far, unsorted.
     */
    public void loadScores()
    {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream in = null;

        try
        {
            rs = RecordStore.openRecordStore("B", false);

            if (rs.getNumRecords() > 0)
            {
                clearScores();

                try
                {
                    byte[] rec = null;
                    RecordEnumeration re = rs.enumerateRecords(null, null,
                            false);

                    // The do-while reads at least one record; that is only valid because
                    // getNumRecords() > 0 was checked above.
                    do
                    {
                        rec = rs.getRecord(re.nextRecordId());
                        bais = new ByteArrayInputStream(rec);
                        in = new DataInputStream(bais);
                        // On a freshly made stream, reset() just returns to offset 0.
                        in.reset();
                        // The name is read before the score, matching the layout saveScores
                        // writes.
                        addScore(in.readUTF(), in.readInt());
                    } while (re.hasNextElement());


                    sortScores();
                    rec = null;

                } catch (RecordStoreNotOpenException rns)
                {}
            }
        } catch (IOException ioe)
        {} catch (RecordStoreException rse)
        {} finally
        {
            // Only the streams from the last record read are still referenced at this point.
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException ioe)
                {}
            }

            if (bais != null)
            {
                try
                {
                    bais.close();
                } catch (IOException ioe)
                {}
            }

            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse)
                {}
            }
        }
    } // loadScores()

    /**
     * Rebuilds store "B" from scratch. Every existing record is deleted, then one record is added
     * per table entry in table order, each holding writeUTF(name) followed by writeInt(score).
     * Errors are swallowed, so a failure can leave the store holding only part of the table.
     */
    public void saveScores()
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream out = null;

        byte[] rec;

        try
        {
            rs = RecordStore.openRecordStore("B", true);

            if (rs.getNumRecords() > 0)
            {
                do
                {
                    // A new enumeration is made on each pass because deleting a record changes the
                    // store; each pass removes one record until none remain.
                    RecordEnumeration re = rs.enumerateRecords(null, null,
                            false);
                    rs.deleteRecord(re.nextRecordId());
                } while (rs.getNumRecords() > 0);
            }

            for (int i = 0, len = scoreNames.size(); i < len; i++)
            {
                baos = new ByteArrayOutputStream();
                out = new DataOutputStream(baos);
                out.writeUTF(getScoreName(i));
                out.writeInt(getScoreValue(i));
                // A fresh stream per entry keeps each record to exactly one name and one score.
                rec = baos.toByteArray();

                rs.addRecord(rec, 0, rec.length);
            }
        } catch (IOException ioe)
        {} catch (RecordStoreException rse)
        {} finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException ioe)
                {}
            }

            if (baos != null)
            {
                try
                {
                    baos.close();
                } catch (IOException ioe)
                {}
            }

            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse)
                {}
            }
        }
    } // saveScores()

    /**
     * Reads the first four bytes of each record as an int and puts higher values first. FOLLOWS,
     * returned when rec1's value is smaller, places rec1 after rec2. A read failure leaves that
     * value at 0. Example: 300 against 200 gives PRECEDES.
     */
    public int compare(byte[] rec1, byte[] rec2)
    {
        int result = 0;
        int score1 = 0;
        int score2 = 0;

        try
        {
            DataInputStream inputStream = new DataInputStream(
                    new ByteArrayInputStream(rec1));
            score1 = inputStream.readInt();
            inputStream.close();

            inputStream = new DataInputStream(new ByteArrayInputStream(rec2));
            score2 = inputStream.readInt();
            inputStream.close();
        } catch (Exception e)
        {}

        if (score1 == score2)
        {
            result = RecordComparator.EQUIVALENT;
        } else if (score1 < score2)
        {
            result = RecordComparator.FOLLOWS; // higher scores first
        } else
        {
            result = RecordComparator.PRECEDES;
        }

        return (result);
    } // compare()

    // XORs each char with the previous one (the first with the length)
    static final String unmaskChars(char[] s)
    {
        // The chain starts from the array length, so the output depends on it, and each char is
        // XORed with the previous input char rather than the previous output. Example: "ab",
        // length 2, gives 'a'^2 = 0x63 and then 'b'^'a' = 0x03.
        char prevChar = (char)s.length;
        String result = "";
        for (int i = 0; i < s.length; ++i)
        {
            // The char is saved before the XOR, so the next char is masked with this original
            // value, not with the result.
            char lastChar = s[i];
            result += (char)(s[i] ^ prevChar);
            prevChar = lastChar;
        }
        return result;
    }

    /**
     * Writes "0x" and then two uppercase hex digits per char, taken from its low 8 bits; any
     * higher bits are dropped. Example: the chars 0x63 and 0x03 give "0x6303".
     */
    static final String toHexString(char[] s)
    {
        String hex = "0x";
        int byteHigh, byteLow;
        for (int i = 0; i < s.length; ++i)
        {
            // (c >> 4) & 15 is the high nibble of the low byte, and values 10 to 15 map to 'A' to
            // 'F'.
            byteHigh = ((s[i] >> 4) & 15);
            hex += byteHigh < 10 ? (char)(byteHigh + '0')
                    : (char)(byteHigh - 10 + 'A');
            byteLow = s[i] & 15;
            hex += byteLow < 10 ? (char)(byteLow + '0') : (char)(byteLow - 10 +
                    'A');
        }
        return hex;
    }

    /**
     * Submits a score to the score server and returns its response
     */
    static final String submitScore(String name, int score) throws IOException
    {
        // The request prefix is kept as a char array and turned into a String only when the URL is
        // built; the encoded payload is appended directly after it.
        char[] md = { 'h', 't', 't', 'p', ':', '/', '/', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '=' };
        // Fields are joined with ';' in a fixed order: game, name, score, then two fixed tags.
        String s = "ZeppelinAttack;" + name + ";" + score + ";" + "nokia" + ";" +
                "en";
        // The payload is masked by unmaskChars and then hex-encoded, so only "0x" and the digits
        // 0-9 and A-F are added to the URL.
        String params = toHexString(unmaskChars(s.toCharArray()).toCharArray());
        String url = new String(md) + params;
        HttpConnection http = null;
        InputStream in = null;

        String response = "";
        try
        {
            // If this or any later step throws, the finally block still closes whatever was
            // opened, and the IOException reaches the caller.
            http = (HttpConnection)Connector.open(url);
            http.setRequestMethod(HttpConnection.GET);
            in = http.openInputStream();
            // When the length header is known, exactly len bytes are read, however many chunks
            // they arrive in. Without a length the stream is read char by char until end of
            // stream.
            int len = (int)http.getLength();
            // A reported length of 0 also takes the read-to-end branch.
            if (len > 0)
            {
                byte[] data = new byte[len];
                new DataInputStream(in).readFully(data);
                // The bytes are decoded with the platform's default character encoding.
                response = new String(data);
            } else
            {
                int ch;
                StringBuffer sb = new StringBuffer();
                while ((ch = in.read()) != -1)
                {
                    // Each byte becomes one char, so multibyte text is not decoded.
                    sb.append((char)ch);
                }
                response = sb.toString();
            }
        } finally
        {
            if (in != null)
            {
                in.close();
            }
            if (http != null)
            {
                http.close();

            }
        }
        if(null == response)
        {
            response = "";
        }
        return response;
    }
    
 /**
  * Handles the current state once per call. Boot and splash queue run() again and then stop when
  * the menu's run takes over. The menu requeues itself on every pass, while new, load and save do
  * their work without requeueing. Game over requeues once, but in the scores state that follows
  * run() matches no case, so the loop ends. paint() reads the same state, so changing it and
  * repainting shows the matching screen.
  */
 public void run()
    {
        switch(state)
        {
            case STATE_BOOT:
            {
                //---load the menu cursor sprite
                ZeppelinAttack.canvas = this;
                // Builds the shared image set. Bitmap 24 supplies the cursor sprite used on the
                // menu.
                ZeppelinAttack.images = new GameImages("g");
                Image thrusters = ZeppelinAttack.images.getBitmap(24);
                sprite = new Animation(thrusters, 8, 9);
                backgroundImage = ZeppelinAttack.loadImage("/s.png");
                // Defaults are set first, so the table holds five entries even when store "B" is
                // missing or empty.
                populateDefaultScores();
                loadScores();
                System.gc();
                state = STATE_SPLASH;
                repaintScreen();
                // Requeues run() so the splash frames keep coming.
                Display.getDisplay(midlet).callSerially(this);
                break;
            }

            case STATE_SPLASH:
                // drawSplash advances splashTimer on each splash paint, so once it reaches 25 the
                // gray bars are gone and the menu takes over.
                if(splashTimer >= 25) //splash animation finished
                {
                    state = STATE_MENU;
                    needsBackground = true;
                }

                repaintScreen();
                Display.getDisplay(midlet).callSerially(this);
                break;

            case STATE_NEW_GAME:

                // The backdrop is released before GameCanvas is built, so the two are not held in
                // memory at the same time.
                backgroundImage = null;
                System.gc();

                ZeppelinAttack.sounds.stopAll();
                ZeppelinAttack.gameCanvas = new GameCanvas();
                // The state is set before the display switches, so paint() returns at once if this
                // canvas is painted again during play.
                state = STATE_IN_GAME; //leave this state now
                Display.getDisplay(midlet).setCurrent(ZeppelinAttack.gameCanvas);
                break;

            case STATE_LOAD_GAME:

                backgroundImage = null;
                System.gc();


                ZeppelinAttack.sounds.stopAll();
                ZeppelinAttack.gameCanvas = new GameCanvas();
                // loadGame fills the new canvas from the saved game before that canvas becomes
                // current.
                ZeppelinAttack.gameCanvas.loadGame();
                state = STATE_IN_GAME; //leave this state now
                Display.getDisplay(midlet).setCurrent(ZeppelinAttack.gameCanvas);
                break;

            // Saves the game before releasing the game canvas, because gameCanvas is nulled right
            // after.
            case STATE_SAVE_GAME:
                ZeppelinAttack.gameCanvas.saveGame(true);
                //release the resources used by the sprites
                ZeppelinAttack.gameCanvas.release();

                //dispose of the buffer canvas
                ZeppelinAttack.gameCanvas = null;

                //reload the menu background
                backgroundImage = ZeppelinAttack.loadImage("/s.png");
                System.gc();

                // serviceRepaints forces the menu to paint now, with the full backdrop because
                // needsBackground is set; run() is not requeued here.
                state = STATE_MENU;
                needsBackground = true;
                repaintScreen();
                serviceRepaints();

                break;

            case STATE_MENU:
                // Runs on each menu frame: each pass requests a repaint and requeues itself, which
                // drives the cursor animation in paint(). playMenuMusic is called on every pass.
                ZeppelinAttack.sounds.playMenuMusic();

                repaintScreen();

                //re-schedule this thread
                Display.getDisplay(midlet).callSerially(this);

                //dispose of the buffer canvas
                if (ZeppelinAttack.gameCanvas != null)
                {
                    // Drops any game canvas still referenced once the menu is showing.
                    ZeppelinAttack.gameCanvas = null;
                    System.gc();
                }

                break;

            // Assumes gameCanvas is still set; reaching this state without a game canvas throws.
            case STATE_GAME_OVER:
                //clear the buffer canvas and go to the high scores
                ZeppelinAttack.gameCanvas.release();
                // The game canvas is released and cleared before the backdrop is reloaded, so both
                // are not held at once.
                ZeppelinAttack.gameCanvas = null;

                //reload the menu image
                backgroundImage = ZeppelinAttack.loadImage("/s.png");
                System.gc();

                // After this switch to STATE_SCORES the requeued run() matches no case, so the
                // table stays on screen until a key press.
                state = STATE_SCORES;
                repaintScreen();

                //re-schedule this thread
                Display.getDisplay(midlet).callSerially(this);

                break;

            case STATE_IN_GAME:
                // Nothing is scheduled from here; GameCanvas is current during play.
                System.gc();
                break;
        }
    }
    //requests repaint of the canvas

    public void repaintScreen()
    {
        // Only requests a repaint; paint() runs later on the event thread.
        repaint();
    }

    /**
     * Called when this canvas becomes visible. The backdrop is marked for a full redraw because
     * another screen may have covered it. Only BOOT, SAVE_GAME and GAME_OVER restart run() here;
     * the other states depend on the callSerially made when they were entered.
     */
    protected void showNotify()
    {
        needsBackground = true;

        switch(state)
        {
            case STATE_BOOT:
                //initialize and start GUI sequence
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;

            case STATE_SAVE_GAME:
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;

            case STATE_GAME_OVER:
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;
        }
    }

    protected void hideNotify()
    {
        //no actions required here
    }

    /**
     * Uses two switches: the first draws the boot, splash, wait and menu screens, and the second
     * draws the screens reached from the menu. Each state matches at most one of them. Nothing is
     * drawn during play.
     */
    public void paint(Graphics graphics)
    {
        if(state == STATE_IN_GAME)
        {
            return;
        }


        switch(state)
        {
            case STATE_BOOT:
                // The clip is reset because other screens narrow it, drawInstructions for one.
                graphics.setClip(0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H);
                graphics.setColor(0xc6bfb9);
                graphics.fillRect(0, 0, ZeppelinAttack.SCREEN_W,
                        ZeppelinAttack.SCREEN_H);

                //draw splash bitmap at center of screen
                graphics.drawImage(ZeppelinAttack.splash,
                        (ZeppelinAttack.SCREEN_W - ZeppelinAttack.splash.getWidth()) / 2,
                        (ZeppelinAttack.SCREEN_H - ZeppelinAttack.splash.getHeight()) / 2,
                        Graphics.LEFT | Graphics.TOP);
// draw graphic progress indicator
                final int barHeight = 4;
                graphics.setColor(0x000000);
                graphics.fillRect(10, ZeppelinAttack.SCREEN_H - 15,
                        ZeppelinAttack.SCREEN_W - 20, barHeight);

                graphics.setColor(0xff0000);
                // The bar width scales loadProgress over loadTotal across SCREEN_W - 20 pixels,
                // and Math.max avoids a division by zero. Example: width 128 and progress 3 of 6
                // give 3 * 108 / 6 = 54 pixels.
                graphics.fillRect(10, ZeppelinAttack.SCREEN_H - 15,
                        ZeppelinAttack.loadProgress * (ZeppelinAttack.SCREEN_W - 20) / Math.max(ZeppelinAttack.loadTotal, 1), barHeight);
                break;

            case STATE_SPLASH:

                //draw splash screen with dissolve effect
                drawSplash(graphics);

                // Stays true so the first menu frame after the splash draws the full backdrop.
                needsBackground = true;
                break;

            // Shown while run() does the slow work for these states. activateMenuItem requests
            // this repaint before queueing run(), so the message appears first.
            case STATE_SAVE_GAME:
            case STATE_NEW_GAME:
            case STATE_LOAD_GAME:
            case STATE_GAME_OVER:
                //display a "wait please" message
                graphics.setClip(0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H);
                graphics.setColor(0xc6bfb9);
                graphics.fillRect(0, 0, ZeppelinAttack.SCREEN_W,
                        ZeppelinAttack.SCREEN_H);

                ZeppelinAttack.drawTextCentered("wait please...",
                        ZeppelinAttack.SCREEN_H - 14, graphics, this);


                break;

            case STATE_MENU:
            {
                // True only on the first menu frame after returning or after showNotify.
                if(needsBackground)
                {
                    //---draw the background image
                    graphics.setColor(0x333333); //fill with gray
                    graphics.fillRect(0, 0, ZeppelinAttack.SCREEN_W,
                            ZeppelinAttack.SCREEN_H);
                    graphics.drawImage(backgroundImage, ZeppelinAttack.SCREEN_W /
                            2,
                            ZeppelinAttack.SCREEN_H / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    needsBackground = false;
                }

                //---draw the menu options
                //---black out rectangle for menu options
                graphics.setColor(0x000000);
                // The bottom 15-pixel strip is cleared every frame, over the previous label and
                // cursors; the rest of the backdrop is left as it was drawn.
                graphics.fillRect(
                        0, ZeppelinAttack.SCREEN_H - 15, ZeppelinAttack.SCREEN_W, 15);

                graphics.setClip(0, 0, ZeppelinAttack.SCREEN_W,
                        ZeppelinAttack.SCREEN_H);

                // menuIndex stays within 0..size-1, because keyPressed wraps it at both ends.
                String menuText = menuItems.elementAt(menuIndex).toString();
                ZeppelinAttack.drawTextCentered(menuText,
                        ZeppelinAttack.SCREEN_H - 14, graphics, this);


                //---draw the selection cursors around the current menu item
                sprite.setFrame(0);
                //transitional offset if cursor is moving
                sprite.setPosition(4 - cursorOffset, ZeppelinAttack.SCREEN_H - 8);
                // The position is set before the offset is updated below, so each change shows on
                // the next frame; the left cursor moves left by up to 3 pixels.
                sprite.paint(graphics);
                //check for cursor animation

                if(cursorDirection == 1)
                {
                    // The offset goes 0, 1, 2, 3 and then back down to 0, one step per frame,
                    // after which direction 0 stops it. A full round trip takes eight frames.
                    if(cursorOffset < 3)
                    {
                        cursorOffset++;
                    } else
                    {
                        cursorDirection = 2; //reverse direction
                    }
                } else if(cursorDirection == 2)
                {
                    if(cursorOffset > 0)
                    {
                        cursorOffset--;
                    } else
                    {
                        cursorDirection = 0; //stop animation
                    }
                }

                //---draw first animated cursor frame
                sprite.paint(graphics);

                sprite.setFrame(1);
                // The right cursor sits at SCREEN_W - 4 and moves right by slideOffset, mirroring
                // the left one; it too was positioned before its update.
                sprite.setPosition(ZeppelinAttack.SCREEN_W - 4 + slideOffset, ZeppelinAttack.SCREEN_H - 8);
                if(slideDirection == 1)
                {
                    if(slideOffset < 3)
                    {
                        slideOffset++;
                    } else
                    {
                        slideDirection = 2; //reverse direction
                    }
                } else if(slideDirection == 2)
                {
                    if(slideOffset > 0)
                    {
                        slideOffset--;
                    } else
                    {
                        slideDirection = 0; //stop animation
                    }
                }

//---draw second animated cursor frame
                sprite.paint(graphics);

                System.gc();
                break;
            }
        }

        switch(state)
        {
            case STATE_SETTINGS:
                drawSettings(graphics);
                break;
            case STATE_INSTRUCTIONS:
                drawInstructions(graphics);
                break;
            case STATE_SCORES:
                drawHighScores(graphics, false);
                break;
            case STATE_RESULT:
                // Last case, so it needs no break.
                drawHighScores(graphics, true);
        }


    }
    //draws the text wrapped to the clip width, returns the y position after the text

    public int drawWrappedText(Graphics gc, int yPos, String text)
    {
        // Wraps text to the current clip: lines start at the clip's x and may be as wide as the
        // clip, so the caller must set the clip first. Each char is measured alone with
        // ZeppelinAttack.textWidth, and a line that overflows is cut back to the last space, '.',
        // ',', '/' or 'N'. Every 'N' ends the line and is never drawn.
        StringBuffer wrappedLine = new StringBuffer(); //line to wrap
        gc.getFont();
        int chIndex = 0;
        char ch = 0;
        int charWidth = 0;
        int chLen = text.length();
        int lineWidth = 0;
        int lnIndex = 0;
        int restart = 0;
        int xPos = gc.getClipX();
        int lineWidthMax = gc.getClipWidth();

        while (chIndex < chLen)
        {
            // Stops once the next line would pass textBottom; the remaining text is not measured.
            if (yPos + lineHeight > textBottom)
            {
                break;
            }

            ch = text.charAt(chIndex);
            charWidth = ZeppelinAttack.textWidth(String.valueOf(ch));

            //break check
            //remember the last possible break position, 'N' marks a new line
            if (ch == ' ' || ch == '.' || ch == ',' || ch == '/' || ch == 'N')
            {
                // restart is an index into the text, while the buffer starts near lnIndex, so
                // restart - lnIndex below is the cut point inside the buffer.
                restart = chIndex;
            }

            //check for text overrun

            if (lineWidth + charWidth > lineWidthMax || ch == 'N')
            {
                int length = wrappedLine.length();
                // Capped at the buffer length for the case where the break char is the one that
                // overflowed and was never appended.
                int breakPos = restart - lnIndex;
                if (breakPos > length)
                {
                    breakPos = length;
                }

                wrappedLine.delete(breakPos, length); //remove overflow chars

                // Rewinds to the break, so chars after it are measured again on the next line; the
                // ++chIndex below skips the break char itself.
                chIndex = restart;

                // yPos > 0 hides lines scrolled above the top when textTop is negative, but those
                // lines still advance yPos.
                if (yPos + lineHeight <= textBottom && yPos > 0)
                {
                    ZeppelinAttack.drawText(wrappedLine.toString().trim(), xPos, yPos,
                            gc);
                }

                wrappedLine.setLength(0);

                yPos += lineHeight;
                lnIndex = chIndex;
                lineWidth = 0;
                ++chIndex;
            } else
            {
                wrappedLine.append(ch);
                lineWidth += charWidth;
                ++chIndex;
            }
        }

        atEndOfText = false;
        // atEndOfText becomes true only when the leftover text fits above textBottom. Example with
        // lineHeight 9 and textBottom 45: leftover at y 36 fits, since 45 <= 45, but at y 45 it
        // does not.
        if (yPos + lineHeight <= textBottom)
        {
            ZeppelinAttack.drawText(wrappedLine.toString(), xPos, yPos, gc);
            atEndOfText = true;
        }

        wrappedLine.setLength(0);

        // The returned y includes textAdvance, so callers can stack further text below.
        yPos += textAdvance; //advance line spacing
        return yPos;
    }

    /**
     * Dissolve effect: draws the backdrop, then gray bars every 25 pixels down the screen, each 25
     * - splashTimer tall, in the 0x333333 colour still set. Example: splashTimer 10 gives 15-pixel
     * bars at y 0, 25, 50 and so on, revealing 10-pixel strips; at 25 the bars have no height.
     */
    void drawSplash(Graphics gc)
    {
        gc.setColor(0x333333); //fill with gray
        gc.fillRect(0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H);
        gc.drawImage(backgroundImage, ZeppelinAttack.SCREEN_W / 2,
                ZeppelinAttack.SCREEN_H / 2, Graphics.HCENTER | Graphics.VCENTER);

        //step repeatedly through image with a gray mask getting progressively smaller
        for (int y = 0; y < ZeppelinAttack.SCREEN_H;)
        {
            gc.fillRect(0, y, ZeppelinAttack.SCREEN_W, 25 - splashTimer);
            y += 25;
        }

        //---update animation variables
        if (splashPause > 0)
        {
            splashPause--;
        } else
        {
            splashTimer++;
            // Resetting splashPause here keeps it at 0 while the timer is running.
            splashPause = 0;
        }
    }

    /**
     * Draws the prompt in the bottom strip, then the story text wrapped in a clip inset 5 pixels
     * on each side and ending 15 pixels above the bottom. pageCount is fixed from the first
     * layout's returned height divided by pageHeight, and scrollOffset is derived from it.
     * Example: pageCount 3 gives -(45 * 2) - 27 = -117.
     */
    void drawInstructions(Graphics gc)
    {
        gc.setColor(0x333333); //fill with gray
        gc.fillRect(0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H);

        // The first clip keeps the gray fill above untouched while the prompt strip is drawn.
        gc.setClip(0, ZeppelinAttack.SCREEN_H - 15, ZeppelinAttack.SCREEN_W, 15);

        gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        //---fill in menu area with black rectangle
        gc.setColor(0x000000);
        gc.fillRect(0, ZeppelinAttack.SCREEN_H - 15, ZeppelinAttack.SCREEN_W, 15);

        ZeppelinAttack.drawTextCentered("press fire key",
                ZeppelinAttack.SCREEN_H - 14, gc, this);

        //restrict drawing area
        gc.setClip(5, 5, ZeppelinAttack.SCREEN_W - 10,
                ZeppelinAttack.SCREEN_H - 20);

        // textAdvance changes only the y that drawWrappedText returns, not the line spacing.
        textAdvance = 12;
        int totalHeight = 0;

        // Text starts at textTop, which scrolling moves in lineHeight steps.
        totalHeight = drawWrappedText(gc, textTop,
                ZeppelinAttack.storyText);

        // Later pages and scrolling leave pageCount as it was first computed.
        if (pageCount == 0)
        {
            pageCount = totalHeight / pageHeight;
        }

        scrollOffset = -(pageHeight * (pageCount - 1)) - lineHeight * 3;
    }

    //show settings screen

    void drawSettings(Graphics gc)
    {
        // Rows are 8 pixels apart from y 5 in the order vibration, music, music vol., sounds,
        // sounds vol., save, the same order as the item numbers in keyPressed. The 12-pixel
        // highlight sits at 5 + settingsCursor * 8; for example, cursor 2 puts it at y 21.
        gc.setColor(0x333333); //fill with gray
        gc.fillRect(0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H);
        gc.drawImage(backgroundImage, ZeppelinAttack.SCREEN_W / 2,
                ZeppelinAttack.SCREEN_H / 2, Graphics.HCENTER | Graphics.VCENTER);

        ZeppelinAttack.fillRectPoly(gc, 0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H, 0xAA333333);

        int vborder = (5);
        int step = 8;

        gc.setColor(0x00f000);

        /// highlight active menu
        gc.setColor(HIGHLIGHT_COLOR);
        // The bar starts 2 pixels in and is getWidth() - 2 wide, so it reaches the right edge.
        gc.fillRect(2, vborder + settingsCursor * step,
                getWidth() - 2,
                12);
        ZeppelinAttack.drawTextLeft("vibration", vborder, gc, this);
        ZeppelinAttack.drawTextRight((vibrationEnabled) ? "on" : "off", vborder,
                gc, this);
        vborder += step;

        ZeppelinAttack.drawTextLeft("music", vborder, gc, this);
        ZeppelinAttack.drawTextRight((musicEnabled) ? "on" : "off", vborder, gc,
                this);
        vborder += step;
        ZeppelinAttack.drawTextLeft("music vol.", vborder, gc, this);
        ZeppelinAttack.drawTextRight(musicVolume + "%", vborder, gc, this);
        vborder += step;


        ZeppelinAttack.drawTextLeft("sounds", vborder, gc, this);
        ZeppelinAttack.drawTextRight((soundsEnabled) ? "on" : "off", vborder,
                gc, this);
        vborder += step;

        ZeppelinAttack.drawTextLeft("sounds vol.", vborder, gc, this);
        ZeppelinAttack.drawTextRight(soundVolume + "%", vborder, gc, this);
        vborder += step;
        ZeppelinAttack.drawTextLeft("save", vborder, gc, this);
    }

    /**
     *  Shows the high score table
     */
    void drawHighScores(Graphics gc, boolean selection)
    {
        // Lists each entry in the table, name on the left and score on the right, 10 pixels apart
        // from y 3. With five entries the rows span y 3 to 43.
        int ty = 2;

        gc.setColor(0x333333); //fill with gray
        gc.fillRect(0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H);
        gc.drawImage(backgroundImage, ZeppelinAttack.SCREEN_W / 2,
                ZeppelinAttack.SCREEN_H / 2, Graphics.HCENTER | Graphics.VCENTER);

        ZeppelinAttack.fillRectPoly(gc, 0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H, 0xAA333333);
        int sizeY = scoreNames.size();
        int step = 10;
        for(int j  = 0; j < sizeY; ++j)
        {
            int y = ty + j * step;
            ZeppelinAttack.drawTextLeft(getScoreName(j), y + 1, gc, this);
            ZeppelinAttack.drawTextRight(String.valueOf(getScoreValue(j)), y + 1, gc, this);
        }

        // The clip is reset so the bottom prompt strip covers the full width.
        gc.setClip(0, 0, ZeppelinAttack.SCREEN_W, ZeppelinAttack.SCREEN_H);

        gc.setColor(0x000000);
        gc.fillRect(0, ZeppelinAttack.SCREEN_H - 15, ZeppelinAttack.SCREEN_W, 15);

        ZeppelinAttack.drawTextCentered("press fire key",
                ZeppelinAttack.SCREEN_H - 14, gc, this);
    }


    //key events received here
    /**
     *  Called when a Canvas-subclass receives a key pressed events
     */
    protected void keyPressed(int keyCode)
    {
        // Keypad 2, 4, 5, 6 and 8 work alongside the game actions, so either set of keys
        // navigates.
        int action = getGameAction(keyCode);

        boolean fire = (keyCode == Canvas.KEY_NUM5 || action == FIRE);
        boolean up = (keyCode == Canvas.KEY_NUM2 || action == UP);
        boolean down = (keyCode == Canvas.KEY_NUM8 || action == DOWN);
        boolean fly_left = (keyCode == Canvas.KEY_NUM4 || action == LEFT);
        boolean fly_right = (keyCode == Canvas.KEY_NUM6 || action == RIGHT);
        // Both flags are overwritten on each press, so only the latest key counts.
        leftPressed = fly_left;
        rightPressed = fly_right;

        // Handle key input event here
        switch(state)
        {
            case STATE_SPLASH:
            {
                repaintScreen();
                //if the fire key is pressed before timer expires,
                //advance to the next GUI screen
                if(fire)
                {
                    // Skipping the splash: queueing run() in STATE_MENU starts the menu frame
                    // loop.
                    state = STATE_MENU;
                    needsBackground = true;

                    Display.getDisplay(midlet).callSerially(this);
                }
                break;
            }
            case STATE_MENU:
            {
                if(fly_left)
                {
                    // Item 0 ("continue") is only reachable when a saved game exists; otherwise
                    // stepping left from item 1 wraps to the last item.
                    if(menuIndex > (ZeppelinAttack.canContinue ? 0 : 1))
                    {
                        menuIndex--;
                    } else
                    {
                        // Example: with canContinue false and menuIndex 1, left wraps to 5,
                        // "exit".
                        menuIndex = menuItems.size() - 1;
                    }

                    // Starts the left cursor's out-and-back animation and stops the right one, so
                    // only the side moved toward animates.
                    cursorDirection = 1; //set animation flag
                    cursorOffset = 0; //offset of cursor animation
                    slideDirection = 0; //halt cursor on right
                    slideOffset = 0;
                    repaintScreen();
                }

                if(fly_right)
                {
                    if(menuIndex < menuItems.size() - 1)
                    {
                        menuIndex++;
                    } else
                    {
                        // Wrapping forward lands on "continue" only when a saved game exists,
                        // matching the lower bound used when stepping left.
                        menuIndex = (ZeppelinAttack.canContinue) ? 0 : 1; //set the current menu item back to first
                    }

                    cursorDirection = 0; //halt cursor movement on left
                    cursorOffset = 0; //reset left animation variables
                    slideDirection = 1; //right cursor start
                    slideOffset = 0;
                    repaintScreen();
                }

                // Fire acts on the item that is on screen at that moment.
                if(fire)
                {
                    activateMenuItem(); //perform menu action
                }
                break;
            }
            case STATE_SETTINGS:
            {
                // Row numbers follow the drawing order: vibration 0, music 1, music vol. 2, sounds
                // 3, sounds vol. 4, save 5.
                int currentLine = 0;
                int vibrationItem = -1;
                int musicEnableItem = -1;
                int musicVolumeItem = -1;
                int soundsEnableItem = -1;
                int soundVolumeItem = -1;
                int saveItem = -1;
                vibrationItem = currentLine++;
                musicEnableItem = currentLine++;
                musicVolumeItem = currentLine++;
                soundsEnableItem = currentLine++;
                soundVolumeItem = currentLine++;
                saveItem = currentLine;

                // Up and down wrap around: up from 0 goes to save, and down from save goes to 0.
                if(up)
                {
                    if(settingsCursor > 0)
                    {
                        settingsCursor--;
                    } else
                    {
                        settingsCursor = saveItem;
                    }
                }
                if(down)
                {
                    if(settingsCursor < saveItem)
                    {
                        settingsCursor++;
                    } else
                    {
                        settingsCursor = 0;
                    }
                }
                // Right raises volumes and flips the on/off rows. Left lowers volumes and also
                // flips those rows, so either direction toggles a switch.
                if(fly_right)
                {
                    if(settingsCursor == musicEnableItem)
                    {
                        musicEnabled = !musicEnabled;
                        if(!musicEnabled)
                        {
                            ZeppelinAttack.sounds.stopAll();
                        } else
                        {
                            ZeppelinAttack.sounds.playMenuMusic();
                        }
                    }

                     if(settingsCursor == musicVolumeItem)
                    {
                        // The < 100 guard allows one last step, so 95 becomes 100 and then stays.
                        // The new level is passed to the sound player at once.
                        if(musicVolume < 100) musicVolume += 5;
                        ZeppelinAttack.sounds.setVolume(musicVolume);
                    }

                    if(settingsCursor == soundsEnableItem)
                    {
                        soundsEnabled = !soundsEnabled;
                        ZeppelinAttack.sounds.playBlockSound();
                    }

                    if(settingsCursor == soundVolumeItem )
                    {
                        if(soundVolume < 100) soundVolume += 5 ;
                        ZeppelinAttack.sounds.playBlockSound();
                    }

                    if(settingsCursor == vibrationItem)
                    {
                        vibrationEnabled = !vibrationEnabled;
                    }

                }
                if(fly_left)
                {
                    if(settingsCursor == musicEnableItem)
                    {
                        musicEnabled = !musicEnabled;
                        if(!musicEnabled)
                        {
                            ZeppelinAttack.sounds.stopAll();
                        } else
                        {
                            ZeppelinAttack.sounds.playMenuMusic();
                        }
                    }

                    if(settingsCursor == musicVolumeItem)
                    {
                        // Lowers the volume by 5, reaching 0 from 5 and then staying there.
                        if(musicVolume > 0) musicVolume -= 5;
                        ZeppelinAttack.sounds.setVolume(musicVolume);
                    }

                    if(settingsCursor == soundsEnableItem)
                    {
                        soundsEnabled = !soundsEnabled;
                    }
                    if(settingsCursor == soundVolumeItem)
                    {
                        if(soundVolume > 0) soundVolume -= 5 ;
                        ZeppelinAttack.sounds.playBlockSound();
                    }
                    if(settingsCursor == vibrationItem)
                    {
                        vibrationEnabled = !vibrationEnabled;
                    }
                }


                // Fire toggles the switch rows but leaves volumes alone. Only fire on the save row
                // writes store "A" and leaves the screen.
                if(fire)
                {
                    if(settingsCursor == vibrationItem)
                    {
                        vibrationEnabled = !vibrationEnabled;
                    }
                    if(settingsCursor == musicEnableItem)
                    {
                        musicEnabled = !musicEnabled;
                        if(!musicEnabled)
                        {
                            ZeppelinAttack.sounds.stopAll();
                        } else
                        {
                            ZeppelinAttack.sounds.playMenuMusic();
                        }
                    }
                    if(settingsCursor == soundsEnableItem)
                    {
                        soundsEnabled = !soundsEnabled;
                    }
                    if(settingsCursor == saveItem)
                    {
                        // Writes the settings, then queues run() in STATE_MENU, restarting the
                        // menu loop and its music call.
                        saveSettings();
                        state = ZeppelinCanvas.STATE_MENU;
                        needsBackground = true;
                        repaintScreen();
                        Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                    }


                }

                // Repaints after any key, so toggles and cursor moves show at once.
                repaintScreen();
                break;
            }
            case STATE_INSTRUCTIONS:
            {

                // Up scrolls back only while textTop is negative: from -13 it goes to -4 and then
                // 5, where it stops.
                if(up)
                {
                    if(textTop < 0)
                    {
                        textTop += lineHeight;
                    }
                }

                // Down moves the text up one line per press until drawWrappedText reports that the
                // end fitted on screen.
                if(down)
                {
                    if(!atEndOfText)
                    {
                        textTop -= lineHeight;
                    }
                }

                // Returning to the menu leaves textTop where it is, so the instructions reopen at
                // the same scroll point.
                if(fire)
                {
                    state = STATE_MENU;
                    needsBackground = true;
                    repaintScreen();
                    Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                }
                repaintScreen();
                break;
            }
            case STATE_SCORES:
                {
                    // Fire on the scores screen restarts the menu loop, which ended when run()
                    // found no case for STATE_SCORES.
                    if(fire)
                    {
                        state = ZeppelinCanvas.STATE_MENU;
                        needsBackground = true;
                        repaintScreen();
                        Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                    }
                    repaintScreen();
            }

        }
    }

    /**
     *  executes the current menu item when fire button is pressed
     */
    void activateMenuItem()
    {
        // Menu positions map to actions: 0 continue, 1 new game, 2 settings, 3 instructions, 4
        // scores, 5 exit. For the game states the repaint is requested before callSerially, and
        // MIDP runs a serial call after pending repaints, so "wait please..." appears before run()
        // builds the game.
        switch (menuIndex)
        {
            //continue the saved game

            case 0:
                ZeppelinAttack.canvas = this;
                // The progress counter is reset before any loading starts.
                ZeppelinAttack.loadProgress = 0;
                state = ZeppelinCanvas.STATE_LOAD_GAME;

                ZeppelinAttack.soundOn = true;
                //show the loading progress indicator screen
                repaintScreen();

                //re-schedule state machine
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;

            //start a new game

            case 1:

                ZeppelinAttack.canvas = this;
                ZeppelinAttack.loadProgress = 0;
                state = ZeppelinCanvas.STATE_NEW_GAME;

                //show the loading progress indicator screen
                repaintScreen();

                //re-schedule state machine
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;

            //select settings view

            case 2:
                state = ZeppelinCanvas.STATE_SETTINGS;
                repaintScreen();
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;

            //select instructions view

            case 3:
                state = ZeppelinCanvas.STATE_INSTRUCTIONS;
                repaintScreen();
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;

            //select high-scores view

            case 4:
                // pageHeight becomes 45, the same value it starts with: (65 - 20) / 9 * 9 = 45.
                pageHeight = (65 - 20);
                state = ZeppelinCanvas.STATE_SCORES;
                repaintScreen();
                Display.getDisplay(ZeppelinAttack.instance).callSerially(this);
                break;

            //select game quit

            case 5: //EXIT
                // Last case, so no break is needed; if quitApp returns, the repaint after the
                // switch still runs.
                ZeppelinAttack.quitApp();
        }
        repaintScreen();
    }

    /** Called when a Canvas-subclass receives a key released events
     */
    protected void keyReleased(int keyCode)
    {
        // Uses the same left and right mapping as keyPressed.
        int action = getGameAction(keyCode);
        boolean fly_left = (keyCode == Canvas.KEY_NUM4 || action == LEFT);
        boolean fly_right = (keyCode == Canvas.KEY_NUM6 || action == RIGHT);
        // Handle key input event here
        //clear button key flags
        leftPressed = !fly_left;
        rightPressed = !fly_right;
    }

}
