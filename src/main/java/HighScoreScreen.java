/*
 * Keeps three high-score tables of nine rows each in parallel arrays indexed by table and row, and
 * stores each table in its own RMS record store named "HS" plus the table number. loadScores and
 * saveScores act only on the table in tableIndex, so the constructor sets tableIndex before each
 * load and returns it to 0 afterwards. submitScore inserts a qualifying score and sets mode 0, in
 * which handleKey builds the name letter by letter from LetterWheel. The left soft key then saves
 * the table and sets mode 2, where paint draws the table and the keys scroll rows or switch
 * tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScoreScreen
{
   public Font font=null;
   private Widget menu=null;
   private StringBuffer entryBuffer=new StringBuffer();
   private StringBuffer noteBuffer=new StringBuffer();
   /**
    * blinkTick steps 2, 1, 0, -1, -2 and back to 2 on each name-entry paint; the cursor shows only
    * while it is above 0, so 2 frames in every 5.
    */
   private int blinkTick=2, cursorIndex, selectedRow, boxHeight;
   /**
    * mode 0 or 1 is name entry and mode 2 is the table view; for any other value paint draws
    * nothing and handleKey ignores keys.
    */
   public int mode, tableIndex;
   private int screenWidth, screenHeight, originX, originY, clipWidth, clipHeight, boxWidth, tableCount, lineHeight;
   public int textY, boxY;
   private int tableTop, bottomY;
   private int textX, boxX, textColor;
   private boolean leftHeld, rightHeld;
   private static int MAXTABLES=3;
   private static int MAXENTRIES=9;
   private static int MINENTRIES=3;
   /**
    * Parallel per-table arrays where row 0 holds the highest score; ranks holds the number shown
    * beside a row, or -1 for none.
    */
   private int[][] rankValues=null;
   private int[][] ranks=null;
   /**
    * filled is true only for rows that hold a submitted score; the seeded default rows stay
    * unfilled.
    */
   private boolean[][] filled=null;
   private boolean[][] locked=null;
   private String[][] names=null;
   private String[][] notes=null;
   private int[][] scores=null;
   private String lastName="";
   /**
    * A value of -1 means no record id is known yet, so saveScores adds a new record instead of
    * overwriting one.
    */
   private int[] recordIds=null;
   private String pendingKey=null;
   private int scrollOffset=0;
   
   /**
    * Counts the filled rows of the current table by scanning all nine rows.
    */
   private int countFilled()
   {
      int count;
      count=0;
      
      int i;
      for(i=HighScoreScreen.MAXENTRIES-1;i>=0;--i)
         if(filled[tableIndex][i])
            ++count;
      
      return(count);
   }
   
