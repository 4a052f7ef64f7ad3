/*
 * JavaPOS LineDisplay service that keeps a rows-by-columns character buffer, Text, standing for
 * what the display shows. displayText and displayTextAt write into that buffer with wrapping and
 * scrolling, then sendDataToDisplay sends the whole buffer through controller.lDDirectIO in one
 * call. open runs the base open, then sets the capabilities and sets rows and columns to
 * LD_NUM_ROWS and LD_NUM_COLUMNS, blanking the buffer. Until then rows and columns are 0, so the
 * buffer loops touch no cell. Most of the other setters only store a value, and nothing reaches
 * the device through them.
 */
package elderex.jpos.services;

import elderex.jpos.controller.Controller;
import elderex.jpos.helper.Data;
import elderex.jpos.helper.ElderexEcrDefine;

import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService19;

public class ElderexLineDisplayService extends ElderexLineDisplayBaseServices implements
    ElderexEcrDefine,
    LineDisplayService19, LineDisplayConst {
  /**
   * Stores the controller that the base class calls and zeroes the geometry, so text operations
   * before open change nothing.
   */
  public ElderexLineDisplayService(Controller controller) {
    this.controller = controller;

    this.characterSet = 0;
    this.characterSetList = "";
    this.columns = 0;
    this.currentWindow = 0;
    this.cursorColumn = 0;
    this.cursorRow = 0;
    this.cursorUpdate = false;
    this.deviceBrightness = 0;
    this.deviceColumns = 0;
    this.deviceDescriptors = 0;
    this.deviceRows = 0;
    this.deviceWindows = 0;
    this.interCharacterWait = 0;
    this.marqueeFormat = 0;
    this.marqueeRepeatWait = 0;
    this.marqueeType = 0;
    this.marqueeUnitWait = 0;
    this.rows = 0;
  }

  public void clearDescriptors() throws JposException {
    throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
  }

  /**
   * Blanks the local buffer and cursor, then sends an empty Data to the controller rather than the
   * blank buffer.
   */
  public void clearText() throws JposException {

    int[] pError = new int[1];
    InternalClearText();

    Data data = new Data(new char[0]);
    controller.lDDirectIO(pError, data);
}

   /**
    * Fills the rows-by-columns area with spaces and puts the cursor at 0,0 without sending
    * anything to the device.
    */
   public void InternalClearText() throws JposException {
     for(int i=0;i<rows;i++)
       for(int j=0;j<columns;j++)
           Text[i][j] = ' ';
         cursorRow = 0;
         cursorColumn = 0;
   }


  void SetDescriptor(int descriptor, int attribute) throws JposException {
  }
  void ClearDescriptors() throws JposException {
  }
  void ScrollText(int direction, int units) {
  }

  public void createWindow(int viewportRow, int viewportColumn,
                           int viewportHeight, int viewportWidth, int windowHeight,
                           int windowWidth) throws JposException {
    throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
  }

  public void destroyWindow() throws JposException {
    throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
  }

  /**
   * Wrapping is lazy: after a write at the last column the cursor rests at columns, and the next
   * character moves to column 0 of the next row. When that row equals rows, the buffer scrolls up
   * and the cursor stays on the last row. With 2 rows of 3 columns from 0,0, "ABCDEFG" fills ABC
   * and DEF, then G scrolls, leaving rows DEF and "G  ". The cursor must start with row below rows
   * and column at most columns, since they index Text directly.
   */
  public void displayText(String data, int attribute) throws JposException {

    for(int i=0; i<data.length(); i++){

    // A newline pads the rest of the row with blanks (after a full row there is none) and leaves
    // cursorColumn equal to columns, so the next character wraps; the newline itself is not
    // stored. With 16 columns, "AB\nC" puts A and B at 0 and 1 on row 0, blanks at 2 to 15, and
    // C at column 0 of row 1.
    if(data.charAt(i) == '\n')
    {
      while(cursorColumn < columns) {
        Text[this.cursorRow][this.cursorColumn++] = ' ';

      }
      continue;
   }
      // A full row lets the character fall through to the wrap branch below.
      if(cursorColumn < columns) {

          Text[this.cursorRow][this.cursorColumn++] = data.charAt(i);
        }
      else
      {
        this.cursorColumn = 0;
        if(++cursorRow == rows) {

         InternalScrolling();
          this.cursorRow--;

          }

         Text[this.cursorRow][this.cursorColumn++] = data.charAt(i);
        }

      }
    // The full buffer is sent once per call, after every character has been placed.
    sendDataToDisplay();
  }

  /**
   * Copies each row up by one and blanks the last, so row 0 is lost; with a single row only the
   * blanking runs.
   */
  public void InternalScrolling() {

    for(int i=0;i<rows-1;i++)
      for(int j=0; j<columns; j++)
         Text[i][j]=Text[i+1][j];

       for(int j=0;j<columns;j++)
     Text[rows-1][j] = ' ';

  }


  /**
   * Rows are joined in order with no separator, so the controller receives rows times columns
   * characters. The 2-by-3 buffer DEF and "G  " is sent as "DEFG  ". The controller's result is
   * returned as is.
   */
  public long sendDataToDisplay() {

    int[] pError=new int[1];
    String dataToSend="";
    for(int i=0;i<rows;i++)

       for(int j=0; j<columns; j++) {
               dataToSend += this.Text[i][j];
       }

    return this.controller.lDDirectIO(pError, new Data(dataToSend.toCharArray()));
  }

  public void setBitmap(int bitmapNumber, String fileName, int width,
                        int alignmentX,
                        int alignmentY) throws JposException {
    throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
  }

  /**
   * The row and column are stored unchecked and then used by displayText as buffer indexes, so
   * they must satisfy its cursor bounds.
   */
  public void displayTextAt(int row, int column,
                            String data, int attribute) throws
      JposException {
    setCursorRow(row);
    setCursorColumn(column);
    displayText(data, attribute);
  }

  /**
   * Capability and property fields that open sets. Their setters below only store values.
   */
  private int capBlink;
  private boolean capBrightness;
  private int capCharacterSet;
  private boolean capDescriptors;
  private boolean capHMarquee;
  private boolean capICharWait;
  private boolean capVMarquee;
  private int characterSet;
  private String characterSetList;
  private int columns;
  private int currentWindow;
  private int cursorColumn;
  private int cursorRow;
  private boolean cursorUpdate;
  private int deviceBrightness;
  private int deviceColumns;
  private int deviceDescriptors;
  private int deviceRows;
  private int deviceWindows;
  private int interCharacterWait;
  private int marqueeFormat;
  private int marqueeRepeatWait;
  private int marqueeType;
  private int marqueeUnitWait;
  private int rows;
  /**
   * Allocated at full device size; rows and columns mark the part in use, which after open is all
   * of it.
   */
  private char[][] Text = new char[LD_NUM_ROWS][LD_NUM_COLUMNS];
   public int getCapBlink() throws JposException {
     return capBlink;
   }

   public boolean getCapBrightness() throws JposException {
     return capBrightness;
   }

   public int getCapCharacterSet() throws JposException {
     return capCharacterSet;
   }

   public boolean getCapDescriptors() throws JposException {
     return capDescriptors;
   }

   public boolean getCapHMarquee() throws JposException {
     return capHMarquee;
   }

   public boolean getCapICharWait() throws JposException {
     return capICharWait;
   }

   public boolean getCapVMarquee() throws JposException {
     return capVMarquee;
   }

   public int getCharacterSet() throws JposException {
     return characterSet;
   }

   public String getCharacterSetList() throws JposException {
     return characterSetList;
   }

   public int getColumns() throws JposException {
     return columns;
   }

   public int getCurrentWindow() throws JposException {
     return currentWindow;
   }

   public int getCursorColumn() throws JposException {
     return cursorColumn;
   }

   public int getCursorRow() throws JposException {
     return cursorRow;
   }

   public boolean getCursorUpdate() throws JposException {
     return cursorUpdate;
   }

   public int getDeviceBrightness() throws JposException {
     return deviceBrightness;
   }

   public int getDeviceColumns() throws JposException {
     return deviceColumns;
   }

   public int getDeviceDescriptors() throws JposException {
     return deviceDescriptors;
   }

   public int getDeviceRows() throws JposException {
     return deviceRows;
   }

   public int getDeviceWindows() throws JposException {
     return deviceWindows;
   }

   public int getInterCharacterWait() throws JposException {
     return interCharacterWait;
   }

   public int getMarqueeFormat() throws JposException {
     return marqueeFormat;
   }

   public int getMarqueeRepeatWait() throws JposException {
     return marqueeRepeatWait;
   }

   public int getMarqueeType() throws JposException {
     return marqueeType;
   }

   public int getMarqueeUnitWait() throws JposException {
     return marqueeUnitWait;
   }

   public int getRows() throws JposException {
     return rows;
   }

   public void refreshWindow(int arg) throws JposException {
     throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );    
   }

   public void scrollText(int direction, int units) throws JposException {
     throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
   }

   public void setBlinkRate(int blinkRate) throws JposException {
     this.blinkRate = blinkRate;
   }

   public void setCharacterSet(int arg) throws JposException {
     this.characterSet=arg;
   }

   public void setCurrentWindow(int arg) throws JposException {
     this.currentWindow=arg;
   }

   /**
    * Stored without range checks; displayText uses this value as a column index into Text.
    */
   public void setCursorColumn(int arg) throws JposException {
     this.cursorColumn=arg;
   }

   /**
    * Stored without range checks; displayText uses this value as a row index into Text.
    */
   public void setCursorRow(int arg) throws JposException {
     this.cursorRow=arg;
   }

   public void setCursorUpdate(boolean arg) throws JposException {
     this.cursorUpdate=arg;
   }

   public void setDescriptor(int descriptor, int attribute) throws
       JposException {
     throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
   }

   public void setDeviceBrightness(int arg) throws JposException {
     this.deviceBrightness=arg;
   }

   public void setInterCharacterWait(int arg) throws JposException {
     this.interCharacterWait=arg;
   }

   public void setMapCharacterSet(boolean arg) throws JposException {
     this.mapCharacterSet=arg;
   }

   public void setMarqueeFormat(int arg) throws JposException {
     this.marqueeFormat=arg;
   }

   public void setMarqueeRepeatWait(int arg) throws JposException {
     this.marqueeRepeatWait=arg;
   }

   public void setMarqueeType(int arg) throws JposException {
     this.marqueeType=arg;
   }

   public void setMarqueeUnitWait(int arg) throws JposException {
     this.marqueeUnitWait=arg;
   }

   /**
    * super.open runs first, so if it throws, none of the fields below change. The geometry then
    * matches the device size and the buffer is blanked locally, with nothing sent.
    */
   public void open (String logicalName, EventCallbacks callbacks)
    throws JposException {
    super.open(logicalName, callbacks);
    this.capBlink = 0;
    this.capBrightness = false;
    this.capCharacterSet = DISP_CCS_ALPHA;
    this.capDescriptors = false;
    this.capHMarquee = false;
    this.capICharWait = false;
    this.capVMarquee = false;
    this.deviceWindows = 0;
    this.deviceRows = LD_NUM_ROWS;
    this.deviceColumns = LD_NUM_COLUMNS;
    this.deviceDescriptors = 0;
    this.deviceBrightness = 100;
    this.characterSet = DISP_CS_ANSI;
    this.characterSetList = "101,850,858,999";
    this.currentWindow = 0;
    this.rows = LD_NUM_ROWS;
    this.columns = LD_NUM_COLUMNS;
    InternalClearText();
    this.cursorUpdate = false;
    this.marqueeType = 0;
    this.marqueeFormat = 0;
    this.marqueeUnitWait = 0;
    this.marqueeRepeatWait = 0;
    this.interCharacterWait = 0;

    this.capBitmap = false;
    this.capBlinkRate = false;
    this.capCursorType = 0;
    this.capCustomGlyph = false;
    this.capMapCharacterSet = false;
    this.capReadBack = 0;
    this.capReverse = 0;
    this.capScreenMode = false;
    this.blinkRate = 0;
    this.cursorType = 0;
    this.customGlyphList = "";
    this.glyphHeight = 0;
    this.glyphWidth = 0;
    this.mapCharacterSet = false;
    this.maximumX = 0;
    this.maximumY = 0;
    this.screenMode = 0;
    this.screenModeList = "";
  }

  public void displayBitmap(String fileName, int width, int alignmentX,
                            int alignmentY) throws JposException {
    throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
  }

  /**
   * Properties added by later LineDisplay interface versions; open sets each to false, zero or an
   * empty string.
   */
  private boolean capBitmap;
  private boolean capBlinkRate;
  private int capCursorType;
  private boolean capCustomGlyph;
  private boolean capMapCharacterSet;
  private int capReadBack;
  private int capReverse;
  private boolean capScreenMode;
  private int blinkRate;
  private int cursorType;
  private String customGlyphList;
  private int glyphHeight;
  private int glyphWidth;
  private boolean mapCharacterSet;
  private int maximumX;
  private int maximumY;
  private int screenMode;
  private String screenModeList;

  public boolean getCapBitmap() throws JposException {
    return capBitmap;
  }

  public boolean getCapMapCharacterSet() throws JposException {
    return capMapCharacterSet;
   }

  /**
   * Returns the base class field, which the base open sets to JPOS_PR_STANDARD.
   */
  public int getCapPowerReporting() throws JposException {
    return capPowerReporting;
   }

  public boolean getCapScreenMode() throws JposException {
    return capScreenMode;
   }

  public boolean getMapCharacterSet() throws JposException {
    return mapCharacterSet;
  }

  public int getMaximumX() throws JposException {
    return maximumX;
  }

  public int getMaximumY() throws JposException {
    return maximumY;
  }

  public int getScreenMode() throws JposException {
    return screenMode;
  }

  public String getScreenModeList() throws JposException {
    return screenModeList;
  }

  public void setScreenMode(int arg) throws JposException {
    this.screenMode=arg;
  }

  public void defineGlyph(int glyphCode, byte[] image) throws JposException {
    throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
   }

  public int getBlinkRate() throws JposException {
    return blinkRate;
   }

  public boolean getCapBlinkRate() throws JposException {
    return capBlinkRate;
  }

  public int getCapCursorType() throws JposException {
    return capCursorType;
  }

  public boolean getCapCustomGlyph() throws JposException {
    return capCustomGlyph;
  }

  public int getCapReadBack() throws JposException {
    return capReadBack;
   }

  public int getCapReverse() throws JposException {
    return capReverse;
  }

  public int getCursorType() throws JposException {
    return cursorType;
  }

  public java.lang.String getCustomGlyphList() throws JposException {
    return customGlyphList;
  }

  public int getGlyphHeight() throws JposException {
    return glyphHeight;
  }

  public int getGlyphWidth() throws JposException {
    return glyphWidth;
  }

  public void readCharacterAtCursor(int[] glyphs) throws JposException {
    throwException( JPOS_E_FAILURE, "Not implemented" , "setPOSID" );
   }

  public void setCursorType(int arg) throws JposException {
    this.cursorType=arg;
  }
}
