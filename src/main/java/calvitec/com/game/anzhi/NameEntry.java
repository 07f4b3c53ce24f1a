/*
 * Runs a touch-driven name input. The characters come from a table loaded once from a text file
 * and shown in pages of 60, as a 10-column grid of 56-pixel cells. handleInput hit-tests menu
 * animation 0: region 1 is the grid, 3 clears the text, 4 goes back a page and 6 goes forward a
 * page. The constructor sets maxLength to 0, so resetText must set a limit before any character
 * can be added.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

class NameEntry {
	/**
	 * Static, so creating a new NameEntry resets the cursor, page and limit for all instances.
	 */
	public static int cursorPos, pageIndex, maxLength;
	public String text;
	public static String[] charTable;
	public static int textLength, pageCount;
	
	NameEntry(){
		maxLength=0;
		cursorPos=0;
		pageIndex=0;
		text="主角";
		// The character table is read once and reused by every later instance.
		if(charTable!=null) return;
		String charTextContent =UiPainter.readTextFile("/sys/wd.pp");
		textLength = charTextContent.length();
		charTable = new String[textLength];
		for(int i=0;i<textLength;i++) charTable[i] = String.valueOf(charTextContent.charAt(i));
		// Rounds up. For example, 125 characters make two full pages plus 5 characters, for 3
		// pages.
		pageCount = textLength/60;
		if (textLength%60 > 0) pageCount++;
	}
	public int handleInput(MenuAnimation menu,int touchX, int touchY) {
		int sel = menu.hitTest(0,touchX, touchY);
        int[][] frames=menu.sprites[0].cells;
        if(sel==1) {
        	// Turns the touch into a grid cell. With the grid at x 100, a touch at x 270 gives
        	// column 170/56 = 3. On page 1, row 2, that is cell 60+20+3 = 83.
        	touchX=(touchX-frames[1][0])/56;
        	touchY=(touchY-frames[1][1])/56;
        	int cell=pageIndex*60+touchY*10+touchX;
        	if((cell<0)||(cell>=textLength)) return sel;
        	// Adding is refused once cursorPos reaches maxLength.
        	if(cursorPos+1>maxLength) return sel;
        	text+=charTable[cell]; cursorPos++;
        }else if(sel==3){//清空
        	text="";cursorPos=0;
        }else if(sel==4) {//翻页
        	if(pageIndex<=0) return sel;
        	pageIndex--;
        }else if(sel==6) {//翻页
        	if((pageIndex+1)>=pageCount) return sel;
        	pageIndex++;
        }
        return sel;
    }
	
	public String buildName() {
		// Returns the fixed text "Name" when no table has been loaded. Otherwise it joins one
		// character drawn from randomRange(42,241) and two from randomRange(242,340).
		if(charTable==null) return "Name";
		int s0 = UiPainter.randomRange(42, 241);
		int s1 = UiPainter.randomRange(242, 340);
		int s2 = UiPainter.randomRange(242, 340);
		return charTable[s0]+charTable[s1]+charTable[s2];
	}

	public void resetText(int maxCount, String defVal) {
		maxLength=maxCount;
		cursorPos=0;
		pageIndex=0;
		text="";
		if(defVal==null) return;
		// The cursor starts after the default text. A default longer than maxCount is kept whole,
		// and no character can then be added.
		text=defVal;cursorPos=defVal.length();
	}
	
	public void draw(MenuAnimation menu) {
        int[][] textFrames=menu.sprites[0].cells;
        menu.menuItems[1].setAnimation(0);
        menu.menuItems[1].setOffset(UiPainter.screenWidth / 2, UiPainter.screenHeight / 2);
        menu.menuItems[1].draw(UiPainter.batch, 0, 0);
        int startNum=pageIndex*60,tx=0,ty=0;
        for(int i=0;i<60;i++) {
        	if((startNum+i)>=textLength) break;
        	// Each character is inset 18 pixels within its 56-pixel cell. For example, i=13 is
        	// column 3, row 1, at grid x + 186 and grid y + 74.
        	tx=(i%10)*56+18+textFrames[1][0];
        	ty=(i/10)*56+18+textFrames[1][1];
        	UiPainter.drawText(charTable[startNum+i], tx, ty);
        }
       	UiPainter.drawColoredText(text, textFrames[2][0], textFrames[2][1], 3);
       	// The page number is shown from 1, out of pageCount.
       	UiPainter.drawNumberPair(textFrames[5][0], textFrames[5][1], (pageIndex+1), pageCount);
        return;
    }
}