/**
 * Can post current score ?.
 */
   public final boolean canPost(int score)
   {
      // While fewer than MINENTRIES rows are filled, any positive score may post even if it is
      // below every default; with table 0 empty, a score of 500 passes although its lowest row
      // holds 1100.
      if((scores[tableIndex][HighScoreScreen.MAXENTRIES-1]>=score)&&(countFilled()>=HighScoreScreen.MINENTRIES))
         return(false);
      if(score<=0)
         return(false);
      return(true);
   }
   
   public HighScoreScreen(String title, Widget menuWidget, Font textFont, int x, int y, int width, int height)
   {
      Log.log("ScorePosting - in");
      menu=menuWidget;
      font=textFont;
      mode=2;
      tableCount=3;
      originX=x;
      originY=y;
      clipWidth=width;
      clipHeight=height;
      pendingKey="";
      
      recordIds=new int[HighScoreScreen.MAXTABLES];
      
      rankValues=new int[HighScoreScreen.MAXTABLES][HighScoreScreen.MAXENTRIES];
      ranks=new int[HighScoreScreen.MAXTABLES][HighScoreScreen.MAXENTRIES];
      filled=new boolean[HighScoreScreen.MAXTABLES][HighScoreScreen.MAXENTRIES];
      locked=new boolean[HighScoreScreen.MAXTABLES][HighScoreScreen.MAXENTRIES];
      names=new String[HighScoreScreen.MAXTABLES][HighScoreScreen.MAXENTRIES];
      notes=new String[HighScoreScreen.MAXTABLES][HighScoreScreen.MAXENTRIES];
      scores=new int[HighScoreScreen.MAXTABLES][HighScoreScreen.MAXENTRIES];
      
      int i, j;
      for(i=0;i<HighScoreScreen.MAXTABLES;++i)
      {
         recordIds[i]=-1;
         
         for(j=0;j<HighScoreScreen.MAXENTRIES;++j)
         {
            rankValues[i][j]=-1;
            ranks[i][j]=(j+1);
            names[i][j]="PLAYER";
            notes[i][j]="";
            // Default scores fall by 1000 per row and differ by 100 per table, so table 0 runs
            // from 9100 down to 1100 and table 2 from 9300 down to 1300.
            scores[i][j]=((HighScoreScreen.MAXENTRIES-j)*1000)+((i+1)*100);
            
            filled[i][j]=false;
            locked[i][j]=true;
         }
      }
      
      // The first load uses the initial tableIndex of 0.
      loadScores();
      for(i=1;i<HighScoreScreen.MAXTABLES;++i)
      {
         tableIndex=i;
         loadScores();
      }
      tableIndex=0;
      
      screenWidth=GameLayout.screenWidth;
      screenHeight=GameLayout.screenHeight;
      boxHeight=(font.getHeight()+6);
      lineHeight=(font.getHeight()+6);
      
      boxX=10;
      textX=boxX;
      // The label sits at the top, the input box one font height below it, and the table starts
      // below the box.
      setTextY(0);
      setTableTop(boxY+6+font.getHeight()+3);
      
      // When there is room under the table, the label and box move down one line and the table
      // moves down two.
      if((bottomY+6+font.getHeight())<(screenHeight-lineHeight))
      {
         setTextY(lineHeight);
         setTableTop(tableTop+(lineHeight<<1));
      }
      
      textColor=0x12D31;
      
      boxWidth=(screenWidth-20);
      
      font.getHeight();
      font.stringWidth("X");
      
       LetterWheel.init(clipWidth, font);
       Log.log("ScorePosting - out");
   }
   
   /**
    * Refills the tables with smaller defaults, such as 190 down to 110 for table 0, saves the
    * current table, and then deletes every store.
    */
   public final void resetScores()
   {
      int i, j;
      for(i=0;i<tableCount;++i)
      {
         for(j=0;j<HighScoreScreen.MAXENTRIES;++j)
         {
            rankValues[i][j]=-1;
            ranks[i][j]=(j+1);
            names[i][j]="PLAYER";
            notes[i][j]="";
            scores[i][j]=((HighScoreScreen.MAXENTRIES-j)*10)+((i+1)*100);
            filled[i][j]=false;
            locked[i][j]=true;
         }
      }
      saveScores();
      try
      {
         // The try encloses the whole loop, so the first failing delete, such as a store that does
         // not exist, stops it and leaves the later record ids unchanged.
         for(i=0;i<MAXTABLES;++i)
         {
            RecordStore.deleteRecordStore("HS"+i);
            recordIds[i]=-1;
         }
      }
      catch(Exception e)
      {
      }
   }
   
   public final void submitScore(int score)
   {
      if(canPost(score))
      {
         int i;
         mode=0;
         String name=lastName;
         String note;
         note="";
         
         // With few filled rows the default rows can outrank the score, so the index found here is
         // computed again below.
         int inserted=findInsertIndex(score);
         int filledCount=countFilled();
         // With fewer than MINENTRIES filled, the lowest unfilled row is removed and the rows
         // under it move up, and the last score is set to 0. Because canPost requires a positive
         // score, it then lands at row 8 at the latest. Example: table 0 empty and a score of 500
         // gives i=8, no shift, and insertion at row 8.
         if(filledCount<MINENTRIES)
         {
            for(i=HighScoreScreen.MAXENTRIES-1;(filled[tableIndex][i]);--i);
            for(;i<HighScoreScreen.MAXENTRIES-1;++i)
            {
               rankValues[tableIndex][i]=rankValues[tableIndex][i+1];
               ranks[tableIndex][i]=-1;
               names[tableIndex][i]=names[tableIndex][i+1];
               notes[tableIndex][i]=notes[tableIndex][i+1];
               scores[tableIndex][i]=scores[tableIndex][i+1];
               filled[tableIndex][i]=filled[tableIndex][i+1];
               locked[tableIndex][i]=locked[tableIndex][i+1];
            }
            scores[tableIndex][HighScoreScreen.MAXENTRIES-1]=0;
            
            inserted=findInsertIndex(score);
         }
         if(inserted!=-1)
         {
            // Rows from the insert point down move one place lower, and the old last row is
            // dropped.
            for(i=HighScoreScreen.MAXENTRIES-2;i>=inserted;--i)
            {
               rankValues[tableIndex][i+1]=rankValues[tableIndex][i];
               ranks[tableIndex][i+1]=ranks[tableIndex][i];
               names[tableIndex][i+1]=names[tableIndex][i];
               notes[tableIndex][i+1]=notes[tableIndex][i];
               scores[tableIndex][i+1]=scores[tableIndex][i];
               filled[tableIndex][i+1]=filled[tableIndex][i];
               locked[tableIndex][i+1]=locked[tableIndex][i];
            }
         
            rankValues[tableIndex][inserted]=-1;
            ranks[tableIndex][inserted]=(inserted+1);
            names[tableIndex][inserted]=name;
            notes[tableIndex][inserted]=note;
            scores[tableIndex][inserted]=score;
            filled[tableIndex][inserted]=true;
            locked[tableIndex][inserted]=false;
            
            // The new row becomes the selected row, which is the row name entry edits and the
            // table view scrolls to.
            selectedRow=inserted;
         
            // filled entries at the bottom of the table that follow no empty entry lose their rank number
            boolean emptySeen=false;
            // Only rows 6 to 8 can lose their number. After a first submission lands in row 8, the
            // scan starts there with no empty row seen, so row 8 gets -1 while rows 7 and 6 keep 8
            // and 7.
            for(i=HighScoreScreen.MAXENTRIES-1;i>=0;--i)
            {
               if(!(((i>=(6))&&(!emptySeen))&&filled[tableIndex][i]))
                  ranks[tableIndex][i]=i+1;
               else
                  ranks[tableIndex][i]=-1;
               if(!filled[tableIndex][i])
                  emptySeen=true;
            }
         }
         
         // The buffer starts with the name in the selected row, which for a new row is the last
         // name entered, and the cursor starts at its end.
         name=names[tableIndex][selectedRow];
         note=notes[tableIndex][selectedRow];
         entryBuffer=new StringBuffer(name);
         noteBuffer=new StringBuffer(note);
         scrollOffset=0;
         cursorIndex=entryBuffer.length();
      }
   }
   
