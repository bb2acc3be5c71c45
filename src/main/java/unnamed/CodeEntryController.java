/*
 * Collects a three-character code and a nine-symbol line from queued key events, sends them with a
 * pending score and a sequence number to a server over HTTP GET, then downloads a five-row ranking
 * table. The integer state decides how handleInput treats keys. submitCode and fetchRanking set
 * progress, result and error states as they go, and setState repaints synchronously so each state
 * is drawn before the next network step. Both requests add '&' parameters to baseUrl and share the
 * connection field. Responses are '#'-terminated fields that nextToken reads through the shared
 * parseIndex. isDone reports when state 5 is reached.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

import game.GameCanvas;

/**
 * Drives the score-submission flow as a state machine; handleInput reads keys and moves between
 * states, and submitCode/fetchRanking block on HTTP while the state shows progress.
 */
public abstract class CodeEntryController
{
    /**
     * Set to five milliseconds after the start of each request; while state is 4, handleInput
     * compares the clock against it.
     */
    private long nextAllowedTime = 0L;
    private String statusMessage = null;
    /**
     * Index into alphabet for each code position, in the range 0 to 36; the starting value 26
     * selects "-", which matches the initial codeChars.
     */
    private int[] codeIndices = { 26, 26, 26 };
    private static String[] alphabet = {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
        "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
        "Y", "Z", "-", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };
    
