/*
 * Runs a command terminal as a Scene: update() loads fonts and builds a Terminal, reads and
 * executes typed commands until the exit command sets done, then stops the Terminal and unloads
 * the font. Key events arrive through onKeyPressed while readInput polls on the update thread; the
 * two share inputBuffer, inputLength and the selection flags, and take turns through the busy
 * flag. Each command's first word is matched by its position in commandNames, and the command then
 * prints a TextRenderer text, sets flags in unlocked, or launches a PuzzleGame. The inner Terminal
 * keeps a character grid whose negative cells mark what still needs drawing; its own thread
 * requests repaints while running is set, and render() hands it the graphics to draw on.
 */
import javax.microedition.lcdui.Graphics;

public final class HackConsole extends Scene
{
    /**
     * Ten flags, all false at construction; commands only ever set entries to true, and nothing in
     * this class clears or reads them.
     */
    public boolean[]   unlocked;
    
    /**
     * The index of each name is the case number executeCommand switches on, so reordering this
     * array changes which code each word runs, and a name added without a matching case falls into
     * the unrecognized-command branch.
     */
    private static final String[]   commandNames    =   {
                                                            "exit",
                                                            "help",
                                                            "cls",
                                                            "hack",
                                                            "code",
                                                            "gmaw",
                                                            "gmai",
                                                            "htft",
                                                            "tmttnl",
                                                            "mmi",
                                                            "mayhem",
                                                            "gmak",
                                                            "gibson",
                                                            "conrad",
                                                            "radar",
                                                            "machinel",
                                                            "skynet",
                                                            "rompecabras",
                                                            "stranded",
                                                            "uriel"
                                                        };
    
    /**
     * Created in initTerminal and set to null in shutdownTerminal, so render and key handling rely
     * on update() being in progress.
     */
    private Terminal    terminal;
    /**
     * Prompt text that readInput and the delete key redraw in front of the input.
     */
    private String      prompt;
    /**
     * Input characters; slots below inputLength are committed, and slot inputLength holds the
     * character still being chosen by repeated presses, or 0 when none is pending.
     */
    private char[]      inputBuffer;
    /**
     * Count of committed characters, capped at 38 so that slot inputLength and the one after it
     * stay inside the 40-slot buffer.
     */
    private int         inputLength;
    /**
     * Asks the readInput loop to redraw the prompt line on its next pass.
     */
    private boolean     needsRedraw;
    private boolean     exitRequested;
    /**
     * Hand-off flag between onKeyPressed and the readInput loop: whichever side sets it first does
     * its work while the other waits or skips a pass.
     */
    private boolean     busy;
    /**
     * Screen position where the prompt starts; readInput moves promptRow up by the number of lines
     * scrolled so redraws still begin at the prompt.
     */
    private int         promptColumn;
    private int         promptRow;
    /**
     * True only while readInput is waiting for a line; key presses outside that window are
     * dropped.
     */
    private boolean     inputActive;
    /**
     * Key that produced the pending character; a press of a different key commits the pending
     * character before starting a new one.
     */
    private int         lastKey;
    /**
     * True while slot inputLength holds a character that a further press of the same key would
     * still change.
     */
    private boolean     inputStarted;
    /**
     * Forces the next render to clear the screen and redraw every cell.
     */
    private boolean     refreshPending;
    /**
     * Restarted on each character change; readInput commits the pending character once more than
     * 1000 ms have passed.
     */
    private Stopwatch   timer;
    private boolean     done;
    /**
     * Stores the caller's array itself, so values the caller changes later are seen by the
     * commands.
     */
    private int[]       state;

    /**
     * Creates the terminal Scene.
     * @param state the game state, an array with the following content:
     *  <p>[0]: shown in the greeting; the "code" command needs it positive.
     *  <p>[1], [2], [3], [4]: passed to PuzzleGame; [1] is also the code
     *  accepted by the "code" command.
     *  <p>[5]: the TextRenderer ID of the message shown on success. If -1
     *  then a default message is shown.
     */
    public HackConsole( int[] state )
    {
        this.state      =   state;
        // One flag per index 0 to 9, the indices the commands set.
        this.unlocked   =   new boolean[ 10 ];
    }