/**
 * Draw scores to the screen.
 * @param g Graphics handle
 */
   public final void paint(Graphics g)
   {
      switch(mode)
      {
         case 0:
         case 1:
         if(blinkTick>-2)
            --blinkTick;
         else
            blinkTick=2;
         menu.draw(g);
         // The entry label, box and letter wheel are drawn only after the menu reports it is done.
         if(menu.isDone())
         {
            final int xMargin=3;
            final int yMargin=3;
            g.setFont(font);

            g.setColor(textColor);
            g.drawString(menu.describe(0), textX+xMargin, textY, Graphics.LEFT|Graphics.TOP);
            menu.drawInputBox(g, boxX, boxY, boxWidth, boxHeight);
            g.drawString(entryBuffer.toString(), boxX+xMargin, boxY+yMargin, Graphics.LEFT|Graphics.TOP);
            // The cursor is placed after the whole buffer text, which matches cursorIndex because
            // handleKey only edits at the end.
            if(blinkTick>0)
              g.fillRect(boxX+xMargin+font.stringWidth(entryBuffer.toString()), boxY+yMargin, 2, font.getHeight());
               LetterWheel.update(leftHeld, rightHeld);
               LetterWheel.setOriginY(ScreenSize.height >> 1);
               LetterWheel.paint(g);
         }
         
         menu.describe(2);
         
         menu.drawLeftSoftKey(g, 3);
         paintMenu(g);
         return;
         
         case 2:
         menu.draw(g);
         if(menu.isDone())
         {
            int j;
            int lineHeight, nameX;
            boolean gapDrawn;
            
            // This local value equals the lineHeight field and is used for row spacing.
            lineHeight=(6+font.getHeight());
            nameX=(3+font.stringWidth("999")+3);
            
            int offsetY=0;
            // The table scrolls up just far enough for the selected row to be the last visible
            // one. Example: clipHeight 100, lineHeight 20, selectedRow 6 gives 140 > 100, so
            // offsetY is -40 and rows 2 to 6 show.
            if((lineHeight*(selectedRow+1))>clipHeight)
               offsetY+=clipHeight-(lineHeight*(selectedRow+1));
            
            g.translate(originX, originY+offsetY);
            g.setFont(font);
            // The clip's y of -offsetY cancels the scroll offset, so the clip stays on the screen
            // area that starts at originY.
            g.setClip(0, -offsetY, clipWidth, clipHeight);
            gapDrawn=false;
            for(j=0;j<HighScoreScreen.MAXENTRIES;++j)
            {
               // the first gap in the ranking is drawn as "..."
               if((!gapDrawn)&&(j<HighScoreScreen.MAXENTRIES-1)&&((ranks[tableIndex][j+1]==-1)||(ranks[tableIndex][j+1]>ranks[tableIndex][j]+1)))
               {
                  menu.drawState(g, (j*lineHeight), clipWidth, lineHeight, false, j==selectedRow);
                  g.drawString("...", nameX, (j*lineHeight)+3, Graphics.LEFT|Graphics.TOP);
                  gapDrawn=true;
               }
               else
               {
                  menu.drawState(g, (j*lineHeight), clipWidth, lineHeight, filled[tableIndex][j], j==selectedRow);
                  if(ranks[tableIndex][j]!=-1)
                     g.drawString(String.valueOf(ranks[tableIndex][j]), nameX-3, (j*lineHeight)+3, Graphics.RIGHT|Graphics.TOP);
                  g.drawString(names[tableIndex][j], nameX, (j*lineHeight)+3, Graphics.LEFT|Graphics.TOP);
                  g.drawString(String.valueOf(scores[tableIndex][j]), clipWidth-3-3, (j*lineHeight)+3, Graphics.RIGHT|Graphics.TOP);
               }
            }
            
            // This undoes the translation above.
            g.translate(-originX, -originY+(-offsetY));
         }
         // The full-screen clip is restored even when the table was not drawn.
         g.setClip(0, 0, screenWidth, screenHeight);
         paintMenu(g);
         return;
      }
   }
   
   private void paintMenu(Graphics g)
   {
      menu.drawRightSoftKey(g, 2);
   }
   
   private void setTextY(int y)
   {
      textY=y;
      // The input box starts one font height below the label.
      boxY=textY+font.getHeight();
   }
   
   public final void setTableTop(int top)
   {
      tableTop=top;
      bottomY=tableTop+font.getHeight();
   }
   