    /**
     * Index into symbols for each position, in the range 0 to 11; the starting value 1 selects
     * "-", which matches the initial symbolChars.
     */
    private int[] symbolIndices = {
        1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    
    private static String[] symbols = { 
        "+", "-", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };
    
    /**
     * HTTP status of the last submission request.
     */
    private int responseCode = 0;
    /**
     * Public, and handleInput and fetchRanking also assign it directly, which skips the repaint
     * that setState does.
     */
    public int state;
    /**
     * Read position shared by every nextToken call; each response parse resets it to 0 before
     * reading its first field.
     */
    private int parseIndex = 0;
    /**
     * Ranking rows from the last successful fetchRanking, and null before that; parseTable fills
     * columns 0 to 3 of each of the 5 rows and leaves column 4 null.
     */
    public String[][] entries = null;
    /**
     * The code being edited in state 9; it becomes the submitted code only when a submit key is
     * pressed in that state.
     */
    public char[] codeChars = { '-', '-', '-' };
    /**
     * Index into codeChars, kept in 0..2 by wrapping.
     */
    public int codeCursor;
    
    public char[] symbolChars = { 
        '-', '-', '-', '-', '-', '-', '-', '-', '-'
    };
    
    /**
     * Index into symbolChars, kept in 0..8 by wrapping.
     */
    public int symbolCursor;
    /**
     * The one open HTTP connection, used by whichever request is running and set to null by
     * closeConnection.
     */
    private HttpConnection connection = null;
    /**
     * Query text that begins with '&' is appended directly to this string.
     */
    private String baseUrl;
    public KeyQueue input = null;
    /**
     * Code sent by the last submitCode call; it stays "---" until a call happens, and submitCode
     * treats "---" as not yet entered.
     */
    private String code = null;
    public int pendingScore = 0;
    public long sequence = 0;
    /**
     * myPosition, positionInfo and score are filled from a successful submission response.
     */
    public int myPosition = 0;
    public String positionInfo = null;
    public int score = 0;
    private Canvas canvas;
    
    /**
     * The choice in state 11, toggled between 0 and 1.
     */
    int selectedOption = 0;
    
    public CodeEntryController(
        Canvas canvas,
        KeyQueue input,
        int pendingScore,
        long sequence,
        String url
    ) {
        // Calling toString on a null url throws NullPointerException, so a url is required.
        baseUrl = url.toString();
        code = "---";
        this.input = input;
        this.canvas = canvas;
        this.pendingScore = pendingScore;
        this.sequence = sequence;
        statusMessage = "vacio";
    }

    public final int getState()
    {
        return state;
    }

    public final void setState(int newState)
    {
        // serviceRepaints returns only after the pending paint has run, so a progress state such
        // as 4 or 6 is on screen before the caller blocks on the network.
        state = newState;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Stores its arguments in the fields so that a retry from state 3 or 8 resends the same
     * values, then either sends the player to an entry state or performs the request. Example:
     * code "AB7" with symbols "---------" ends in state 10 with no network call.
     */
    private void submitCode(int pendingScore, String code, long sequence, String symbolText)
    {
        nextAllowedTime = System.currentTimeMillis() + 5L;
        // State 4 is set before the blank-field checks, so it is shown briefly even when one of
        // those checks redirects.
        setState(4);
        this.code = code;
        this.sequence = sequence;
        this.pendingScore = pendingScore;

        // Unfilled code: go to code entry first
        if (code.compareTo("---") == 0)
        {
            setState(9);
            return;
        }

        // Unfilled symbol line: go to symbol entry first
        if (symbolText.compareTo("---------") == 0)
        {
            setState(10);
            return;
        }

        String url = null;
        InputStream stream = null;
        // A bare '+' in a query is read as a space, so the key's '+' symbols go as "%2B".
        StringBuffer escaped = new StringBuffer();
        // Example: "+-3------" becomes "%2B-3------". The code needs no escaping because alphabet
        // holds only letters, digits and '-'.
        for (int k = 0; k < symbolText.length(); k++)
            escaped.append(symbolText.charAt(k) == '+' ? "%2B" : symbolText.substring(k, k + 1));
        symbolText = escaped.toString();
        String query = new StringBuffer().append("&p1=").append(code)
            .append("&p2=").append(String.valueOf(pendingScore))
            .append("&p3=").append(String.valueOf(sequence))
            .append("&s=").append("APP_ID_PLACEHOLDER")
            .append("&tl=").append(symbolText)
            .toString();
            
        // If the combined URL lacks the scheme, "http:" is put in front, so a baseUrl that starts
        // with "//" still opens as an http URL.
        if (!(url = new StringBuffer().append(baseUrl).append(query).toString()).startsWith("http:"))
            url = new StringBuffer().append("http:").append(baseUrl).append(query).toString();
            
        System.out.println(new StringBuffer().append("cadena--->").append(url).toString());

        try
        {
            // Cleared first so that, if Connector.open throws, the field does not point at an
            // older connection.
            connection = null;
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "USER_AGENT_TOKEN_PLACEHOLDER");
            stream = connection.openDataInputStream();
            responseCode = connection.getResponseCode();
            System.out.println(new StringBuffer().append("respuesta--->").append(responseCode).toString());
            
            // Any status other than 200 ends in state 3, where 'Z' retries with the stored values.
            if (responseCode != HttpConnection.HTTP_OK)
            {
                stream.close();
                closeConnection();
                setState(3);
                return;
            }
            
            // getLength gives -1 when the server sends no length, and then at most 255 characters
            // are read. Each byte read becomes one char, with no character decoding.
            int length = (int)connection.getLength();
            
            if (length < 0)
                length = 255;
                
            StringBuffer bodyBuffer = new StringBuffer();
            
            for (int j = 0; j < length; j++)
            {
                int ch = stream.read();
                if (ch == -1)
                    break;
                bodyBuffer.append((char)ch);
            }
            stream.close();
            closeConnection();
            String body = bodyBuffer.toString();
            System.out.println(body);
            
            // A body that starts with "\n0\n" is treated as a failure and goes to state 3;
            // fetchRanking instead requires an exact match.
            if (body.indexOf("\n0\n") == 0)
            {
                setState(3);
                return;
            }
            
            // parseIndex is reset first, so a retry does not read from where the last parse
            // stopped. The server position is shifted by one for display.
            parseIndex = 0;
            // Example: the body "4#ABC#1200#7#9#" gives myPosition 5, positionInfo "ABC" and score
            // 1200.
            myPosition = Integer.parseInt(nextToken(body).trim()) + 1;
            positionInfo = nextToken(body);
            score = Integer.parseInt(nextToken(body).trim());
            // The fourth and fifth fields are parsed and discarded, so a non-integer in either one
            // still throws NumberFormatException, and the catch below sets state 3.
            Integer.parseInt(nextToken(body).trim());
            Integer.parseInt(nextToken(body).trim());
            System.out.println(new StringBuffer().append("myPosition--->").append(myPosition).toString());
            // On success the flow goes straight on to the ranking download, which sets its own
            // states.
            fetchRanking();
            return;
        }
        catch (Exception exception)
        {
            // Every failure ends here, including a field that has no closing '#' in nextToken.
            setState(3);
            return;
        }
        
    }

    /**
     * Downloads the table with the query "&t=1". On success it parses the table into entries and
     * shows state 7. Every failure path sets statusMessage and state 0, and from state 0 'Z' calls
     * this method again.
     */
    private void fetchRanking()
    {
        nextAllowedTime = System.currentTimeMillis() + 5L;
        setState(6);

        String url = null;
        String table = null;
        InputStream stream = null;
        String query = "&t=1";
        
        if (!(url = new StringBuffer().append(baseUrl).append(query).toString()).startsWith("http:"))
            url = new StringBuffer().append("http:").append(baseUrl).append(query).toString();

        try
        {
            connection = null;
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "USER_AGENT_TOKEN_PLACEHOLDER");
            stream = connection.openDataInputStream();
            
            if (connection.getResponseCode() == HttpConnection.HTTP_OK)
            {
                
                // Same length rule as in submitCode: when the length is unknown, at most 255
                // characters are read.
                int length = (int)connection.getLength();
                
                if (length < 0)
                    length = 255;
                    
                StringBuffer bodyBuffer = new StringBuffer();
                
                for (int j = 0; j < length; j++)
                {
                    int ch = stream.read();
                    if (ch == -1)
                        break;
                    bodyBuffer.append((char)ch);
                }
                String body = bodyBuffer.toString();
                
                // An exact "\n0\n" body means there is no table; state is set without a repaint
                // after the stream and connection are closed.
                if (body.compareTo("\n0\n") == 0)
                {
                    statusMessage = new StringBuffer().append("DEVUELVO:").append(body).toString();
                    stream.close();
                    closeConnection();
                    state = 0;
                    return;
                }
                
                // The first character of the body is dropped before parsing; for "\nA#1#..."
                // parsing starts at "A".
                table = body.substring(1);
                System.out.println(table);
                // Parsing happens before setState(7), so entries is complete when that state is
                // painted.
                parseTable(table);
                stream.close();
                setState(7);
                closeConnection();
            }
            else
            {
                // For a status other than 200, the state is set before the stream is closed.
                statusMessage = "RESPONSE NO OK";
                setState(0);
                stream.close();

                closeConnection();
                return;
            }
            return;
        }
        catch (IOException ioexception)
        {
            // Connection failures, including one thrown by Connector.open, end here with state 0.
            statusMessage = "NO CONECTA";
            closeConnection();
            setState(0);
            ioexception.printStackTrace();
            System.out.println("Saliendo por IO");
            return;
        }
        catch (Exception exception)
        {
            // Non-IO errors, parse errors included, close the stream and connection and show the
            // exception text in upper case.
            statusMessage = "EXCEPCION:";
            statusMessage = new StringBuffer().append(statusMessage).append(exception.toString().toUpperCase()).toString();
            // stream is still null if the failure came before openDataInputStream; the
            // NullPointerException from close is swallowed.
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
            closeConnection();
            setState(0);
            System.out.println("Saliendo por generica");
            return;
        }
    }