    /**
     * Blocks for the whole session: it returns only after the exit command ends runPrompt and the
     * Terminal is stopped.
     */
    public final void update() throws Exception
    {
        initTerminal();
        runPrompt();
        shutdownTerminal();
    }
    private void initTerminal() throws Exception
    {
        // The "subtitles" font must be loaded and selected before the Terminal initializer, which
        // switches back to it after measuring the "console" font.
        TextRenderer.loadFont( "subtitles" );
        TextRenderer.selectFont( "subtitles" );
        TextRenderer.setColors
        (
            new int[]
            {
                0x000000,
                0xffffff00,
                0xff000000,
                0x000000
            }
        );
        TextRenderer.applyPalette();
        // The Terminal initializer measures the fonts, so it must run after TextRenderer.applyPalette().
        terminal    =   new Terminal();
        // The repaint thread starts now but only calls Scene.repaintNow() once runPrompt sets
        // running.
        new Thread( terminal ).start();
        // Created before runPrompt because onKeyPressed restarts it on the first character press.
        timer           =   new Stopwatch();
        // Makes the first render blank the screen and draw every cell.
        refreshPending  =   true;
    }
    private void shutdownTerminal() throws Exception
    {
        // The Terminal thread leaves its loop on its next 25 ms tick, and paint draws nothing from
        // now on.
        terminal.stop();
        terminal    =   null;
        timer       =   null;
        TextRenderer.unloadFont( "subtitles" );
    }
    
    public final void onPause()
    {
        // After a pause, the next render clears the screen and redraws every cell instead of only
        // the dirty ones.
        refreshPending  =   true;
    }

    public final void render( Graphics g, boolean forceRefresh ) throws Exception
    {
        // Draws into the Canvas back buffer when one exists, otherwise straight into the given
        // Graphics; a pending refresh is merged into forceRefresh.
        terminal.paint
        (
            Canvas.hasBuffer() ? Canvas.getBufferGraphics() : g,
            forceRefresh || refreshPending
        );
        // Reset only after paint, so a refresh requested by onPause is used exactly once.
        refreshPending  =   false;
    }
    