/**
 * Intercepts key events and handles scrolling.
 * @param code keycode of key that was pressed
 */
   protected final void handleKey(int code)
   {
      boolean	up=false;
      boolean	down=false;
      boolean	left=false;
      boolean	right=false;
      boolean	accept=false;
      
      boolean	softLeft=BubbleGameCanvas.isSoftLeft(code);
      boolean	softRight=BubbleGameCanvas.isSoftRight(code);
      
      // The value 9999 stays in place for soft keys, so they match no game action.
      int action=9999;
      if(!(softLeft||softRight))
         action=GameMidlet.screen.getGameAction(code);
      
      // Each direction and fire also work through the numeric keypad keys 2, 4, 8, 6 and 5.
      up=((action==Canvas.UP)||(code==Canvas.KEY_NUM2));
      left=((action==Canvas.LEFT)||(code==Canvas.KEY_NUM4));
      down=((action==Canvas.DOWN)||(code==Canvas.KEY_NUM8));
      right=((action==Canvas.RIGHT)||(code==Canvas.KEY_NUM6));
      accept=((code==Canvas.KEY_NUM5)||(action==Canvas.FIRE));
      
      switch(mode)
      {
         default:
         return;
         
         case 0:
         case 1:
         // The held flags are read by LetterWheel.update during paint; each key press clears them
         // and resets the wheel.
         leftHeld=false;
         rightHeld=false;
         if((left))
            leftHeld=true;
         else
         if((right))
            rightHeld=true;
         LetterWheel.reset();
         // Mode is -1 while the table is saved and then becomes 2, which shows the table.
         if(softLeft)
         {
            mode=-1;
            names[tableIndex][selectedRow]=entryBuffer.toString();
            lastName=names[tableIndex][selectedRow];
            saveScores();
            
            mode=2;
         }
         // The right soft key deletes the character before the cursor.
         if(softRight&&(entryBuffer.length()!=0))
         {
            if(cursorIndex>0)
            {
               --cursorIndex;
               entryBuffer.deleteCharAt(cursorIndex);
            }
         }

         // The letter under the wheel is appended. When the name already has 8 characters, it
         // replaces the last character instead.
         if(accept)
         {
            pendingKey=LetterWheel.currentLetter();
            boolean push=true;
            if(cursorIndex<8)
               ++cursorIndex;
            else
               push=false;
            if(push)
               entryBuffer.append(pendingKey.charAt(0));
            else
               entryBuffer.setCharAt(cursorIndex-1, pendingKey.charAt(0));
         }
         break;
         
         case 2:
         // Only one action runs per key, and the right soft key takes priority; the row and table
         // moves stop at the ends and do not wrap.
         if(softRight)
            menu.returnToMenu();
         else
         if(down)
         {
            if(selectedRow<HighScoreScreen.MAXENTRIES-1)
               ++selectedRow;
         }
         else
         if(up)
         {
            if(selectedRow>0)
               --selectedRow;
         }
         else
         if(left)
         {
            if(tableIndex>0)
               --tableIndex;
         }
         else
         if(right)
         {
            if(tableIndex<tableCount-1)
               ++tableIndex;
         }
         break;
      }
   }
   
   protected static void release()
   {
      LetterWheel.requestStop();
   }
   
   /**
    * Returns the first row whose score is strictly lower, so a tie goes below the existing entry.
    * In table 0, a score of 8100 goes to row 2, not row 1, and -1 means no row is lower.
    */
   private int findInsertIndex(int score)
   {
      int i;
      for(i=0;i<HighScoreScreen.MAXENTRIES;++i)
         if(score>scores[tableIndex][i])
            return(i);
      return(-1);
   }
   
   private void loadScores()
   {
      RecordStore rs=null;
      try
      {
         // The store is only opened, not created. On first run the open fails, and the catch
         // writes the current defaults, which creates it.
         rs=RecordStore.openRecordStore("HS"+tableIndex, false);
         
         RecordEnumeration re=rs.enumerateRecords(null, null, false);
         // Only the first record the enumeration returns is read, and its id is kept for later
         // overwrites.
         recordIds[tableIndex]=re.nextRecordId();
         byte[] data=rs.getRecord(recordIds[tableIndex]);
         DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
         
         int i;
         // The read order must match the write order in saveScores exactly: two ints, two UTF
         // strings, an int and two booleans per row, then lastName.
         for(i=0;i<HighScoreScreen.MAXENTRIES;i++)
         {
            rankValues[tableIndex][i]=dis.readInt();
            ranks[tableIndex][i]=dis.readInt();
            names[tableIndex][i]=dis.readUTF();
            notes[tableIndex][i]=dis.readUTF();
            scores[tableIndex][i]=dis.readInt();
            filled[tableIndex][i]=dis.readBoolean();
            locked[tableIndex][i]=dis.readBoolean();
         }
         lastName=dis.readUTF();
         
         rs.closeRecordStore();
      }
      catch(Exception e)
      {
         saveScores();
      }
      finally
      {
         try
         {
            // This second close runs after the one in the try or after a failed open; any error it
            // raises is ignored.
            rs.closeRecordStore();
         }
         catch(Throwable error)
         {
         }
      }
   }
   
   private void saveScores()
   {
      RecordStore rs=null;
      try
      {
         // The store is created if it is missing.
         rs=RecordStore.openRecordStore("HS"+tableIndex, true);
         
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(baos);
         
         for(int i=0;i<HighScoreScreen.MAXENTRIES;i++)
         {
            dos.writeInt(rankValues[tableIndex][i]);
            dos.writeInt(ranks[tableIndex][i]);
            dos.writeUTF(names[tableIndex][i]);
            dos.writeUTF(notes[tableIndex][i]);
            dos.writeInt(scores[tableIndex][i]);
            dos.writeBoolean(filled[tableIndex][i]);
            dos.writeBoolean(locked[tableIndex][i]);
         }
         dos.writeUTF(lastName);
         
         // The first save for a table adds a record and keeps its id; later saves overwrite that
         // record.
         if(recordIds[tableIndex]==-1)
            recordIds[tableIndex]=rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
         else
            rs.setRecord(recordIds[tableIndex], baos.toByteArray(), 0, baos.toByteArray().length);
         
         rs.closeRecordStore();
      }
      catch(Exception e)
      {
      }
      finally
      {
         try
         {
            rs.closeRecordStore();
         }
         catch(Throwable error)
         {
         }
      }
   }
}