    /**
     * Sets the connection to null after closing it. When the field is already null nothing is
     * closed, so a second call does nothing. If close throws, the stack trace is printed and the
     * field keeps its reference.
     */
    private void closeConnection()
    {
        try
        {
            if (connection != null)
                connection.close();
            connection = null;
            return;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return;
    }

    /**
     * Reads every queued key event for the current state in one call, and acts only on events
     * whose getLastType is 0. In most states '[' ends the flow with state 5, and 'Z' submits or
     * retries; in the entry states '\' and '5' do the same as 'Z'.
     */
    public final void handleInput()
    {
        switch (state)
        {
            case 8:
                // Input is only acted on when getLastType is 0; every other event is read and
                // dropped.
                while(input.hasPending()){
                    char c = input.readNext();
                    if(input.getLastType() == 0)
                    {
                        switch (c)
                        {
                            default:
                                break;

                            case '[': 
                                // Assigned without a repaint, and the loop keeps reading the
                                // remaining events with the state 8 handling.
                                state = 5;
                                break;

                            case 'Z': 
                                // Resubmits the stored code together with the current symbol line.
                                submitCode(pendingScore, code, sequence, String.valueOf(symbolChars));
                                break;
                        }
                    }
                }
                break;
            
            case 4:
                // While state is 4, a call made before nextAllowedTime has passed switches to
                // state 3; after that time, state 4 is left as it is.
                if(nextAllowedTime > System.currentTimeMillis())
                {
                    setState(3);
                    return;
                }
                
                break;
            
            case 5:
                // No events are read here, so keys stay in the queue.
                return;
            
            case 7:
                // Only '[' does anything while the ranking is shown.
                while(input.hasPending()){
                    char c = input.readNext();
                    if(input.getLastType() == 0)
                    {
                        switch (c)
                        {
                            default:
                                break;

                            case '[': 
                                state = 5;
                                break;

                        }
                    }
                }
                
                break;
            
            case 9:
                // Code entry: up/down cycles the letter, left/right moves the cursor
                while(input.hasPending()){
                    char c = input.readNext();
                    if(input.getLastType() == 0)
                    {
                        switch (c)
                        {
                            case '_':
                            case '2':
                                // The decrement wraps: index 0 ("A") goes to 36 ("9").
                                if (codeIndices[codeCursor] == 0)
                                    codeIndices[codeCursor] = 36;
                                else
                                    codeIndices[codeCursor]--;
                                // codeChars is refreshed from alphabet, so the character shown and
                                // the character submitted are the same.
                                codeChars[codeCursor] = alphabet[codeIndices[codeCursor]].charAt(0);
                                break;
                                
                            case '`':
                            case '8':
                                // The increment wraps: index 36 ("9") goes to 0 ("A").
                                if (codeIndices[codeCursor] == 36)
                                    codeIndices[codeCursor] = 0;
                                else
                                    codeIndices[codeCursor]++;
                                codeChars[codeCursor] = alphabet[codeIndices[codeCursor]].charAt(0);
                                break;
    
                            case ']':
                            case '4':
                                // Moving left from position 0 wraps to 2.
                                if (codeCursor == 0)
                                    codeCursor = 2;
                                else
                                    codeCursor--;
                                break;
    
                            case '^':
                            case '6':
                                // Moving right from position 2 wraps to 0.
                                if (codeCursor == 2)
                                    codeCursor = 0;
                                else
                                    codeCursor++;
                                break;
                            
                            case 'Z':
                            case '\\':
                            case '5':
                                // codeChars becomes the submitted code; submitCode stores it in
                                // code for later retries and for state 10.
                                submitCode(pendingScore, String.valueOf(codeChars), sequence, String.valueOf(symbolChars));
                                break;
                            
                            default:
                                break;
    
                            case '[':
                                state = 5;
                                break;
                        }
                    }
                }
                
                break;
            
            case 10:
                // Symbol entry: up/down cycles the symbol, left/right moves the cursor
                while(input.hasPending()){
                    char c = input.readNext();
                    if(input.getLastType() == 0)
                    {
                        switch (c)
                        {
                            case '_':
                            case '2':
                                // Wraps index 0 ("+") to 11 ("9"); the other direction wraps 11
                                // back to 0.
                                if (symbolIndices[symbolCursor] == 0)
                                    symbolIndices[symbolCursor] = 11;
                                else
                                    symbolIndices[symbolCursor]--;
                                    
                                symbolChars[symbolCursor] = symbols[symbolIndices[symbolCursor]].charAt(0);
                                
                                break;
                                
                            case '`':
                            case '8':
                                if (symbolIndices[symbolCursor] == 11)
                                    symbolIndices[symbolCursor] = 0;
                                else
                                    symbolIndices[symbolCursor]++;
                                    
                                symbolChars[symbolCursor] = symbols[symbolIndices[symbolCursor]].charAt(0);
                                
                                break;
    
                            case ']':
                            case '4':
                                // Moving left from 0 wraps to 8, and moving right from 8 wraps to
                                // 0.
                                if (symbolCursor == 0)
                                    symbolCursor = 8;
                                else
                                    symbolCursor--;
                                break;
    
                            case '^':
                            case '6':
                                if (symbolCursor == 8)
                                    symbolCursor = 0;
                                else
                                    symbolCursor++;
                                break;
                            
                            case 'Z':
                            case '\\':
                            case '5':
                                // Sends the stored code rather than codeChars; while code is still
                                // "---", submitCode moves to state 9 instead.
                                submitCode(pendingScore, code, sequence,String.valueOf(symbolChars));
                                break;
                            
                            default:
                                break;
    
                            case '[':
                                state = 5;
                                break;
                        }
                    }
                }
                
                break;
            
            case 11:
                // The keys '_', '2', '`' and '8' all toggle selectedOption between 0 and 1.
                while(input.hasPending()){
                    char c = input.readNext();
                    if(input.getLastType() == 0)
                    {
                        switch (c)
                        {
                            default:
                                break;

                            case '_':
                            case '2':
                            case '`':
                            case '8':
                                if(selectedOption == 0) selectedOption = 1;
                                else selectedOption = 0;
                                break;

                            case 'Z':
                            case '\\':
                            case '5':
                                if(selectedOption == 0){
                                    GameCanvas.session.send((byte)10);
                                    GameCanvas.session.selected = -1;
                                    GameCanvas.session.entry.canvas = null;
                                }
                                else {
                                    GameCanvas.session.reset();
                                    fetchRanking();
                                }
                                break;

                            case '[':
                                // In this state '[' sends byte 2 to the session instead of setting
                                // state 5.
                                GameCanvas.session.send((byte)2);
                                GameCanvas.session.selected = -1;
                                GameCanvas.session.entry.canvas = null;
                                break;
                        }
                    }
                }
                
                break;
            
            case 0:
            case 3:
                // Both error states retry with 'Z': state 3 resubmits the stored values, and state
                // 0 fetches the ranking again.
                while(input.hasPending()){
                    char c = input.readNext();
                    if(input.getLastType() == 0)
                    {
                        switch (c)
                        {
                            default:
                                break;

                            case '[': 
                                state = 5;
                                break;

                            case 'Z': 
                                if(state == 3)
                                {
                                    try{
                                        submitCode(pendingScore, code, sequence, String.valueOf(symbolChars));
                                    } catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                else
                                    fetchRanking();
                                break;
                        }
                    }
                }
                
                break;
                
            
            // States 1, 2 and 6, and any other value not listed, do nothing and leave keys queued.
            case 1:
            case 2:
            default:
                break;
        }
    }

    /**
     * Reads 20 fields in order, four per row for five rows. A table with fewer fields makes
     * nextToken throw, and the generic catch in fetchRanking turns that into state 0. entries is
     * replaced before parsing, so in that case it is left partly filled.
     */
    private void parseTable(String table)
    {
        parseIndex = 0;
        entries = new String[5][5];
        
        for (int i = 0; i < 5; i++)
        {
            entries[i][0] = nextToken(table);
            entries[i][1] = nextToken(table);
            entries[i][2] = nextToken(table);

            entries[i][3] = nextToken(table);
        }
    }

    // Reads the next '#'-terminated field starting at parseIndex
    private String nextToken(String str)
    {
        
        // null and the exact text "fin" both give "0" without moving parseIndex.
        if (str == null)
            return "0";
        if (str.compareTo("fin") == 0)
            return "0";
            
        String tok = "";
        // Example: for "12#AB#" starting at 0, the first call returns "12" and leaves parseIndex
        // at 3, and the next returns "AB" and leaves it at 6. If there is no '#' before the end,
        // charAt throws StringIndexOutOfBoundsException.
        for (; str.charAt(parseIndex) != '#'; parseIndex++)
            tok = new StringBuffer().append(tok).append(str.charAt(parseIndex)).toString();
        
        parseIndex++;
        return tok;
    }

    public final boolean isDone() {
        // True only in state 5, which '[' sets in most states.
        if (state == 5)
            return true;
        return false;
    }
}