    /**
     * Runs on the key-event thread while readInput polls on the update thread; it edits the shared
     * input state under the busy flag and leaves redrawing mostly to readInput through
     * needsRedraw.
     */
    public final void onKeyPressed( int keyCode, int action )
    {
        // Keys pressed between prompts, while a command runs or during the greeting, are ignored.
        if( !inputActive )
            return;
        // Waits until the readInput loop releases busy before touching the shared input fields.
        do
        {
            Clock.now();
        } while( busy );
        
        busy    =   true;
        switch( keyCode )
        {
            default:
            break;
            
            // Key codes -5 and -7 both submit the line.
            case -5:
            case -7:
                /* submit the input */
                if( inputStarted && inputLength < 38 )
                    inputLength++;
                // readInput sees this flag on its next pass, leaves its loop and returns the
                // committed text.
                exitRequested   =   true;
                inputStarted    =   false;
            break;
            // Key code -6 replaces the whole input with "exit" and submits it, so the session ends
            // without typing the command.
            case -6:
                /* write exit command and submit it */
                for( ;inputLength > 0; inputLength-- )
                    inputBuffer[ inputLength ] = 0x00;
                
                inputBuffer[ inputLength++ ] = 'e';
                inputBuffer[ inputLength++ ] = 'x';
                inputBuffer[ inputLength++ ] = 'i';
                inputBuffer[ inputLength++ ] = 't';
                exitRequested   =   true;
                inputStarted    =   false;
            break;

            // Delete: a pending character is dropped first, and only when nothing is pending is
            // the last committed character removed.
            case Canvas.LEFT:
            case Canvas.KEY_STAR:
                /* delete last character */
                if( inputLength > 0 && ( !inputStarted && inputLength < 38 || !inputStarted && inputLength == 38 && inputBuffer[ inputLength ] == 0x00 ) )
                    inputBuffer[ inputLength-- ]    =   0x00;
                // With a character pending, this alone clears it and inputLength stays unchanged.
                inputBuffer[ inputLength ]          =   0x00;

                needsRedraw     =   true;
                inputStarted    =   false;
                terminal.stopBlink();
                terminal.setCursor( promptColumn, promptRow );
                // The trailing space blanks the cell the removed character occupied, because
                // putChar skips the 0 that now ends the buffer and would leave the old character
                // on screen.
                terminal.putString( prompt + ( inputLength > 0 ? new String( inputBuffer, 0, inputLength ) : "" ) + ' ' );
                terminal.startBlink();
            break;

            // char selection: cycle through the characters of the pressed key.
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.RIGHT:
            case Canvas.KEY_POUND:
            {
                // c starts from the pending character, or 0 when nothing is pending; each digit
                // key cycles through its letters and then the digit, and any other starting
                // character gives the key's first letter. Example: pressing 2 four times gives a,
                // b, c, 2; pressing 3 while 'a' is pending gives 'd'.
                char c  =   inputBuffer[ inputLength ];
                switch( keyCode )
                {
                    case Canvas.KEY_NUM2:
                        switch( c )
                        {
                            case '2': c =   'a';    break;
                            case 'a': c =   'b';    break;
                            case 'b': c =   'c';    break;
                            case 'c': c =   '2';    break;
                            default:  c =   'a';    break;
                        }
                    break;
                    case Canvas.KEY_NUM3:
                        switch( c )
                        {
                            case '3': c =   'd';    break;
                            case 'd': c =   'e';    break;
                            case 'e': c =   'f';    break;
                            case 'f': c =   '3';    break;
                            default:  c =   'd';    break;
                        }
                    break;
                    case Canvas.KEY_NUM4:
                        switch( c )
                        {
                            case '4': c =   'g';    break;
                            case 'g': c =   'h';    break;
                            case 'h': c =   'i';    break;
                            case 'i': c =   '4';    break;
                            default:  c =   'g';    break;
                        }
                    break;
                    case Canvas.KEY_NUM5:
                        switch( c )
                        {
                            case '5': c =   'j';    break;
                            case 'j': c =   'k';    break;
                            case 'k': c =   'l';    break;
                            case 'l': c =   '5';    break;
                            default:  c =   'j';    break;
                        }
                    break;
                    case Canvas.KEY_NUM6:
                        switch( c )
                        {
                            case '6': c =   'm';    break;
                            case 'm': c =   'n';    break;
                            case 'n': c =   'o';    break;
                            case 'o': c =   '6';    break;
                            default:  c =   'm';    break;
                        }
                    break;
                    case Canvas.KEY_NUM7:
                        switch( c )
                        {
                            case '7': c =   'p';    break;
                            case 'p': c =   'q';    break;
                            case 'q': c =   'r';    break;
                            case 'r': c =   's';    break;
                            case 's': c =   '7';    break;
                            default:  c =   'p';    break;
                        }
                    break;
                    case Canvas.KEY_NUM8:
                        switch( c )
                        {
                            case '8': c =   't';    break;
                            case 't': c =   'u';    break;
                            case 'u': c =   'v';    break;
                            case 'v': c =   '8';    break;
                            default:  c =   't';    break;
                        }
                    break;
                    case Canvas.KEY_NUM9:
                        switch( c )
                        {
                            case '9': c =   'w';    break;
                            case 'w': c =   'x';    break;
                            case 'x': c =   'y';    break;
                            case 'y': c =   'z';    break;
                            case 'z': c =   '9';    break;
                            default:  c =   'w';    break;
                        }
                    break;
                    // The first press of 0 gives '0', and further presses cycle through space and
                    // punctuation back to '0'.
                    case Canvas.KEY_NUM0:
                        switch( c )
                        {
                            case '0': c =   ' ';    break;
                            case ' ': c =   '.';    break;
                            case '.': c =   ':';    break;
                            case ':': c =   '/';    break;
                            case '/': c =   '-';    break;
                            case '-': c =   '?';    break;
                            case '?': c =   '0';    break;
                            default:  c =   '0';    break;
                        }
                    break;
                    // The first press of 1 gives a space, and the next press gives '1'.
                    case Canvas.KEY_NUM1:
                        switch( c )
                        {
                            case '1': c =   ' ';    break;
                            case ' ': c =   '1';    break;
                            default:  c =   ' ';    break;
                        }
                    break;
                    // Right and '#' always give a space.
                    case Canvas.RIGHT:
                    case Canvas.KEY_POUND:
                        c   =   ' ';
                    break;

                    default:
                    break;
                }
                    
                // A press that leaves the character unchanged does nothing: pressing '#' while a
                // space is pending adds no second space until the timeout commits the first.
                if( inputBuffer[ inputLength ] != c )
                {
                    // First press after a commit: the character goes into the empty slot
                    // inputLength and becomes pending.
                    if( !inputStarted )
                    {
                        inputStarted    =   true;
                    }
                    else
                    {
                        // A different key commits the pending character by moving to the next
                        // slot; the same key replaces it in place. At the 38 cap the slot is
                        // overwritten instead.
                        if( keyCode != lastKey && inputLength < 38 )
                            inputLength++;
                    }

                    /* add character to the buffer */
                    inputBuffer[ inputLength ]  =   c;
                    
                    needsRedraw =   true;
                    lastKey     =   keyCode;
                    
                    // Each change restarts the 1000 ms commit timeout in readInput.
                    timer.restart();
                    // The cursor stops blinking while a character is being chosen; readInput
                    // restarts it once the character is committed.
                    terminal.stopBlink();
                }
            }
        }
        // Released so the readInput loop can resume its checks.
        busy    =   false;
    }
    
