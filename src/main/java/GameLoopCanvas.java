/*
 * Base canvas for a MIDP game whose constructor starts a background thread that runs the frame
 * loop: it times each frame, calls the subclass's update, runs the attached player task, then
 * draws and flushes the off-screen buffer. Key events arriving on the UI thread go into
 * pendingKeyStates, and updateKeys swaps them into keyStates so the game reads one stable snapshot
 * per frame. hideNotify, showNotify and changeState queue signals in pendingState, which
 * runStateLoop handles on the loop thread before each frame and passes to onAppState. It also
 * offers record-store saving split across records, a UTF-8 string table, glyph or system-font text
 * measuring and wrapping, clip-aware region drawing, and a bit-level tile decoder that reports
 * through overridable callbacks.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameLoopCanvas extends GameCanvas implements Runnable
{
    /**
     * Creates the shared RendererProxy on the first call and returns the same instance afterwards;
     * fillTranslucent draws through it.
     */
    public static final Renderer getRenderer()
    {
        if( renderer == null )
        {
            renderer = new RendererProxy();
        }
        return renderer;
    }

    public GameLoopCanvas( MIDlet midlet )
    {
        // Startup handshake: the constructor sets state 0 and starts the thread, and run sets
        // state 1, which ends the wait below. run then spins until showNotify lifts state to 2, so
        // no frame runs before the canvas is first shown.
        super( false );
        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
        keyStates = new byte[KEY_COUNT];
        pendingKeyStates = new byte[KEY_COUNT];
        // Frame times are in milliseconds: the loop aims for 10 per frame and clamps any longer
        // gap to 100, so one slow frame cannot make update jump far ahead.
        frameTime = targetFrameTime = 10;
        maxFrameTime = 100;
        pendingState = -1;
        // Starting as 2 makes runStateLoop treat the game as resumed, so the first queued hide
        // sends onAppState(1) exactly once.
        lastSignal = 2;
        setFullScreenMode( true );
        System.currentTimeMillis();
        current = this;
        this.midlet = midlet;
        state = 0;
        loopThread = new Thread( this );
        loopThread.start();
        while( state == 0 )
        {
            sleep( 50L );
        }
        // Non-positive sizes mean "use the whole screen", which leaves both view offsets at zero.
        setViewSize( -1, -1 );
    }

    public abstract void draw( Graphics pGraphics );

    public abstract void update();

    /**
     * The lock is created lazily on first use and then reused for every clearPendingData call.
     */
    private Object getLock()
    {
        if( lock == null )
        {
            lock = new Object();
        }
        return lock;
    }

    /**
     * The unlocked check lets most frames skip the monitor; the second check under the lock stops
     * two callers from both acting on the same pending data. run calls this every frame before
     * update.
     */
    public final void clearPendingData()
    {
        if( !hasPendingData )
        {
            return;
        }
        synchronized( getLock() )
        {
            if( hasPendingData )
            {
                hasPendingData = false;
                pendingData = null;
            }
        }
    }

    /**
     * Sleeps of 50 ms or more yield first. An interrupt is swallowed, so the call can return early
     * without any signal to the caller.
     */
    public static final void sleep( long pMilliseconds )
    {
        if( pMilliseconds >= 50L )
        {
            Thread.yield();
        }
        try
        {
            Thread.sleep( pMilliseconds );
        }
        catch( InterruptedException interruptedexception )
        {
        }
    }

    /**
     * Reads the record store named by the decimal id and joins records 1 to n in order. The first
     * pass sums sizes so one buffer fits all; for example, records of 786432 and 100 bytes give a
     * 786532-byte buffer. A missing store (it is opened without create) or any other failure
     * returns null.
     */
    public final byte[] loadRecords( int pRecordId )
    {
        byte[] buffer;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore( String.valueOf( pRecordId ), false );
            int numRecords = recordstore.getNumRecords();
            int totalSize = 0;
            for( int id = 1; id <= numRecords; id++ )
            {
                totalSize += recordstore.getRecordSize( id );
            }

            buffer = new byte[totalSize];
            int offset = 0;
            for( int id = 1; id <= numRecords; id++ )
            {
                offset += recordstore.getRecord( id, buffer, offset );
            }
        }
        catch( Throwable throwable )
        {
            buffer = null;
        }
        // The store is closed on both the success and the failure path; errors while closing are
        // ignored.
        if( recordstore != null )
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch( Throwable throwable1 )
            {
            }
        }
        return buffer;
    }

    /**
     * Replaces the whole store named by the id: deleting it first makes the new records start
     * again at id 1, which matches how loadRecords reads them back. Null data only deletes.
     * Returns false if any step throws.
     */
    public final boolean saveRecords( int pRecordId, byte[] pData )
    {
        String dir = String.valueOf( pRecordId );
        // largest chunk written into a single record
        int size = 786432;
        RecordStore recordstore = null;
        boolean saved = true;
        
        try
        {
            String[] storeNames;
                    
            if( ( storeNames = RecordStore.listRecordStores() ) != null )
            {
                for( int i = 0; i < storeNames.length; i++ )
                {
                    if( ! dir.equals( storeNames[i] ) )
                    {
                        continue;
                    }
                    RecordStore.deleteRecordStore( dir );
                    break;
                }
            }

            if( pData != null )
            {
                recordstore = RecordStore.openRecordStore( dir, true );
                // Ceiling division: 1,000,000 bytes gives (1000000 + 786431) / 786432 = 2 records
                // of 786432 and 213568 bytes. An empty array gives 0 records and leaves an empty
                // store.
                int noRecords = ( pData.length + size - 1 ) / size;
                int dataOffset = 0;
                for( int recordId = 1; recordId <= noRecords; recordId++ )
                {
                    int rSize;
                    if( ( rSize = pData.length - dataOffset ) > size )
                    {
                        rSize = size;
                    }
                    recordstore.addRecord( pData, dataOffset, rSize );
                    dataOffset += rSize;
                }

            }
            
        }
        catch( Throwable throwable )
        {
            saved = false;
        }
        if( recordstore != null )
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch( Throwable throwable1 )
            {
            }
        }
        return saved;
    }

    /**
     * Only the first call has an effect: it sets soundEnabled to true and marks the setting as
     * done, whatever pForce is.
     */
    public final synchronized void initSoundEnabled( boolean pForce )
    {
        if( soundEnabledInit )
        {
            return;
        }
        soundEnabledInit = true;
        soundEnabled = true;
    }

    /**
     * Counts down by the length of the last frame and starts again at 2000 ms once it reaches
     * zero; run calls it only while timerEnabled is set.
     */
    private void updateTimer()
    {
        timerRemaining -= frameTime;
        if( timerRemaining <= 0L )
        {
            timerRemaining = 2000L;
        }
    }

    public final String getString( int pStringIndex )
    {
        // Once loadStrings has succeeded the index goes straight into the decoded table; otherwise
        // the first column of GameTextTable.entries is used, and an index outside that table gives
        // an empty string.
        return ( (  (   strings != null ) ? strings[pStringIndex] : ( (   pStringIndex >= 0 && pStringIndex < GameTextTable.entries.length ) ? GameTextTable.entries[pStringIndex][0] : "" ) ) );
    }

    /**
     * Clears the current table first, so -1 or a failed load leaves getString on its fallback. The
     * resource holds a short count, then for each string a short byte length followed by those
     * bytes.
     */
    public final void loadStrings( int pResId )
    {
        strings = null;
        stringBytes = null;
        stringOffsets = null;
        if( pResId == -1 )
        {
            return;
        }
        try
        {
            DataInputStream datainputstream = SpriteArchive.openStream( pResId );
            // One more offset than there are strings, so the last slot holds the end of the final
            // string and every string spans offsets[i] to offsets[i + 1].
            stringOffsets = new char[datainputstream.readShort() + 1];
            // The text size is the resource size minus the shorts read, which number one more than
            // the strings, at two bytes each. For example, a 20-byte resource with 3 strings
            // leaves 20 - 8 = 12 bytes of text.
            stringBytes = new byte[SpriteArchive.frameSizes[pResId & 0x3ff] - ( stringOffsets.length << 1 )];
            char offset = '\0';
            int stringIndex = 0;
            for( stringIndex = 0; stringIndex < stringOffsets.length - 1; stringIndex++ )
            {
                stringOffsets[stringIndex] = offset;
                short length;
                if( ( length = datainputstream.readShort() ) > 0 )
                {
                    datainputstream.readFully( stringBytes, offset, length );
                }
                offset += length;
            }

            stringOffsets[stringIndex] = offset;
            buildStrings();
        }
        catch( Exception exception )
        {
        }
    }

    /**
     * Decodes each slice of stringBytes as UTF-8 into its own String, then drops the raw buffers
     * so only the decoded table stays in memory.
     */
    private void buildStrings() throws java.io.UnsupportedEncodingException
    {
        strings = null;
        if( stringBytes != null )
        {
            String loaded[] = new String[stringOffsets.length - 1];
            for( int i = 0; i < loaded.length; i++ )
            {
                loaded[i] = new String( stringBytes, stringOffsets[i], stringOffsets[i + 1] - stringOffsets[i], "UTF-8" );
            }

            strings = loaded;
            stringBytes = null;
            stringOffsets = null;
            return;
        }
    }

    public final void fillTranslucent( Graphics pGraphics, int pX, int pY, int pWidth, int pHeight, int pAlpha )
    {
        getRenderer().render( pGraphics, pX, pY, pWidth, pHeight, pAlpha );
    }

    /**
     * Removes the translation and adds it to x and y, so drawRGB gets absolute coordinates under
     * an identity transform; with a translation of (10, 5), x = 3 is drawn at 13. The translation
     * is put back afterwards.
     */
    public static final void drawRgbClipped( Graphics pGraphics, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha )
    {
        int translateX = pGraphics.getTranslateX();
        int translateY = pGraphics.getTranslateY();
        if( translateX != 0 || translateY != 0 )
        {
            pGraphics.translate( -translateX, -translateY );
            x += translateX;
            y += translateY;
        }
        pGraphics.drawRGB( rgbData, offset, scanlength, x, y, width, height, processAlpha );
        if( translateX != 0 || translateY != 0 )
        {
            pGraphics.translate( translateX, translateY );
        }
    }

    /**
     * Cuts the source rectangle down to the current clip before drawRegion, then draws it top-left
     * anchored (20) at the resolved position. Transform bit 2 marks the mirrored-horizontally
     * cases and bit 1 the mirrored-vertically cases, which decide whether a cut screen edge
     * shortens the region from its source start or its source end.
     */
    public static final void drawRegionClipped( Graphics pGraphics, Image pImage, int x, int y, int width, int height, int transform, int screenX, int screenY, int anchor )
    {
        int xStart = width;
        int yStart = height;
        int xVal = x;
        int yVal = y;
        int screenXOffset = anchorX( anchor, width );
        int screenYOffset = anchorY( anchor, height );
        int clipDiff;
        int clipSize;
        int setClip;
        int screenXDiff;
        // with a rotating transform the source width and height are swapped on screen
        if( ( transform & 4 ) == 0 )
        {
            // For example, with clipX 0, screenX -5, top-left anchor and width 20: clipDiff is 5,
            // the width becomes 15, the source x moves on by 5, and the drawing starts at screen x
            // 0.
            if( ( clipDiff = pGraphics.getClipX() - ( screenX + screenXOffset ) ) > 0 )
            {
                xStart -= clipDiff;
                if( ( transform & 2 ) == 0 )
                {
                    xVal += clipDiff;
                }
                screenXOffset = pGraphics.getClipX() - screenX;
            }
            if( ( clipSize = screenX + screenXOffset + xStart - ( pGraphics.getClipX() + pGraphics.getClipWidth() ) ) > 0 )
            {
                xStart -= clipSize;
                if( ( transform & 2 ) != 0 )
                {
                    xVal += clipSize;
                }
            }
            if( ( setClip = pGraphics.getClipY() - ( screenY + screenYOffset ) ) > 0 )
            {
                yStart -= setClip;
                if( ( transform & 1 ) == 0 )
                {
                    yVal += setClip;
                }
                screenYOffset = pGraphics.getClipY() - screenY;
            }

            if( ( screenXDiff = screenY + screenYOffset + yStart - ( pGraphics.getClipY() + pGraphics.getClipHeight() ) ) > 0 )
            {
                yStart -= screenXDiff;
                if( ( transform & 1 ) != 0 )
                {
                    yVal += screenXDiff;
                }
            }
        }
        else
        {
            if( ( clipDiff = pGraphics.getClipX() - ( screenX + screenXOffset ) ) > 0 )
            {
                yStart -= clipDiff;
                if( ( transform & 1 ) == 0 )
                {
                    yVal += clipDiff;
                }
                screenXOffset = pGraphics.getClipX() - screenX;
            }

            if( ( clipSize = screenX + screenXOffset + yStart - ( pGraphics.getClipX() + pGraphics.getClipWidth() ) ) > 0 )
            {
                yStart -= clipSize;
                if( ( transform & 1 ) != 0 )
                {
                    yVal += clipSize;
                }
            }
            if( ( setClip = pGraphics.getClipY() - ( screenY + screenYOffset ) ) > 0 )
            {
                xStart -= setClip;
                if( ( transform & 2 ) == 0 )
                {
                    xVal += setClip;
                }
                screenYOffset = pGraphics.getClipY() - screenY;
            }

            if( ( screenXDiff = screenY + screenYOffset + xStart - ( pGraphics.getClipY() + pGraphics.getClipHeight() ) ) > 0 )
            {
                xStart -= screenXDiff;
                if( ( transform & 2 ) != 0 )
                {
                    xVal += screenXDiff;
                }
            }
        }
        // Nothing is drawn when the clip removes the whole region.
        if( xStart > 0 && yStart > 0 )
        {
            pGraphics.drawRegion( pImage, xVal, yVal, xStart, yStart, transform, screenX + screenXOffset, screenY + screenYOffset, 20 );
        }
    }

    /**
     * Turns the Graphics anchor bits into the offset from the anchor point to the top edge: BOTTOM
     * (0x20) gives -height, VCENTER (2) gives -height/2, and any other anchor is taken as top.
     */
    private static int anchorY( int pAnchor, int pHeight )
    {
        if( ( pAnchor & 0x20 ) != 0 )
        {
            return -pHeight;
        }
        if( ( pAnchor & 2 ) != 0 )
        {
            return -pHeight / 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Same rule for the left edge: RIGHT (8) gives -width, HCENTER (1) gives -width/2, and
     * anything else is taken as left.
     */
    private static int anchorX( int pAnchor, int pWidth )
    {
        if( ( pAnchor & 8 ) != 0 )
        {
            return -pWidth;
        }
        if( ( pAnchor & 1 ) != 0 )
        {
            return -pWidth / 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Installs a glyph table, and on its first use rewrites it in place. Each glyph's auxX and
     * auxY hold a 16-bit step that is added to a running character code stored in auxW, and the
     * old auxW and auxH move into auxX and auxY. Setting glyphs[3].auxH to 0 makes later calls
     * skip the rewrite, and the table needs at least four entries.
     */
    public final void setGlyphs( ImageSprite[] glyphs )
    {
        this.glyphs = glyphs;
        if( this.glyphs == null )
        {
            return;
        }
        // 255 marks a glyph table that has not been prepared yet
        if( glyphs[3].auxH != 255 )
        {
            return;
        }
        glyphs[3].auxH = 0;
        short charCode = 0;
        for( int i = 0; i < glyphs.length; i++ )
        {
            ImageSprite imagesprite = glyphs[i];
            // Codes build up by their steps: steps of 32 then 1 give codes 32 and 33. Positive
            // steps keep auxW ascending, which getCharacterSprite's search relies on.
            charCode += ( imagesprite.auxX << 8 ) + ( imagesprite.auxY & 0xff );
            imagesprite.auxX = imagesprite.auxW;
            imagesprite.auxY = imagesprite.auxH;
            imagesprite.auxW = charCode;
        }

    }

    public final int getBaseline()
    {
        return 0;
    }

    /**
     * Drops any glyph table so text falls back to the system font. Each style byte packs face
     * (0x60), style (7) and size (0x18) as Font constants; the default entry 17 gives FACE_SYSTEM,
     * STYLE_BOLD and SIZE_LARGE.
     */
    public final void setFontStyle( int pStyle )
    {
        glyphs = null;
        if( fontStyles == null )
        {
            byte defaultStyles[] = new byte[6];
            defaultStyles[0] = 8;
            defaultStyles[2] = 16;
            defaultStyles[3] = 9;
            defaultStyles[4] = 1;
            defaultStyles[5] = 17;
            fontStyles = defaultStyles;
        }
        int style;
        int fontFace = ( style = fontStyles[pStyle] ) & 0x60;
        int fontStyle = style & 7;
        int fontSize = style & 24;
        font = Font.getFont( fontFace, fontStyle, fontSize );
        // If the requested face gives no font, the other faces are tried in the order 0, 32, 64,
        // and the first one that works is kept.
        if( font == null )
        {
            for( int face = 0; face <= Font.FACE_PROPORTIONAL; face += 32 )
            {
                if( face != fontFace )
                {
                    font = Font.getFont( face, fontStyle, fontSize );
                    if( font != null )
                    {
                        return;
                    }
                }
            }
            return;
        }
    }

    
    /**
     * Grows only, so the buffer is reused across calls and keeps its largest size.
     */
    private void ensureCharBuffer( int pSize )
    {
        if( charBuffer != null && charBuffer.length >= pSize )
        {
            return;
        }
        charBuffer = new char[pSize];
    }

    public final int stringWidth( String pString )
    {
        return measureString( pString, 0, pString.length() );
    }

    /**
     * Copies the range into the shared buffer so measureChars works on one array; the range must
     * lie inside the string.
     */
    public final int measureString( String pString, int startIndex, int pLength )
    {
        ensureCharBuffer( pLength );
        int index = 0;
        for( index = 0; index < pLength; index++ )
        {
            charBuffer[index] = pString.charAt( startIndex + index );
        }

        return measureChars( charBuffer, 0, pLength );
    }

    public final int measureChar( char c )
    {
        ensureCharBuffer( 1 );
        charBuffer[0] = c;
        return measureChars( charBuffer, 0, 1 );
    }

    /**
     * With glyphs installed, widths are summed from each glyph's auxX, and a character with no
     * glyph counts as glyphs[2].auxH. Otherwise the current Font measures the chars, with zero
     * length returning 0 directly.
     */
    public final int measureChars( char chars[], int pOffset, int pLength )
    {
        if( glyphs != null )
        {
            int end = pOffset + pLength;
            int totalWidth = 0;
            for( ; pOffset < end; pOffset++ )
            {
                ImageSprite imagesprite = getCharacterSprite( chars[pOffset] );
                totalWidth += imagesprite == null ? glyphs[2].auxH : imagesprite.auxX;
            }

            return totalWidth;
        }
        if( pLength == 0 )
        {
            return 0;
        }
        else
        {
            return font.charsWidth( chars, pOffset, pLength );
        }
    }

    /**
     * Needs a glyph table whose auxW codes are sorted ascending; returns null when no glyph has
     * exactly the code.
     */
    public final ImageSprite getCharacterSprite( char pChar )
    {
        // binary search over the glyphs sorted by character code
        int low = 0;
        int high = glyphs.length - 1;
        while( low <= high )
        {
            int mid = ( low + high ) >> 1;
            char code;
            if( ( code = ( char )glyphs[mid].auxW ) < pChar )
            {
                low = mid + 1;
                continue;
            }
            if( code <= pChar )
            {
                return glyphs[mid];
            }
            high = mid - 1;
        }

        return null;
    }

    /**
     * The glyph table keeps the line height in its first entry's auxH.
     */
    public final int getLineHeight()
    {
        if( glyphs != null )
        {
            return glyphs[0].auxH;
        }
        else
        {
            return font.getHeight();
        }
    }

    /**
     * Wraps against the screen width less 75 pixels (165 on a 240-pixel screen) and draws one line
     * per textFont height, using the static textFont rather than the glyphs or the font field. The
     * lines are kept in wrappedText.
     */
    public final void drawWrapped( Graphics pGraphics, String pString, int pX, int pY, int pAnchor )
    {
        wrappedText = wrapText( pString, screenWidth - 75 );
        for( int j = 0; j < wrappedText.length; j++ )
        {
            pGraphics.drawString( wrappedText[j], pX, pY + j * GameLoopCanvas.textFont.getHeight(), pAnchor );
        }

    }

    public final void drawStringRange( Graphics pGraphics, String pString, int pStartIndex, int pLength, int pX, int pY, int pAnchor )
    {
        ensureCharBuffer( pLength );
        int index = 0;
        for( index = 0; index < pLength; index++ )
        {
            charBuffer[index] = pString.charAt( pStartIndex + index );
        }

        drawChars( pGraphics, charBuffer, 0, pLength, pX, pY, pAnchor );
    }

    /**
     * Same as drawWrapped but with a 40-pixel margin, so 200 pixels on a 240-pixel screen, keeping
     * its lines in wrappedLines.
     */
    public final void drawChars( Graphics pGraphics, char[] pChars, int pStartIndex, int pLength, int pX, int pY, int pAnchor )
    {
        wrappedLines = wrapText( String.valueOf( pChars, pStartIndex, pLength ), screenWidth - 40 );
        for( int i = 0; i < wrappedLines.length; i++ )
        {
            pGraphics.drawString( wrappedLines[i], pX, pY + i * GameLoopCanvas.textFont.getHeight(), pAnchor );
        }

    }

    /**
     * Draws the region without a transform, anchored top-left (20), through the clip-aware path.
     */
    public static final void drawImageSimple( Image pImage, int pSrcX, int pSrcY, int pWidth, int pHeight, Graphics pGraphics, int pX, int pY )
    {
        drawRegionClipped( pGraphics, pImage, pSrcX, pSrcY, pWidth, pHeight, 0, pX, pY, 20 );
    }

    /**
     * Decodes a bit-packed tile resource read most significant bit first. It has an 8-bit header,
     * then three sections that are each present only if their flag bit is set: a skipped 10-bit
     * value, a tile layer, and object groups. Results go out only through the on* callbacks, and
     * the stream reference is dropped at the end.
     */
    public final void decodeTiles( int pTileId )
    {
        bitStream = SpriteArchive.openStream( pTileId );
        currentByte = 0;
        bitsLeft = 0;
        int header = readBits( 8 );
        // Shifting left by 24 puts header bit 7 into the sign bit, so a negative result means the
        // padding fields are present.
        boolean padded = ( header << 24 ) < 0;
        if( readFlag() )
        {
            readBits( 10 );
            if( padded )
            {
                skipPadding();
            }
        }

        if( readFlag() )
        {
            int columns;
            int wallTile;
            int tileCount;
            // The layer header is read in this order: 8 bits, 12-bit column count, signed 17-bit
            // image id, 10-bit tile width and height, an optional 10-bit wall tile (-1 when its
            // flag is clear), and a 12-bit tile count.
            onLayerHeader( readBits( 8 ), columns = readBits( 12 ), readSignedBits( 17 ), readBits( 10 ), readBits( 10 ), wallTile = readFlag() ? readBits( 10 ) : -1, tileCount = readBits( 12 ) );
            // Slot 0 stays 0, so a cell index of 0 means an empty cell and defined tiles start at
            // 1.
            char tiles[] = new char[tileCount + 1];
            int indexBits = readBits( 4 );
            for( int i1 = 0; i1 < tileCount; i1++ )
            {
                // Indices are stored one-based. With 8 columns, a stored 11 becomes index 10,
                // which is column 2, row 1, so the packed tile is 3 | 1 << 12 = 0x1003.
                int tileIndex = readBits( indexBits ) - 1;
                // low 12 bits: column + 1, upper bits: row
                tiles[i1 + 1] = ( char )( ( tileIndex % columns ) + 1 | tileIndex / columns << 12 );
            }

            for( int j1 = 0; j1 < tileCount; j1++ )
            {
                onTileDefined( wallTile, tiles[j1 + 1] );
            }

            if( padded )
            {
                skipPadding();
            }
            int layerWidth = readBits( 12 );
            int layerHeight = readBits( 12 );
            onLayerSize( layerWidth, layerHeight );
            // Counts the bits needed to hold tileCount: a count of 5 shifts to 2, 1, 0, so each
            // cell index takes 3 bits.
            int bits = 0;
            for( int k1 = tileCount; k1 > 0; bits++ )
            {
                k1 >>= 1;
            }

            for( int ty = 0; ty < layerHeight; ty++ )
            {
                for( int tx2 = 0; tx2 < layerWidth; tx2++ )
                {
                    onCellUpdate( tx2, ty, tiles[readBits( bits )] );
                }

            }

        }
        // Object section: positions within a group are stored as gaps from the previous one, in
        // groupBits each, and turned into x and y using rowWidth. With rowWidth 20, gaps 3 and 25
        // give positions 3 and 28, which are (3, 0) and (8, 1) before the offsets are added.
        if( readFlag() )
        {
            int rowWidth = readBits( 16 );
            int tileOffsetX = readBits( 10 );
            int tileOffsetY = readBits( 10 );
            int tileGroupCount = readBits( 10 );
            int groupBits = readBits( 5 );
            for( int i2 = 0; i2 < tileGroupCount; i2++ )
            {
                int objectType = readBits( 10 );
                int tileIndexCount;
                int positions[] = new int[tileIndexCount = readBits( 12 )];
                int position = 0;
                for( int l2 = 0; l2 < tileIndexCount; l2++ )
                {
                    positions[l2] = position += readBits( groupBits );
                }

                for( int i4 = 0; i4 < tileIndexCount; i4++ )
                {
                    onTile( objectType, tileOffsetX + positions[i4] % rowWidth, tileOffsetY + positions[i4] / rowWidth );
                }

                if( padded )
                {
                    skipPadding();
                }
            }

        }
        bitStream = null;
    }

    /**
     * Consumes six bits; used only when the header's padding bit is set.
     */
    private void skipPadding()
    {
        readBits( 6 );
    }

    /**
     * Takes pCount bits, most significant first, loading a new byte whenever the current one runs
     * out. With bytes 0xB4 0xFF, readBits(3) gives 0b101 = 5 and leaves five bits, and a following
     * readBits(7) joins those five with the next byte's top two bits.
     */
    public final int readBits( int pCount )
    {
        int bits = 0;
        int remaining = pCount;
        while( remaining > 0 )
        {
            if( bitsLeft == 0 )
            {
                try
                {
                    currentByte = bitStream.read();
                }
                catch( Exception exception )
                {
                }
                bitsLeft = 8;
            }
            int max = Math.min( remaining, bitsLeft );
            bits |= ( currentByte >> ( bitsLeft -= max ) & ~( -1 << max ) ) << ( remaining -= max );
        }

        return bits;
    }

    public final int readSignedBits( int pCount )
    {
        // Sign-extends by moving the top read bit into bit 31 and shifting it back arithmetically:
        // 17 bits of 0x1FFFF give -1.
        return readBits( pCount ) << 32 - pCount >> 32 - pCount;
    }

    public final boolean readFlag()
    {
        return readBits( 1 ) == 1;
    }

    /**
     * Empty hooks for subclasses. decodeTiles calls onLayerHeader once per layer, then
     * onTileDefined for each tile, then onLayerSize, then onCellUpdate row by row, and onTile for
     * each object.
     */
    public void onLayerHeader( int pX, int pColumns, int pImageId, int pTileWidth, int pTileHeight, int pWallTile, int pCount )
    {
    }

    public void onTileDefined( int pWallTile, int pTile )
    {
    }

    public void onLayerSize( int pWidth, int pHeight )
    {
    }

    public void onCellUpdate( int pCellX, int pCellY, int pTile )
    {
    }

    public void onTile( int pType, int pX, int pY )
    {
    }

    /**
     * Maps each key slot (1 to 63) to the device key code that drives it; slot 0 and unset slots
     * hold 0, which setKey never matches.
     */
    private static final int[] keyCodes;

    static
    {
        keyCodes = new int[64];
        keyCodes[1] = -1;
        keyCodes[2] = -3;
        keyCodes[3] = 35;
        keyCodes[4] = -8;
        keyCodes[5] = -4;
        keyCodes[6] = -2;
        keyCodes[8] = -5;
        keyCodes[9] = -10;
        keyCodes[10] = 42;
        keyCodes[11] = -13;
        keyCodes[12] = -14;
        keyCodes[13] = -36;
        keyCodes[14] = -37;
        for( int i = 0; i < 10; i++ )
        {
            // Slots 16 to 25 get the digit codes 48 to 57 (KEY_NUM0 to KEY_NUM9); slots 3 and 10
            // above are KEY_POUND (35) and KEY_STAR (42).
            keyCodes[16 + i] = 48 + i;
        }
        keyCodes[27] = -6;
        keyCodes[29] = -7;
        // Code -22 is still reported to the game through its slots if it has any, but it does not
        // by itself set the any-key flag.
        addIgnoredKey( -22 );
        String s;
        for( int j = 1; j < ( s = "" ).length(); j += 2 )
        {
            addIgnoredKey( ( s.charAt( j - 1 ) << 16 ) + s.charAt( j ) );
        }

        // Small plain system font shared by wrapText, drawWrapped and drawChars for measuring and
        // line spacing.
        textFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    /**
     * Appends a code by copying into an array one longer, keeping each code only once.
     */
    private static void addIgnoredKey( int pKeyCode )
    {
        if( ignoredKeys == null )
        {
            ignoredKeys = new int[0];
        }
        boolean found = false;
        for( int i = 0; i < ignoredKeys.length; i++ )
        {
            if( ignoredKeys[i] == pKeyCode )
            {
                found = true;
                break;
            }
        }
        if( !found )
        {
            int grown[] = new int[ignoredKeys.length + 1];
            System.arraycopy( ignoredKeys, 0, grown, 0, ignoredKeys.length );
            grown[ignoredKeys.length] = pKeyCode;
            ignoredKeys = grown;
        }
    }

    /**
     * Swaps the buffers so the state gathered since the last call becomes this frame's view. The
     * new pending buffer keeps only the held bit, so held keys stay held while counts and release
     * marks start again from zero. A key pressed and released within one frame still shows a count
     * of 1 and held for that frame, and is clear in the next.
     */
    public final void updateKeys()
    {
        byte[] states = keyStates;
        keyStates = pendingKeyStates;
        pendingKeyStates = states;
        for( int j = 0; j < KEY_COUNT; j++ )
        {
            pendingKeyStates[j] = ( byte )( keyStates[j] & 0x40 );
            if( ( keyStates[j] & 0x3f ) != 0 )
            {
                keyStates[j] |= 0x40;
            }
        }

        anyKeyPressed = pendingAnyKey;
        pendingAnyKey = false;
    }

    /**
     * Forgets every key from slot 1 up. A key that was held gets 0x80 in the pending buffer, so
     * its next press event is counted again rather than being taken for the same hold.
     */
    public final void clearKeys()
    {
        for( int i = 1; i < KEY_COUNT; i++ )
        {
            if( ( keyStates[i] & 0x40 ) != 0 )
            {
                pendingKeyStates[i] = -128;
            }
            else
            {
                pendingKeyStates[i] = 0;
            }
            keyStates[i] = 0;
        }

        pendingAnyKey = false;
        anyKeyPressed = false;
    }

    /**
     * Mask 63 is the press-count bits: true if the key was pressed at least once during the frame.
     */
    public final boolean wasKeyPressed( byte pKey )
    {
        return testKeyState( pKey, ( byte )63 );
    }

    public final boolean isKeyHeld( byte pKey )
    {
        return testKeyState( pKey, ( byte )64 );
    }

    /**
     * Valid slots run from 1 to KEY_COUNT - 1; anything else gives -1, which getKeyState reads as
     * state 0.
     */
    private int keyIndex( int pKey )
    {
        int index;
        if( pKey == 0 || pKey >= KEY_COUNT || pKey < 0 )
        {
            index = -1;
        }
        else if( pKey < 0 )
        {
            index = 63 - pKey;
        }
        else
        {
            index = pKey;
        }
        return index;
    }

    private boolean testKeyState( byte pKey, byte pMask )
    {
        if( ( getKeyState( pKey ) & pMask ) != 0 )
        {
            return true;
        }
        return false;
    }

    private byte getKeyState( byte pKey )
    {
        int index = keyIndex( pKey );
        byte keyState = 0;
        if( index >= 0 )
        {
            keyState = keyStates[index];
        }
        return keyState;
    }

    /**
     * After recording the key, code -1 starts scrolling up while the first scroll item's y is
     * below 20. Code -2 starts scrolling down while that y is above -(itemCount * itemHeight -
     * 220); for example, 10 items of height 30 allow scrolling down until y reaches -80.
     */
    public final void keyPressed( int pKeyCode )
    {
        int keyCode = mapKeyCode( pKeyCode );
        setKey( keyCode, true );
        super.keyPressed( keyCode );
        if( keyCode == -1 )
        {
            if( ( ( Label )Engine.scrollView.items[0] ).y < 20 )
            {
                Engine.scrollUp = true;
            }
        }
        else if( keyCode == -2 && ( ( Label )Engine.scrollView.items[0] ).y > -( Engine.scrollView.itemCount * Engine.scrollView.itemHeight - 220 ) )
        {
            Engine.scrollDown = true;
        }
    }

    /**
     * Any key release stops scrolling in both directions, not only the scroll keys.
     */
    public final void keyReleased( int pKeyCode )
    {
        int keyCode = mapKeyCode( pKeyCode );
        setKey( keyCode, false );
        super.keyReleased( keyCode );
        Engine.scrollUp = false;
        Engine.scrollDown = false;
    }

    /**
     * Repeats go only to GameCanvas and never reach setKey, so holding a key does not raise its
     * press count.
     */
    public final void keyRepeated( int pKeyCode )
    {
        super.keyRepeated( pKeyCode );
    }

    /**
     * Code 0 is ignored. A press is counted for a slot only when the pending state does not
     * already show it held, so a second press event without a release adds nothing. Every slot
     * mapped to the code is updated, and releases always go through.
     */
    private void setKey( int pKeyCode, boolean pPressed )
    {
        if( pKeyCode != 0 )
        {
            if( pPressed )
            {
                boolean ignored = false;
                if( ignoredKeys != null )
                {
                    for( int l = ignoredKeys.length - 1; l >= 0; l-- )
                    {
                        if( pKeyCode == ignoredKeys[l] )
                        {
                            ignored = true;
                            break;
                        }
                    }

                }
                if( !ignored )
                {
                    pendingAnyKey = true;
                }
            }
            for( int j2 = 1; j2 < KEY_COUNT; j2++ )
            {
                if( keyCodes[j2] == pKeyCode && ( !pPressed || ( pendingKeyStates[j2] & 0x40 ) == 0 ) )
                {
                    updateKey( j2, pPressed );
                }
            }

        }
    }

    private void updateKey( int pIndex, boolean pPressed )
    {
        if( pPressed )
        {
            pendingAnyKey = true;
        }
        // The count stops at 63 so it never spills into the held bit 0x40.
        byte count = ( byte )( pendingKeyStates[pIndex] & 0x3f );
        if( pPressed )
        {
            if( count < 63 )
            {
                count++;
            }
            pendingKeyStates[pIndex] = ( byte )( 0x40 | count );
        }
        else if( ( pendingKeyStates[pIndex] & 0x40 ) != 0 )
        {
            // A release keeps the count (so the frame still sees the press), clears held and sets
            // 0x80; the int constant turns into byte -128 with the count bits added. Releasing a
            // key that was not held changes nothing.
            pendingKeyStates[pIndex] = ( byte )( 0xffffff80 | count );
        }
    }

    private int mapKeyCode( int pKeyCode )
    {
        return pKeyCode;
    }

    /**
     * A null Graphics only marks the next frame for a full repaint. When the view is smaller than
     * the screen, the black borders are painted only on repaint frames, then the origin moves to
     * the view's corner so draw works in view coordinates.
     */
    private void drawFrame( Graphics pGraphics )
    {
        if( pGraphics == null )
        {
            repaintRequested = true;
            return;
        }
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        boolean flag = screenWidth != viewWidth || screenHeight != viewHeight;
        if( flag )
        {
            // fill the borders around a view that is smaller than the screen
            if( repaintFrame )
            {
                // The bottom border rounds up while the top border uses offsetY: a 320-pixel
                // screen with a 301-pixel view gives a top of 9 and a bottom of 10.
                int k1 = ( screenHeight - viewHeight + 1 ) >>> 1;
                pGraphics.setColor( 0xFF000000 );
                if( k1 > 0 )
                {
                    if( offsetY > 0 )
                    {
                        pGraphics.fillRect( 0, 0, screenWidth, offsetY );
                    }
                    pGraphics.fillRect( 0, screenHeight - k1, screenWidth, k1 );
                }
                int l1;
                if( ( l1 = ( screenWidth - viewWidth + 1 ) >>> 1 ) > 0 )
                {
                    if( offsetX > 0 )
                    {
                        pGraphics.fillRect( 0, offsetY, offsetX, viewHeight );
                    }
                    pGraphics.fillRect( screenWidth - l1, offsetY, l1, viewHeight );
                }
            }
            pGraphics.translate( offsetX, offsetY );
        }
        resetClip( pGraphics );
        draw( pGraphics );
    }

    /**
     * Centers a view of the given size on the screen and forces a full repaint so the borders get
     * filled.
     */
    public final void setViewSize( int pPixelWidth, int pPixelHeight )
    {
        repaintRequested = true;
        int width = getScreenWidth();
        int height = getScreenHeight();
        if( pPixelWidth <= 0 )
        {
            pPixelWidth = width;
        }
        if( pPixelHeight <= 0 )
        {
            pPixelHeight = height;
        }
        viewWidth = pPixelWidth;
        viewHeight = pPixelHeight;
        offsetX = width - pPixelWidth;
        offsetY = height - pPixelHeight;
        // Adding one to a negative difference before the arithmetic shift rounds it toward zero:
        // -5 gives -2 instead of -3.
        if( offsetX < 0 )
        {
            offsetX++;
        }
        if( offsetY < 0 )
        {
            offsetY++;
        }
        offsetX >>= 1;
        offsetY >>= 1;
    }

    /**
     * Clips in view coordinates, since drawFrame has already moved the origin to the view's
     * corner.
     */
    public final void resetClip( Graphics pGraphics )
    {
        pGraphics.setClip( 0, 0, viewWidth, viewHeight );
    }

    /**
     * Only when the view is offset on screen, the rectangle is clamped into the view so drawing
     * cannot spill over the borders; for example, x -10 with width 50 becomes x 0 with width 40.
     */
    public final void setClipRegion( Graphics pGraphics, int pX, int pY, int pWidth, int pHeight )
    {
        if( ( offsetX | offsetY ) != 0 )
        {
            if( pX < 0 )
            {
                pWidth += pX;
                pX = 0;
            }
            int overflowX;
            if( ( overflowX = pX + pWidth - viewWidth ) > 0 )
            {
                pWidth -= overflowX;
            }
            if( pY < 0 )
            {
                pHeight += pY;
                pY = 0;
            }
            int overflowY;
            if( ( overflowY = pY + pHeight - viewHeight ) > 0 )
            {
                pHeight -= overflowY;
            }
        }
        pGraphics.setClip( pX, pY, pWidth, pHeight );
    }

    /**
     * Returns the static size, fixed at 240 by 320 in the static initializer and not changed by
     * sizeChanged.
     */
    public final int getScreenWidth()
    {
        return screenWidth;
    }

    public final int getScreenHeight()
    {
        return screenHeight;
    }

    public final void requestRepaint()
    {
        repaintRequested = true;
    }

    public static int screenWidth;
    public static int screenHeight;

    static
    {
        screenWidth = 240;
        screenHeight = 320;
    }

    /**
     * Public and not final, so subclasses can override it. Signal 3 shuts down once: it sets state
     * 4, sleeps so the loop can see it, shuts the task down and tells the MIDlet it is destroyed.
     * Signals 0, 1 and 2 force a full repaint, reset frame timing so the gap is not counted as
     * frame time, and clear all keys.
     */
    public void onAppState( int pSignal )
    {
        if( pSignal == 3 )
        {
            if( state == 4 )
            {
                return;
            }
            state = 4;
            loopThread = null;
            sleep( 500L );
            Thread.yield();
            if( task != null )
            {
                task.shutdown();
            }
            midlet.notifyDestroyed();
        }
        if( pSignal == 0 || pSignal == 1 || pSignal == 2 )
        {
            repaintRequested = true;
            resetFrameTiming = true;
            clearKeys();
        }
    }

    public final void hideNotify()
    {
        changeState( 1 );
    }

    /**
     * Lifting state to 2 releases run's startup wait; the changeState call before it does nothing
     * until the loop has reached state 3.
     */
    public final void showNotify()
    {
        changeState( 2 );
        if( state < 2 )
        {
            state = 2;
        }
    }

    /**
     * Once state is 4, every signal is ignored. Signal 1 (from hideNotify) and signal 2 (from
     * showNotify) are queued only while the loop runs, with a timestamp, and signal 1 also stops
     * playback at once on the calling thread. Other signals go straight to onAppState.
     */
    public final void changeState( int pSignal )
    {
        if( state == 4 )
        {
            return;
        }
        if( pSignal == 3 )
        {
            onAppState( pSignal );
            return;
        }
        if( pSignal == 1 || pSignal == 2 )
        {
            if( state != 3 )
            {
                return;
            }
            else
            {
                if( pSignal == 1 && task != null )
                {
                    task.stopPlayback( -1 );
                }
                pendingState = pSignal;
                stateChangeTime = System.currentTimeMillis();
            }
        }
        else
        {
            onAppState( pSignal );
        }
    }

    /**
     * Called by run before each frame to handle a queued signal. It sends the hide signal once,
     * clears a queued hide, and for a queued show waits until the canvas is shown before
     * delivering 2 and then 5. A hide arriving during the wait replaces the pending value, and the
     * outer loop handles that next.
     */
    private void runStateLoop()
    {
        while( pendingState != -1 )
        {
            if( lastSignal != 1 )
            {
                onAppState( 1 );
                lastSignal = 1;
            }

            if( pendingState == 1 )
            {
                pendingState = -1;
            }

            while( pendingState == 2 && !isShown() )
            {
                sleep( 50L );
            }
            while( pendingState == 2 && isShown() )
            {
                int timePassed;
                // wait until the canvas has been visible for a while before resuming
                if( ( timePassed = ( int )( System.currentTimeMillis() - stateChangeTime ) ) < 750 )
                {
                    // Checks four times a second, so resume arrives between 750 and about 1000 ms
                    // after showNotify.
                    sleep( 250L );
                    continue;
                }
                if( pendingState == 2 )
                {
                    pendingState = -1;
                    if( task != null )
                    {
                        task.stopPlayback( -1 );
                    }
                    onAppState( 2 );
                    lastSignal = 2;
                    onAppState( 5 );
                }
            }
        }
    }

    public final boolean openUrl( String pUrl )
    {
        return requestPlatform( pUrl );
    }

    /**
     * Stops playback before handing the URL to the platform. When platformRequest returns true,
     * meaning the MIDlet must exit before the request is served, the game shuts down through
     * signal 3. The method returns false only when the request throws.
     */
    public final boolean requestPlatform( String pUrl )
    {
        boolean flag = true;
        if( task != null )
        {
            task.stopPlayback( -1 );
        }
        try
        {
            if( midlet.platformRequest( pUrl ) )
            {
                changeState( 3 );
            }
        }
        catch( Throwable throwable )
        {
            flag = false;
        }
        return flag;
    }

    /**
     * Only forces a full repaint; the static screen size is left as it is.
     */
    public final void sizeChanged( int pNewWidth, int pNewHeight )
    {
        requestRepaint();
    }

    /**
     * Loop thread body. Each shown frame goes through runStateLoop, frame timing, the optional
     * timer, clearPendingData, update, the task, and then drawing and flushing. state is checked
     * after update and after the task because either can start shutdown.
     */
    public final void run()
    {
        state = 1;
        while( state == 1 )
        {
            sleep( 50L );
        }
        state = 3;
        onAppState( 0 );
        while( state != 4 )
        {
            runStateLoop();
            if( isShown() )
            {
                long currentTimeMillis = System.currentTimeMillis();
                if( resetFrameTiming )
                {
                    resetFrameTiming = false;
                    frameTime = targetFrameTime;
                }
                else
                {
                    int timePassed;
                    // A gap longer than maxFrameTime, or a negative one after a clock change,
                    // counts as maxFrameTime.
                    if( ( timePassed = ( int )( currentTimeMillis - lastFrameTime ) ) > maxFrameTime || timePassed < 0 )
                    {
                        timePassed = maxFrameTime;
                    }
                    frameTime = timePassed;
                    // A short frame is raised to the target, and lastFrameTime moves ahead by the
                    // same amount so the sleep is not counted again next frame. For example, with
                    // a target of 40 and 25 ms elapsed: frameTime becomes 40, the sleep is 15, and
                    // lastFrameTime is now + 15. The sleep is never under 10 ms.
                    if( frameTime < targetFrameTime )
                    {
                        int sleepTime;
                        if( ( sleepTime = targetFrameTime - frameTime ) < 10 )
                        {
                            sleepTime = 10;
                        }
                        int catchUp = targetFrameTime - frameTime;
                        frameTime += catchUp;
                        currentTimeMillis += catchUp;
                        sleep( sleepTime );
                    }
                }
                lastFrameTime = currentTimeMillis;
                if( timerEnabled )
                {
                    updateTimer();
                }
                clearPendingData();
                update();
                if( state == 4 )
                {
                    return;
                }
                if( task != null && isShown() )
                {
                    task.run();
                }
                if( state == 4 )
                {
                    return;
                }
                if( isShown() )
                {
                    // Takes the repaint request once per frame, so border painting in drawFrame
                    // happens only on the frame that takes it, and a request made during drawing
                    // waits for the next frame.
                    repaintFrame = repaintRequested;
                    repaintRequested = false;
                    drawFrame( getGraphics() );
                    flushGraphics();
                }
            }
            else
            {
                // While hidden the loop idles at 100 ms steps, and timing resets so the first
                // frame after showing is not treated as a long one.
                sleep( 100L );
                resetFrameTiming = true;
            }
            Thread.yield();
        }
        if( state == 4 )
        {
            current = null;
        }
    }

    /**
     * Greedy wrap by character width, with no word breaks. When a character would overflow a
     * non-empty line, that line is closed and the same character starts the next one, so a
     * character wider than the limit still gets its own line. With 8-pixel characters and a limit
     * of 20, "abcd" gives "ab" and "cd"; empty text gives no lines.
     */
    public static final String[] wrapText( String pText, int pLineWidth )
    {
        Vector strings = new Vector();
        int currentOffset = 0;
        StringBuffer buffer = new StringBuffer();
        int lineWidth = 0;
        while( currentOffset < pText.length() )
        {
            if( ( lineWidth += textFont.charWidth( pText.charAt( currentOffset ) ) ) > pLineWidth && buffer.length() > 0 )
            {
                strings.addElement( buffer.toString() );
                lineWidth = 0;
                buffer = new StringBuffer();
                continue;
            }
            buffer.append( pText.charAt( currentOffset ) );
            currentOffset++;
        }
        if( currentOffset >= pText.length() && buffer.length() > 0 )
        {
            strings.addElement( buffer.toString() );
        }
        String lines[] = new String[strings.size()];
        for( int lineIndex = 0; lineIndex < strings.size(); lineIndex++ )
        {
            lines[lineIndex] = ( String )strings.elementAt( lineIndex );
        }

        return lines;
    }

    /**
     * Cleared once per frame by clearPendingData under the lock.
     */
    private volatile byte[] pendingData;
    private volatile boolean hasPendingData;
    private String[] wrappedText = null;
    private String[] wrappedLines = null;
    private static Renderer renderer;
    public static GameLoopCanvas current;
    public static Thread loopThread;//it's the game's loop thread
    /**
     * Lifecycle value shared by both threads: 0 constructing, 1 thread started, 2 shown, 3
     * looping, 4 shut down.
     */
    private static volatile byte state;
    private long lastFrameTime;
    public MIDlet midlet;//it's the midlet.
    /**
     * Used through stopPlayback, run and shutdown; run calls it each shown frame after update when
     * it is set.
     */
    public MidiPlayer task;
    private Object lock;
    private boolean soundEnabledInit;
    public boolean soundEnabled;
    /**
     * Milliseconds left in the repeating 2000 ms countdown kept by updateTimer.
     */
    private long timerRemaining;
    private boolean timerEnabled;
    private byte stringBytes[];//Strings
    private char stringOffsets[];
    private String strings[];
    private byte fontStyles[];
    private ImageSprite glyphs[];
    private char charBuffer[];
    private Font font;//Text font
    private DataInputStream bitStream;
    private int currentByte;
    private int bitsLeft;
    private static final int KEY_COUNT = 64;

    // per key: low 6 bits press count, 0x40 held, 0x80 released
    private byte[] keyStates;
    /**
     * Written by the key event callbacks and swapped with keyStates in updateKeys, so the two
     * buffers change roles every frame.
     */
    private byte[] pendingKeyStates;

    /**
     * Set by any press not on the ignored list, or by any mapped slot's press, and moved into
     * anyKeyPressed once per frame by updateKeys.
     */
    private boolean pendingAnyKey;

    public boolean anyKeyPressed;

    /**
     * Codes that do not set the any-key flag by themselves; built by addIgnoredKey in the static
     * initializer.
     */
    private static int[] ignoredKeys;

    public int frameTime;
    public int targetFrameTime;
    public int maxFrameTime;
    private boolean resetFrameTiming;
    public int viewWidth;
    public int viewHeight;
    /**
     * Position of the view's top-left corner on screen; both are zero when the view fills the
     * screen.
     */
    private int offsetX;
    private int offsetY;
    private volatile int pendingState;//state change waiting to be handled by the loop
    public volatile boolean repaintFrame;
    /**
     * Set from any thread to ask for a full repaint; run moves it into repaintFrame once per
     * frame.
     */
    private volatile boolean repaintRequested;
    private volatile long stateChangeTime;
    /**
     * Last hide (1) or show (2) signal delivered by runStateLoop, which keeps a hide from being
     * sent twice in a row.
     */
    private int lastSignal;

    public static Font textFont;

}
