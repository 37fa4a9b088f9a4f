import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {

	static byte[] byteData;
	static short[] shortTable;
	static short[] auxShortTable;
	private static int selectionMode;
	static int frameCounter2;
	private static int menuMode;
	private static int menuState;
	private static byte spriteIndex;
	private static int cursor;
	private static boolean endingActive = false;
	private static String message2;
	private static boolean hasSave;
	private static Image backgroundImage;
	private static Animation headerImage;
	private static int menuTopIndex;
	private static int itemCount;
	private static int savedIndex = -1;
	private static byte level = 1;
	static Graphics graphics = null;
	private static boolean clearBackground = false;
	private static boolean hideItemFour = true;
	private static boolean needsRedraw = true;
	private static int animTick2 = 0;
	static byte[][] byteTables;
	static int levelIndex2;
	static short[][] hitboxes;
	static byte[] byteTable;
	static Animation[] sprites;
	public static boolean busy;
	static int bonusLevel;
	private static Animation infoPanel;
	static Animation hud;
	public static int dirtyFlags;
	private static int storedValue;

	protected final void keyRepeated(int i)
    {
    }

	// A released key keeps its slot state, negated
	protected final void keyReleased(int i)
    {
        byte slot = keyToSlot(i);
        // Only a positive (held) state is flipped, so a negative value marks a fresh release. Slot
        // 0, used for unmapped keys, is left untouched once it is zero.
        if(keyHeldState[slot] > 0)
            keyHeldState[slot] = (byte)-keyHeldState[slot];
    }

	// Maps device key codes to internal key slots (0 when unmapped)
	private static byte keyToSlot(int keyCode)
    {
        // Returns a slot in 0..14, so keyStates and keyHeldState need at least 15 entries. The -6
        // and -7 codes get slots 14 and 13 of their own.
        if (keyCode == -6 || keyCode == -7)
        {
        	if (keyCode == -6)
        		return 14;
        	if (keyCode == -7)
        		return 13;
        }

        switch(keyCode)
        {
        // The negative codes share slots with the digit and letter keys: -1 with '2'/'t', -3 with
        // '4'/'f', -5 with '5'/'g', -4 with '6'/'h', -2 with '8'/'b'.
        case -1: // '\uFFFF'
            return 3;

        case -3: // '\uFFFD'
            return 5;

        case -4: // '\uFFFC'
            return 7;

        case -2: // '\uFFFE'
            return 9;

        case -5: // '\uFFFB'
            return 6;

        case 106: // 'j'
        case 35: // '#'
            return 12;

        case 117: // 'u'
        case 42: // '*'
            return 11;

        case 116: // 't'
        case 50: // '2'
            return 3;

        case 110: // 'n'
        case 57: // '9'
            return 10;

        case 109: // 'm'
        case 48: // '0'
            return 1;

        case 114: // 'r'
        case 49: // '1'
            return 2;

        case 121: // 'y'
        case 51: // '3'
            return 4;

        case 102: // 'f'
        case 52: // '4'
            return 5;

        case 103: // 'g'
        case 53: // '5'
            return 6;

        case 104: // 'h'
        case 54: // '6'
            return 7;

        case 118: // 'v'
        case 55: // '7'
            return 8;

        case 98: // 'b'
        case 56: // '8'
            return 9;
        }
        return 0;
    }

	private static byte[] keyStates;
	private static byte[] keyHeldState;

	private static void clearKeyStates()
    {
		// Covers slots 0..14, matching the range keyToSlot can return.
		int slot=0;
		for(; slot < 15; slot++)
        {
            keyStates[slot] = 0;
            keyHeldState[slot] = 0;
        }
    }

	private static void updateMenu()
    {
        int baseY = 91;
        short x = 120;

        if(spriteIndex != 2)
        {
        	if(clearBackground)
        	{
        		graphics.setColor(0x000000);
        		graphics.fillRect(0, 0, 320, 240);
        	}
        	else
        		graphics.drawImage(backgroundImage, 160, 0, Graphics.TOP|Graphics.HCENTER);
        }
        boolean isGameMode = false;
        if(spriteIndex == 6)
            isGameMode = true;
        if(message2 != null && message2.length() != 0 && message2.trim() != "")
        {
            infoPanel.setPalette(2);
            infoPanel.drawWrappedString(graphics, message2, 160, 110, 320, 33);
        }
        for(int i = 0; i < itemCount; i++)
        {
            int row = i;
            int indent = 0;
            // Main-menu entries can be hidden. Each skipped entry shifts the later rows up, so the
            // list has no gaps. The checks build on the row already adjusted: with hideItemFour
            // and hasSave, item 5 becomes row 4 and then row 3.
            if(hideItemFour && spriteIndex == 1)
            {
                if(row == 4)
                    continue;
                if(row > 4)
                    row--;
            }
            if(!hasSave && spriteIndex == 1)
            {
                if(row == 2)
                    continue;
                if(row > 2)
                    row--;
            }
            if(hasSave && spriteIndex == 1)
            {
                if(row == 0)
                    continue;
                if(row > 0)
                    row--;
            }
            if(i == cursor)
            {
                int rowY = baseY;
                // Rows are 17 pixels apart from y 91. Row 1 gives 108, and the 18-pixel bar then
                // starts at 105. In game mode the list sits two rows lower plus 15: row 0 gives
                // 140, and the bar starts at 140 - 6 - 3 = 131.
                rowY += (isGameMode ? row + 2 : row) * 17;
                int highlightOffset = 0;
                if(isGameMode)
                {
                    highlightOffset = -6;
                    rowY += 15;
                }
                graphics.setColor(0x40e8f0);
                graphics.fillRect(0, (rowY + highlightOffset) - 3, 320, 18);
                infoPanel.setPalette(3);
                if(!isGameMode)
                    indent = 3;
            } else
            if(!hideItemFour && spriteIndex == 1 && i == 4)
            {
                infoPanel.setPalette(1);
            } else
            {
                infoPanel.setPalette(2);
            }
            if(spriteIndex == 2)
            {
                String suffix = "";
                // Only the first two entries of this menu get a suffix.
                if(i == 0)
                    suffix = getString(selectionMode != 0 ? 18 : 22);
                else
                if(i == 1)
                    suffix = getString((15 - level));
                infoPanel.drawString(graphics, getString(menuTopIndex + i) + suffix, indent + x, 97 + row * 17, 6);
            } else
            if(!isGameMode)
            {
                // Text indices above 8 skip one, so entry 9 draws text 10.
                if(menuTopIndex + i > 8)
                    infoPanel.drawText(graphics, (menuTopIndex + i) + 1, indent + x, 97 + row * 17, 6);
                else
                    infoPanel.drawText(graphics, menuTopIndex + i, indent + x, 97 + row * 17, 6);
            } else
            {
                infoPanel.drawText(graphics, menuTopIndex + i, 160, 112 + (row + 2) * 17, 33);
            }
        }

        if(spriteIndex != 1)
		{
            infoPanel.setPalette(2);
            infoPanel.drawText(graphics, 25, 319, 238, 40);
        }
        infoPanel.setPalette(2);
        infoPanel.drawText(graphics, 26, 1, 238, 36);
        // Plain assignment, so any other bits in dirtyFlags are cleared here.
        dirtyFlags = 2;
    }

	private static void updateInfoScreen()
    {
        // The full clear and redraw happen only when needsRedraw is set. Paging sets it again, so
        // the next call repaints.
        if(needsRedraw)
        {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 320, 240);
        }
        switch(spriteIndex)
        {
        default:
            break;

        case 0: // '\0'
            if(infoPanel != null)
                infoPanel.setMode(0);
            else
                hud.setMode(0);
            cursor = 0;
            // The setup runs once; the next call continues in state 1.
            spriteIndex = 1;
            getString(13);
            break;

        case 1: // '\001'
            boolean oldNeedsRedraw = needsRedraw;
            String s = ((MIDlet)GloftGAN3.instance).getAppProperty("MIDlet-Version");
            if(oldNeedsRedraw)
            {
                int CONST_13 = 13;
                if(frameCounter2 == CONST_13)
                {
                    infoPanel.setPalette(1);
                    infoPanel.drawString(graphics, getString(11), 160, 10, 3);
                    // Eleven pages of 11 entries start at 28 and are capped at 143. With cursor 10
                    // this draws 138..142, only five entries.
                    int oldFrame = 28 + cursor*11;
                    int maxFrame = Math.min(oldFrame + 11, 143);
                    infoPanel.setPalette(2);
                    if(endingActive)
                        infoPanel.drawString(graphics, (cursor + 1) + "/" + 11, 318, 238, 40);
                    else
                        infoPanel.drawString(graphics, (cursor + 1) + "/" + 11, 2, 238, 36);
                    int extraLines = 0;
                    for(int line = oldFrame; line < maxFrame; line++)
                    {
                        infoPanel.setPalette(2);
                        // Entry 31 is drawn from string 31 with the application version appended.
                        if(line == 31)
                            infoPanel.drawString(graphics, getString(31) + " " + s, 160, ((line - oldFrame) + 2)*14, 16|1);
                        else
                        {
                            int textHeight;
                            // Text taking two or more lines pushes the following entries down
                            if((textHeight = infoPanel.drawText(graphics, line, 160, (((line - oldFrame) + 2) + extraLines)*14 + 10, 16|1)) / infoPanel.getFrameHeight(0) >= 2)
                                extraLines++;
                        }
                    }

                    infoPanel.setPalette(2);
                    if(endingActive)
                        infoPanel.drawText(graphics, 27, 1, 238, 36);
                    else
                        infoPanel.drawText(graphics, 25, 319, 238, 40);
                }
                else
                if(menuMode == 7)
                {
                    hud.setPalette(3);
                    hud.setLineSpacing(3);
                    hud.drawWrappedString(graphics, getString(15), 160, 6, 320, 3);
                    // Each page uses a pair of consecutive text indices, starting at 19 here and
                    // at 143 below.
                    int oldFrame = 19 + (cursor<<1);
                    hud.setPalette(3);
                    hud.drawWrappedText(graphics, oldFrame, 160, 43, 320, 3);
                    hud.setPalette(1);
                    hud.drawWrappedText(graphics, oldFrame + 1, 160, 125, 320, 3);
                    hud.setPalette(1);
                    hud.drawText(graphics, 31, 319, 238, 40);
                    hud.drawString(graphics, (cursor + 1) + "/" + 3, 2, 238, 36);
                } else
                {
                    infoPanel.setPalette(1);
                    infoPanel.drawString(graphics, getString(10), 160, 6, 3);
                    int oldFrame = 143 + (cursor<<1);
                    infoPanel.setPalette(1);
                    infoPanel.drawText(graphics, oldFrame, 160, 43, 3);
                    infoPanel.setPalette(2);
                    infoPanel.drawText(graphics, oldFrame + 1, 160, 125, 3);
                    infoPanel.setPalette(2);
                    infoPanel.drawText(graphics, 25, 319, 238, 40);
                    infoPanel.drawString(graphics, (cursor + 1) + "/" + 3, 2, 238, 36);
                }
                needsRedraw = false;
            }
            // Negative key states act as one-shot triggers. Slot 3 pages back and slot 9 pages
            // forward. The cursor is held within 0..10 for frameCounter2 13 and 0..2 for frameCounter2
            // 12.
            if(keyStates[3] < 0)
            {
                cursor--;
                if(cursor < 0)
                    cursor = 0;
                needsRedraw = true;
            } else
            if(keyStates[9] < 0)
            {
                if(frameCounter2 == 13 && cursor + 1 < 11 || frameCounter2 == 12 && cursor + 1 < 3)
                    cursor++;
                else
                {
                    if(frameCounter2 == 13)
                        cursor = 10;
                    if(frameCounter2 == 12)
                        cursor = 2;
                }
                needsRedraw = true;
            } else
            if(endingActive && keyStates[14] < 0 || !endingActive && keyStates[13] < 0)
                spriteIndex = 5;
            // An upper banner is drawn whenever an earlier page exists. The clip is set first, so
            // the black fill only erases the banner area. If both headerImage and sprites[1] are
            // null, the previous clip stays in effect.
            if(cursor != 0)
            {
                if(headerImage != null)
                    graphics.setClip(160 - (headerImage.getFrameWidth(4) >> 1) - 2, 26 - (animTick2 % 6 / 2) - headerImage.getFrameHeight(4) - 1 + 7, headerImage.getFrameWidth(4) + 4, headerImage.getFrameHeight(4) + 3);
                else
                if(sprites[1] != null)
                    graphics.setClip(160 - (sprites[1].getFrameWidth(4) >> 1) - 2, 26 - (animTick2 % 6 / 2) - sprites[1].getFrameHeight(4) - 1 + 7, sprites[1].getFrameWidth(4) + 4, sprites[1].getFrameHeight(4) + 3);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 320, 240);
                drawBanner(160, 26 - (animTick2 % 6 / 2) + 7, false, -7);
            }
            // A lower banner is drawn only while a later page exists.
            if(frameCounter2 == 13 && cursor < 10 || frameCounter2 == 12 && cursor < 2)
            {
                if(headerImage != null)
                    graphics.setClip(160 - (headerImage.getFrameWidth(4) >> 1) - 2, 201 + (animTick2 % 6 / 2) - 1, headerImage.getFrameWidth(4) + 4, headerImage.getFrameHeight(4) + 3);
                else
                if(sprites[1] != null)
                    graphics.setClip(160 - (sprites[1].getFrameWidth(4) >> 1) - 2, 201 + (animTick2 % 6 / 2) - 1, sprites[1].getFrameWidth(4) + 4, sprites[1].getFrameHeight(4) + 3);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 320, 240);
                drawBanner(160, 201 + (animTick2 % 6 / 2), false, 7);
            }
            animTick2++;
            break;

        case 5: // '\005'
            if(infoPanel != null)
                infoPanel.setMode(1);
            else
                hud.setMode(1);
            if(menuMode == 7)
            {
                dirtyFlags |= 0x31;
                busy = true;
                setStateQuick(9);
                // Restores the cursor saved in savedIndex, which starts at -1.
                cursor = savedIndex;
                spriteIndex = 1;
                getString(13);
                drawPalette(true);
                drawStrip(6, 7, bonusLevel, false);
            }
            else
            if(endingActive)
            {
                stopTrack();
                System.gc();
                setState(16);
            }
            else
            {
                // The state chosen depends on which info screen was showing.
                if(frameCounter2 == 13)
                    menuState = 6;
                else
                    menuState = 5;
                needsRedraw = true;
                setState(5);
                return;
            }
            break;
        }
    }
}