    private void runPrompt() throws Exception
    {
        // While running is set the Terminal thread keeps calling Scene.repaintNow().
        running     =   true;
        // done is set only by the exit command, which ends the loop below.
        done        =   false;
        // Greeting built from two texts with state[0] between them.
        terminal.putString( TextRenderer.text( 133 ) + state[ 0 ] +  TextRenderer.text( 134 ) );
        do
        {
            // A blank line makes splitWords return null, which executeCommand ignores, so the
            // prompt is simply shown again.
            executeCommand( splitWords( readInput( TextRenderer.text( 123 ) ) ) );
        } while( !done );
        // Clearing running stops the Terminal thread from requesting further repaints.
        running     =   false;
    }
    
    /**
     * Collects one line by polling every 25 ms until a submit key sets exitRequested; committed
     * characters come from onKeyPressed, and this loop handles the timeout commit and the redraws.
     */
    private String readInput( String prompt )
    {
        terminal.startBlink();
        // Starts the prompt at the beginning of a line so promptColumn is 0 unless the terminal
        // was already there.
        if( terminal.cursorColumn != 0 )
            terminal.putString( "\n" );
        this.prompt     =   prompt;
        promptColumn    =   terminal.cursorColumn;
        promptRow       =   terminal.cursorRow;
        // A fresh 40-slot buffer each time; the redraw below reads inputLength + 1 slots, which
        // reaches at most slot 38.
        inputBuffer     =   new char[ 40 ];
        exitRequested   =   false;
        inputStarted    =   false;
        // Draws the prompt on the first pass before any key is pressed.
        needsRedraw     =   true;
        inputLength     =   0;
        // Set last, after the buffer and positions are ready, so onKeyPressed never sees the
        // previous line's state.
        inputActive     =   true;
        do
        {
            // If onKeyPressed holds busy, this pass is skipped and retried after the sleep.
            if( !busy )
            {
                busy    =   true;
                // check for selected char timeout.
                if( inputStarted && timer.elapsedMillis() > 1000 )
                {
                    if( inputLength < 38 )
                        inputLength++;
                    
                    terminal.startBlink();
                    inputStarted    =   false;
                }

                // check screen refreshment.
                if( needsRedraw )
                {
                    terminal.setCursor( promptColumn, promptRow );
                // Redraws the prompt plus all committed characters and the pending one; empty
                // slots are skipped by putChar. When the text wraps past the last row the screen
                // scrolls, and moving promptRow up by the scroll count keeps the next redraw on
                // the same text.
                promptRow   -=  terminal.putString( prompt + new String( inputBuffer, 0, inputLength + 1 ) );
                    needsRedraw =   false;
                }

                busy    =   false;
            }
            GameUtils.sleep( 25 );
        } while( !exitRequested );
        // Further key presses are ignored until the next readInput.
        inputActive             =   false;
        terminal.putString( "\n" );

        // Only committed slots are returned; a submit commits any pending character first.
        // Lowercasing makes the command match independent of case.
        return new String( inputBuffer, 0, inputLength ).toLowerCase();
    }
    private void printMessageId( int messageId )
    {
        terminal.putString( TextRenderer.text( messageId ) );
    }
    private void printLine( String str )
    {
        terminal.putString( str );
    }
    /**
     * Splits on spaces, dropping empty runs, keeps at most 10 words and returns null for null,
     * empty or all-space input. Example: "  code 42 " gives {"code", "42"}.
     */
    private static String[] splitWords( String str )
    {
        if( str != null && str.length() > 0 )
        {
            String[] splitWords =   new String[ 10 ];
            int splitCount      =   0;
            int strLength       =   str.length();
            int i               =   0;
            while( true )
            {
                // avoid all spaces.
                while( i < strLength && str.charAt( i ) == ' ' )
                    i++;
                if( i < strLength )
                {
                    // found a word; add to split list.
                    splitWords[ splitCount ]    =   "";
                    // Appends characters until a space, which i++ has already consumed, so the
                    // outer loop resumes just after it.
                    do
                    {
                        char    ch    =   str.charAt( i++ );
                        if( ch != ' ' )
                            splitWords[ splitCount ] += ch;
                        else
                            break;
                    } while( i < strLength );
                    
                    if( splitWords[ splitCount ].length() > 0 )
                    {
                        splitCount++;
                        // Words past the tenth are dropped without an error.
                        if( splitCount >= 10 )
                            break;
                    }
                }

                if( i >= strLength )
                    break;

                /* continue to next argument */
            }
            
            // Copies into an array of exact length so callers can use args.length as the word
            // count.
            if( splitCount > 0 )
            {
                String[]    words =   new String[ splitCount ];
                for( i = 0; i < splitCount; i++ )
                    words[ i ]    =   splitWords[ i ];
                return words;
            }
        }
        
        return null;
    }

    private void executeCommand( String[] args ) throws Exception
    {
        if( args != null )
        {
            int command = 0;
            
            /* search the command */
            while( command < commandNames.length && !args[ 0 ].equals( commandNames[ command ] ) )
                command++;
            
            switch( command )
            {
                default:
                    /* command not recognized */
                    printMessageId( 124 );
                    
                break;
                /* EXIT */                
                case 0:
                    
                    printMessageId( 126 );
                    // The pauses let both exit messages stay visible before the session closes.
                    GameUtils.sleep( 2000 );
                    printMessageId( 127 );
                    GameUtils.sleep( 1000 );
                    
                    // Ends the runPrompt loop, after which update() stops the Terminal.
                    done    =   true;
                return;

                /* HELP */
                case 1:
                    printMessageId( 125 );
                break;
                
                /* CLEAR SCREEN */
                case 2:
                    terminal.clear();
                break;
                
                /* HACK */
                case 3:
                {
                    // When state[3] is above 10 a message is printed and no puzzle starts.
                    if( state[ 3 ] > 10 )
                    {
                        printLine( TextRenderer.text( 168 ) );
                        return;
                    }
                    
                    /* launch the puzzle */
                    PuzzleGame  puzzle  =
                    new PuzzleGame
                    (
                        8,
                        8,
                        state[ 1 ],
                        state[ 2 ],
                        state[ 3 ],
                        state[ 4 ]
                    );

                    // Clearing running stops the Terminal thread from calling Scene.repaintNow()
                    // while the puzzle runs.
                    running =   false;
                    // Blocks until the puzzle ends, and the terminal is cleared afterwards because
                    // the puzzle drew over the screen.
                    puzzle.run();
                    running =   true;

                    terminal.clear();
                    
                    terminal.putChar( '\n' );

                    // Outcome 1 sets unlocked[0] and shows state[5]'s text, or text 137 when
                    // state[5] is -1; outcomes 2 and 3 print their own texts, and any other
                    // outcome prints nothing.
                    switch( puzzle.outcome )
                    {
                        case 1:
                            printLine
                            (
                                TextRenderer.text
                                (
                                    state[ 5 ] != -1 ?
                                    state[ 5 ] :
                                    137
                                )
                                + "\n"
                            );
                            unlocked[ 0 ]   =   true;

                        break;

                        case 2:
                            printMessageId( 129 );
                        break;

                        case 3:
                            printMessageId( 130 );
                        break;
                    }
                    
                    // Runs whatever the outcome was.
                    puzzle.releaseResources();
                }
                break;

                /* CODE */
                case 4:
                {
                    // Without a positive state[0] every use of the command prints the same literal
                    // line.
                    if( state[ 0 ] > 0 )
                    {
                        int messageId    =   141;
                        
                        // With no argument text 141 is printed; otherwise the argument must equal
                        // state[1] written in decimal, so state[1] = 42 accepts "code 42" and
                        // anything else prints text 142.
                        if( args.length > 1 )
                        {
                            if( args[ 1 ].equals( "" + state[ 1 ] ) )
                            {
                                // A correct code has the same effect as a won puzzle: unlocked[0]
                                // and the same success text.
                                unlocked[ 0 ]   =   true;
                                messageId    =
                                    state[ 5 ] != -1 ?
                                    state[ 5 ] :
                                    137;
                            }
                            else
                            {
                                messageId    =   142;
                            }
                        }
                        printMessageId( messageId );                        
                    }
                    else
                    {
                        printLine( "hacking unsuccessful!" );
                    }

                }
                break;

                /* GMAW */
                case 5:
                    printMessageId( 135 );
                    unlocked[ 1 ]   =   true;
                break;

                /* GMAI */
                case 6:
                    printMessageId( 136 );
                    unlocked[ 2 ]   =   true;
                break;

                /* HTFT */
                case 7:
                    // Gives the puzzle's success text and unlocked[0] directly, with no puzzle and
                    // no check.
                    printLine
                    (
                        TextRenderer.text
                        (
                            state[ 5 ] != -1 ?
                            state[ 5 ] :
                            137
                        )
                        + "\n"
                    );
                    unlocked[ 0 ]       =   true;
                break;

                /* TMTTNL */
                case 8:
                    printMessageId( 138 );
                    unlocked[ 3 ]       =   true;
                break;

                /* MMI */
                case 9:
                    printMessageId( 139 );
                    unlocked[ 4 ]       =   true;
                break;

                /* MAYHEM */
                case 10:
                    printMessageId( 140 );
                    // Sets three flags at once: indices 1, 2 and 5.
                    unlocked[ 1 ]       =
                        unlocked[ 2 ]   =
                        unlocked[ 5 ]   =   true;
                break;

                /* GMAK */
                case 11:
                    printMessageId( 143 );
                    unlocked[ 6 ]       =   true;
                break;

                /* GIBSON */
                case 12:
                    printMessageId( 161 );
                    unlocked[ 7 ]       =   true;
                break;

                /* CONRAD */
                case 13:
                    printMessageId( 174 );
                    unlocked[ 8 ]       =   true;
                break;

                /* RADAR */
                case 14:
                    printMessageId( 176 );
                    unlocked[ 9 ]       =   true;
                break;

                /* MACHINEL */
                case 15:
                    // Commands from here on only print a text and set no flag.
                    printMessageId( 170 );
                break;

                /* SKYNET */
                case 16:
                    printMessageId( 165 );
                break;

                /* ROMPECABRAS */
                case 17:
                    printMessageId( 166 );
                break;

                /* STRANDED */
                case 18:
                    printMessageId( 169 );
                break;

                /* URIEL */
                case 19:
                    printMessageId( 167 );
                break;
            }
        }
    }
    
    /**
     * Character grid of columns × rows cells stored row-major, each cell a char code whose sign
     * marks state: negative means changed and still to be drawn, positive means already on screen.
     * Every public method is synchronized on the Terminal, so paint on the render side and
     * putString on the prompt side never interleave.
     */
    private final class Terminal implements Runnable
    {
        /**
         * Used by the repaint thread to read running.
         */
        private final HackConsole owner = HackConsole.this;
        private short[] cells;
        private int     columns;
        private int     rows;
        private int     cellCount;
        private int     charWidth;
        private int     lineHeight;
        private boolean blinking;
        public int      cursorColumn;
        public int      cursorRow;
        /**
         * Counts paints for the cursor blink: from 5 the cursor shows at 4, 3, 2 and 1, stays
         * hidden from 0 down to -6, then the count resets, giving 4 shown and 7 hidden paints per
         * cycle.
         */
        private int     blinkTicks;
        /**
         * Set by clear so the next paint blanks the whole screen, since clear writes positive
         * spaces that paint does not redraw one by one.
         */
        private boolean clearPending;
        private boolean stopped;

        {
            // Cell size comes from the "console" font used for the grid, with 2 extra pixels per
            // line; the "subtitles" font is reselected afterwards for the rest of the scene.
            TextRenderer.selectFont( "console" );
            charWidth   =   TextRenderer.charWidth();
            lineHeight  =   TextRenderer.lineHeight() + 2;
            TextRenderer.selectFont( "subtitles" );
            // Leaves 10 pixels of width for the side padding; for example a 176-pixel screen with
            // 6-pixel characters gives 27 columns.
            columns     =   ( Canvas.screenWidth - 10 ) / charWidth;
            // Leaves 15 pixels plus one subtitles line at the bottom for the labels paint draws
            // there.
            rows        =   ( Canvas.screenHeight - 15 - TextRenderer.lineHeight() ) / lineHeight;
            cells       =   new short[ cellCount = columns * rows ];
            // Fills the grid with spaces and homes the cursor before the first paint.
            clear();
            
            startBlink();
        }

        public final void run()
        {
            // Loops until stop() is called; while running is false it only sleeps.
            stopped     =   false;
            
            while( !stopped )
            {
                // While the prompt runs, the screen is repainted every 25 ms.
                if( owner.running )
                    Scene.repaintNow();
                GameUtils.sleep( 25 );
            }
        }
        /**
         * Synchronized so it cannot change stopped while a paint is in progress.
         */
        public final synchronized void stop()
        {
            stopped     =   true;
        }

        public final synchronized void paint( Graphics g, boolean forceRefresh ) throws Exception
        {
            final int PADDING_TOP       =   5;
            final int PADDING_LEFT      =   5;
            int x;
            int y;
            
            // After stop() nothing is drawn at all, not even the bottom labels.
            if( !stopped )
            {
                // turn off the lights on a new screen.
                if( clearPending || forceRefresh )
                {
                    clearPending    =   false;
                    g.setColor( 0 );
                    g.fillRect( 0, 0, Canvas.screenWidth, Canvas.screenHeight );
                }
                
                // Draws the grid with the "console" font and switches back to "subtitles" for the
                // labels at the end.
                TextRenderer.selectFont( "console" );
                x                   =   PADDING_LEFT;
                y                   =   PADDING_TOP;
                final int   maxX    =   columns * charWidth;
                for( int i = 0; i < cellCount; i++ )
                {
                    // negative cells are pending redraw.
                    if( cells[ i ] < 0 )
                    {
                        g.setClip( 0, 0, Canvas.screenWidth, Canvas.screenHeight );
                        g.setColor( 0 );
                        g.fillRect( x, y + 1, charWidth, lineHeight + 2 );
                        cells[ i ] =   (short)-cells[ i ];
                        TextRenderer.drawChar( g, x, y, 0, (char)cells[ i ] );
                    }
                    else if( forceRefresh )
                    {
                        g.setClip( 0, 0, Canvas.screenWidth, Canvas.screenHeight );
                        g.setColor( 0 );
                        g.fillRect( x, y + 3, charWidth, lineHeight + 2 );
                        TextRenderer.drawChar( g, x, y, 0, (char)Math.abs( cells[ i ] ) );
                    }
                    
                    x += charWidth;
                    // Starts the next row once a row of cells has been drawn.
                    if( x >= maxX )
                    {
                        x   =   PADDING_LEFT;
                        y   +=  lineHeight;
                    }
                }

                // draw the current char's blink animation.
                if( blinking )
                {
                    blinkTicks--;
                    if( blinkTicks > 0 )
                    {
                        g.setColor( 0 );
                        // Blanks the cell right of the cursor, then draws a green block over the
                        // cursor cell.
                        g.fillRect( PADDING_LEFT + ( cursorColumn + 1 ) * charWidth, PADDING_TOP + cursorRow * lineHeight + 5, charWidth - 1, lineHeight - 2 );
                        g.setColor( 0x00ff00 );
                        g.fillRect( PADDING_LEFT + cursorColumn * charWidth, PADDING_TOP + cursorRow * lineHeight + 5, charWidth - 1, lineHeight - 2 );
                    }
                    else if( blinkTicks < -5 )
                    {
                        blinkTicks  =   5;
                    }
                }
                
                // draw the bottom control symbols.
                TextRenderer.selectFont( "subtitles" );
                // Two labels at the bottom corners, texts 131 and 132, drawn on every paint.
                new TextRenderer().drawText( g, 5, Canvas.screenHeight - 5 - 25, TextRenderer.text( 131 ) );
                new TextRenderer().drawText( g,
                                             Canvas.screenWidth - 5 - 35, Canvas.screenHeight - 5 - 25, TextRenderer.text( 132 ) );
            }
        }
        public final synchronized void startBlink()
        {
            blinking    =   true;
        }
        public final synchronized void stopBlink()
        {
            blinking    =   false;
        }
        public final synchronized void setCursor( int column, int row )
        {
            // Clamps into the grid: for example column -3 becomes 0, and column equal to columns
            // becomes columns - 1.
            cursorColumn    =   column < columns ? column < 0 ? 0 : column : columns - 1;
            cursorRow       =   row < rows ? row < 0 ? 0 : row : rows - 1;
        }
        /**
         * Puts a char in the terminal, with the pointer's cursorColumn.
         * @return 1 if the terminal scrolled up, 0 otherwise.
         */
        public final synchronized int putChar( char b )
        {
            // Characters from 0x20 upward, apart from '~', are stored negated so the next paint
            // draws them, and the column advances; control characters such as '\n' and 0 are never
            // stored.
            if( b >= 0x20 && b != '~' || b == '?' )
                cells[ cursorRow * columns + cursorColumn++ ]   =   (short)-b;
            // '~' and '\n' break the line like a full row does.
            if( cursorColumn >= columns || b == '\n' || b == '~' )
            {
                cursorColumn    =   0;
                // On the last row the grid scrolls instead, and the cursor stays on the last row
                // at column 0.
                if( cursorRow + 1 == rows )
                {
                    scrollUp();
                    return 1;
                }
                else
                {
                    cursorRow++;
                }
            }
            
            return 0;
        }
        /**
         * Puts a string in the terminal, with the pointer's cursorColumn.
         * @return the number of lines scrolled.
         */
        public final synchronized int putString( String str )
        {
            // Sums the lines scrolled by each character; readInput subtracts this from promptRow.
            int scrolled    =   0;
            char[]  array   =   str.toCharArray();
            for( int i = 0; i < array.length; i++ )
                scrolled    +=  putChar( array[ i ] );
            
            return scrolled;
        }
        public final synchronized void clear()
        {
            clearPending    =   true;
            // Positive spaces are not redrawn cell by cell; clearPending makes the next paint
            // blank the whole screen instead.
            for( int i = cellCount; --i >= 0 ; )
                cells[ i ] =   ' ';
            setCursor( 0, 0 );
        }
        private synchronized void scrollUp()
        {
            // Moves every row up by one and marks each moved cell negative so paint redraws it at
            // its new place; the last row is filled with negative spaces so it is blanked on
            // screen.
            int boundLine   =   cellCount - columns;
            for( int i = 0; i < boundLine; i++ )
                cells[ i ]  =   cells[ i + columns ] < 0 ? cells[ i + columns ] : (short)-cells[ i + columns ];
            for( int i = cellCount - columns; i < cellCount; i++ )
                cells[ i ]  =   -' ';
        }
    }
}
